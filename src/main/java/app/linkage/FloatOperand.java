/*
 * Holds one float constant and writes it into a field of the class being built, either a static
 * field or a field of the instance in local slot 0. When the field's type is the float type, it
 * can instead supply the value as a constant-pool float entry.
 */
package app.linkage;

class FloatOperand extends Operand
{
  float value;

  FloatOperand(float _value)
  {
    value = _value;
  }

  @Override
  void checkType(String type) throws BuildException
  {
    // Only an empty type string is accepted; any other type string is rejected as a mismatch.
    if (!type.equals("")) {
      throw new BuildException("type mismatch");
    }
  }

  @Override
  int compileStatic(Attribute4 owner, String name, CodeBuilder cb, CodeEmitter2 codeEmitter) throws BuildException
  {
    cb.pushFloat(value);
    cb.putStatic(CodeBuilder.THIS_CLASS, name, DescriptorBuilder.of(owner));
    return 2;
  }

  @Override
  int constantIndex(ConstantPool pool, Attribute4 owner)
  {
    if (owner == Attribute4.FLOAT_TYPE)
    {
      return pool.addFloat(value);
    }
    return 0;
  }

  @Override
  int compile(Attribute4 type, String name, CodeBuilder cb, Attribute4[] arguments, CodeEmitter2 codeEmitter) throws BuildException {
    // Slot 0 is pushed before the value because a field store takes the target object first and
    // the value second.
    cb.loadLocal(0);
    cb.pushFloat(value);
    cb.putField(CodeBuilder.THIS_CLASS, name, DescriptorBuilder.of(type));
    return 3;
  }
}
