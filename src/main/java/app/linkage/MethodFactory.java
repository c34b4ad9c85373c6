/*
 * Static helpers that create MethodRef objects for a bytecode model: generated getter and setter
 * bodies for a field, public forwarding copies of a method in another owner's constant pool,
 * bodiless method shells with modifiers, exceptions and signature, wrappers with name
 * substitutions, and lookups by name. The field accessors read descriptor, name and access flags
 * from a MemberSpec and emit static or instance field access into a CodeBuilder. The built code is
 * attached to an Annotations object and paired with the owner. Lower-level AppException2 and
 * CodegenException failures are mostly rethrown as BuildException; newMethod lets AppException2
 * through.
 */
package app.linkage;

import java.util.Map;

public class MethodFactory {

	public static MethodRef buildSupplier(String fieldName,
			MemberSpec memberSpec) throws BuildException {

		MemberInfo si = memberSpec.getMember();
		String signature =  si.getDescriptor();
		String methodDescriptor = "()" + signature;
		
		ConstantPool pool = si.getPool();
		Annotations m = new Annotations(pool, fieldName, methodDescriptor);

		// Access value 1 is the class-file public flag, so the generated accessor is public.
		m.setAccess(1);

		CodeBuilder cb = new CodeBuilder(pool, 2, 1);

		try {
			String name = si.getName();
			int flags = si.getAccessFlags();
			// bit 8 marks a static member
			if ((flags & 8) != 0) {
				// A static field is read without a receiver.
				cb.getStatic(CodeBuilder.THIS_CLASS, name, signature);
			} else {
				// Local 0 holds this in an instance method, so it is loaded before the field read.
				cb.loadLocal(0);
				cb.getField(CodeBuilder.THIS_CLASS, name, signature);
			}
			// The return instruction is chosen from the member's value type.
			cb.emitReturn(memberSpec.getValueType());
		} catch (AppException2 exp) {
			throw new BuildException(exp);
		}

		m.setCode(cb.build());
		Attribute4 owner = memberSpec.getOwner();
		
		return new MethodRef(m, owner);
	}

	/**
	 * Forwarding copy of methodInf placed in owner; AppException2 raised while building it is
	 * wrapped in BuildException.
	 */
	public static MethodRef rebuild(MethodRef methodInf, Attribute4 owner) throws BuildException {
		MethodRef rslt = null;
		try {
			rslt = copyMethod(methodInf, owner);
		} catch (AppException2 exp) {
			throw new BuildException(exp);
		}
		return rslt;
	}
	
	/**
	 * Creates a method shell with no body; unlike newMethodWithAccess it sets no modifiers or
	 * signature and lets AppException2 escape unwrapped.
	 */
	public static MethodRef newMethod(Attribute4 owner,  
			String name, Attribute4[] params,
			     Attribute4[] exceptions,
			         Attribute4 returnClass) throws AppException2 {
		
		MethodRef rslt = new MethodRef(owner, name, params, returnClass);
		rslt.setExceptions(exceptions);
		return rslt;
	}
	
	/**
	 * Delegates entirely to MethodBuilder.build with the same arguments.
	 */
	public static MethodRef newMethodWithBody(
			              Attribute4 owner, 
			                          String name, 
			             Attribute4[] params,
			                Attribute4[] exceptions, 
			              MethodRef body, 
			 CallDescriptor callDescriptor, 
			             Attribute4 returnType) throws BuildException {
		
		return MethodBuilder.build(owner, name, params, exceptions, body, callDescriptor, returnType);
	}

	public static MethodRef buildConsumer(String fieldName,
			MemberSpec memberSpec) throws BuildException {

		MemberInfo si = memberSpec.getMember();
		String signature = si.getDescriptor();
		String methodDescriptor = "(" + signature + "";
		
		ConstantPool pool = si.getPool();
		Annotations m = new Annotations(pool, fieldName, methodDescriptor);

		m.setAccess(1);

		CodeBuilder cb = new CodeBuilder(pool, 3, 3);

		try {
			String name = si.getName();
			int flags = si.getAccessFlags();
			// bit 8 marks a static member
			if ((flags & 8) != 0) {
				// For a static field only the new value is loaded, from slot 1, and then stored.
				cb.loadArg(1, memberSpec.getValueType());
				cb.putStatic(CodeBuilder.THIS_CLASS, name, signature);
			} else {
				// An instance store needs the receiver from local 0 beneath the value from slot 1
				// on the stack.
				cb.loadLocal(0);
				cb.loadArg(1, memberSpec.getValueType());
				cb.putField(CodeBuilder.THIS_CLASS, name, signature);
				
			}
			cb.emitReturn(null);
		} catch (AppException2 exp) {
			throw new BuildException(exp);
		}

		m.setCode(cb.build());
		Attribute4 owner = memberSpec.getOwner();
		
		return new MethodRef(m, owner);
	}

	/**
	 * Name-only lookup with no from/to mapping registered.
	 */
	public static MethodRef lookupMethod(String name, Attribute4 owner) throws BuildException {
		return lookupMethodIn(name, owner, null, null);
	}

