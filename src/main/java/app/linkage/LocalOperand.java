/*
 * Writes a method argument or local value into a field of the class being built, either static or
 * on the instance in slot 0. The value is read by a slot index and a type.
 */
package app.linkage;

class LocalOperand extends Operand
{
  Attribute4 type;
  int index;

  LocalOperand(Attribute4 _type, int _index)
  {
    type = _type;
    index = _index;
  }

  @Override
  int compileStatic(Attribute4 owner, String name, CodeBuilder cb, CodeEmitter2 codeEmitter)
    throws BuildException
  {
    loadLocal(cb);
    cb.putStatic(CodeBuilder.THIS_CLASS, name, DescriptorBuilder.of(owner));
    return 1;
  }

  @Override
  int compile(Attribute4 owner, String name, CodeBuilder cb, Attribute4[] arguments, CodeEmitter2 codeEmitter)
    throws BuildException
  {
    cb.loadLocal(0);
    loadLocal(cb);
    cb.putField(CodeBuilder.THIS_CLASS, name, DescriptorBuilder.of(owner));
    return 2;
  }

  /**
   * Dynamic types are read through loadEntry with the DynamicEntry's name index, and all other
   * types through loadArg with the slot and type. The cast assumes that every dynamic type is a
   * DynamicEntry.
   */
  private void loadLocal(CodeBuilder cb)
  {
    if (type.isDynamic())
      cb.loadEntry(((DynamicEntry)type).getNameIndex(), index);
    else
      cb.loadArg(index, type);
  }
}
