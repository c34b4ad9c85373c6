/*
 * Models an array type whose name is its element type's name plus "[]", resolving every related
 * type by name through the ClassPool it was given. The element type comes from stripping that
 * suffix. Fields, methods and the base object type come from java.lang.Object's entry. Interfaces
 * are read once from the JVM's own Object[] class and cached.
 */
package app.linkage;

final class ArrayType extends Attribute4
{
	protected ClassPool typePool;
	private Attribute4[] interfaces = null;
	
	ArrayType(String name, ClassPool typePool)
	{
		super(name);
		this.typePool = typePool;
	}
	
	@Override
	public Attribute4 objectType() throws AppException2
	{
		return typePool.get("java.lang.Object");
	}
	
	@Override
	public Attribute4 getComponentType() throws AppException2
	{
		// For example "java.lang.String[][]" resolves "java.lang.String[]" from the pool.
		String str = getName();
		// strip the trailing "[]"
		return typePool.get(str.substring(0, str.length() - 2));
	}
	
	@Override
	public boolean isAssignableFrom(Attribute4 other) throws AppException2
	{
		if (super.isAssignableFrom(other)) return true;
		if (other.getName().equals("java.lang.Object")) return true;
		Attribute4[] arrayInterfaces = getInterfaces();
		for (int i = 0; i < arrayInterfaces.length; i++)
			if (arrayInterfaces[i].isAssignableFrom(other)) return true;
		// Arrays are compared through their element types, so "Number[]" accepts "Integer[]" when
		// the pool's Number type accepts Integer.
		return (other.isArray()) && (getComponentType().isAssignableFrom(other.getComponentType()));
	}
	
	@Override
	public int getModifiers()
	{
		// Starts at 16 and ORs in only the low three bits of the element type's modifiers; if the
		// element type fails to resolve, 16 is returned alone.
		int i = 16;
		try
		{
			i |= getComponentType().getModifiers() & 0x7;
		}
		catch (AppException2 w) { }
		return i;
	}
	
	@Override
	public MethodRef findField(String name, String descriptor) throws AppException2 { return objectType().findField(name, descriptor); }
	
	@Override
	public ClassPool getTypePool()
	{
		return typePool;
	}
	
	@Override
	public Attribute4[] getInterfaces() throws AppException2
	{
		// Resolved lazily on first call and reused afterwards, so the pool is queried only once
		// per array type.
		if (interfaces == null)
		{
			Class[] classes = Object[].class.getInterfaces();
			interfaces = new Attribute4[classes.length];
			for (int i = 0; i < classes.length; i++)
				interfaces[i] = typePool.get(classes[i].getName());
		}
		return interfaces;
	}
	
	@Override
	public MethodRef[] getFields()
	{
		try
		{
			return objectType().getFields();
		}
		catch (AppException2 w) { }
		return super.getFields();
	}
	
	@Override
	public boolean isArray() { return true; }
	
	@Override
	public ConstructorHandle[] getMethods()
	{
		try
		{
			return objectType().getMethods();
		}
		catch (AppException2 w) { }
		return super.getMethods();
	}
}