	/**
	 * Resolves name against owner through a CodeEmitter2, optionally registering one from-to
	 * mapping first.
	 */
	public static MethodRef lookupMethodIn(String name, Attribute4 owner, String from, String to)
			throws BuildException {
		CodeEmitter2 codeEmitter2 = new CodeEmitter2(owner);
		try {
			// The mapping is added only when to is non-null, so a from value given alone is
			// ignored.
			if (to != null) {
				codeEmitter2.addMapping(from, to);
			}
			ByteCodeHandle codeHandle = codeEmitter2.findMember(name);
			// A result that is not a MethodRef, including null, falls through to the "not a
			// method" BuildException.
			if (codeHandle instanceof MethodRef) {
				return (MethodRef) codeHandle;
			}
		} catch (CodegenException exp) {
			throw new BuildException(exp);
		}
		throw new BuildException("not a method");
	}
	
	/**
	 * Shortcut for newMethodWithAccess with access 1, the public flag.
	 */
	public static MethodRef newPublicMethod(Attribute4 owner, 
			        String name, 
			Attribute4[] params,
			Attribute4[] exceptions, 
			          String sig, 
			Attribute4 returnClass) throws BuildException {
		
		return newMethodWithAccess(1, owner, name, params, exceptions, sig, returnClass);
	}

	/**
	 * Builds a bodiless MethodRef, then applies access bits, exceptions and generic signature in
	 * that order, wrapping AppException2 in BuildException.
	 */
	public static MethodRef newMethodWithAccess(int access, 
			Attribute4 owner, 
			String name, 
		    Attribute4[] params,
		    Attribute4[] exceptions, 
	                   String sig, 
	             Attribute4 returnClass) throws BuildException {

		MethodRef rslt;
		try {
			rslt = new MethodRef(owner,  name, params, returnClass);
			rslt.setModifiers(access);
			rslt.setExceptions(exceptions);
			rslt.setSignature(sig);
		} catch (AppException2 exp) {
			throw new BuildException(exp);
		}
		return rslt;
	}
	
	/**
	 * Wraps methodRef for owner using the substitution map.
	 */
	public static MethodRef wrapMethod(MethodRef methodRef, 
			             Attribute4 owner,
			     ChainedStringMap substitutes) throws BuildException {
		
		return new MethodRef(methodRef,
	                                owner,
	                           substitutes);
	}

	/**
	 * Same as wrapMethod, then renames the result to name.
	 */
	public static MethodRef wrapMethodNamed(MethodRef methodRef,
			                                String name, 
			             Attribute4 owner, 
			     ChainedStringMap substitutes) throws BuildException {
		
		MethodRef rslt = new MethodRef(methodRef, owner, substitutes);
		rslt.setName(name);
		return rslt;
	}

	// Builds a method in the owner's pool that forwards to the given method.
	private static MethodRef copyMethod(MethodRef methodRef, Attribute4 owner) 
		                              throws BuildException, AppException2 {
		
		Annotations orig = methodRef.getAnnotations();
		String name = orig.getName();
		String descriptor = orig.getDescriptor();
		ConstantPool holderPool = owner.getClassFile().getConstantPool();
		// The copy keeps the original name, descriptor and access but lives in the holder's
		// constant pool.
		Annotations copy = new Annotations(holderPool, name, descriptor);
		int access = orig.getAccess();
		copy.setAccess(access);
		
		Signature sig = orig.getSignature();
		if (sig != null) {
			// The generic signature belongs to the source pool, so it is remapped into holderPool
			// before being attached to the copy.
			sig = (Signature) sig.remap(holderPool, (Map) null);
			copy.setSignature(sig);
		}
		
		CodeBuilder codeBuilder = new CodeBuilder(holderPool, 0, 0);
		
		boolean isStatic = ModifierFlags.isStatic(methodRef.getModifiers());
		Attribute4 methodOwner = methodRef.getOwner();
		int slot = 0;
		Attribute4[] params = methodRef.getParameterTypes();
		if (isStatic) {
			// A static target takes its parameters from slot 0 onward; an instance target first
			// loads slot 0 as the receiver, and its parameters start at slot 1.
			slot = codeBuilder.loadParams(params, 0);
			codeBuilder.invokeStaticOn(methodOwner, name, descriptor);
		} else {
			codeBuilder.loadArg(0, methodOwner);
			slot = codeBuilder.loadParams(params, 1);
			codeBuilder.invokeVirtualOn(methodOwner, name, descriptor);
		}
		// The return instruction follows the resolved return type of the target.
		Attribute4 resolvedMethod = methodRef.getResolvedMethod();
		codeBuilder.emitReturn(resolvedMethod);
		// The locals count is the value loadParams returned, plus one; max stack equals that count
		// but is never below 2. Example: a return of 3 gives 4 locals and a stack of 4, while a
		// return of 0 gives 1 local and a stack of 2.
		slot++;
		codeBuilder.setLocals(slot);
		int stack = slot < 2 ? 2 : slot;
		codeBuilder.setMaxStack(stack);

		copy.setCode(codeBuilder.build());
		return new MethodRef(copy, owner);
	}

}
