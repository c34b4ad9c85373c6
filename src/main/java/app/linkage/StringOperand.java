/*
 * Holds one string constant and writes it into a static or instance field of the class being
 * built, or adds it to the constant pool as a string entry.
 */
package app.linkage;

class StringOperand extends Operand
{
  String value;

  StringOperand(String _value)
  {
    value = _value;
  }

  @Override
  int constantIndex(ConstantPool pool, Attribute4 owner)
  {
    // Only fields typed java.lang.String get a pool entry; every other owner type gets 0.
    if (owner.getName().equals("java.lang.String"))
    {
      return pool.addString(value);
    }
    return 0;
  }

  @Override
  int compileStatic(Attribute4 owner, String name, CodeBuilder cb, CodeEmitter2 codeEmitter) throws BuildException
  {
    cb.pushString(value);
    cb.putStatic(CodeBuilder.THIS_CLASS, name, DescriptorBuilder.of(owner));
    return 1;
  }

  @Override
  int compile(Attribute4 type, String name, CodeBuilder cb, Attribute4[] arguments, CodeEmitter2 codeEmitter) throws BuildException {
    // Slot 0 goes first because a field store takes the target object before the value.
    cb.loadLocal(0);
    cb.pushString(value);
    cb.putField(CodeBuilder.THIS_CLASS, name, DescriptorBuilder.of(type));
    return 2;
  }
}
