/*
 * Generates the bytecode body of a constructor. buildMethod wraps a ConstructorHandle around the
 * code that buildFrame emits, and turns AppException2 into BuildException. buildFrame loads the
 * receiver and calls the superclass <init> in one of three ways chosen by kind. It then emits
 * RETURN or compiles the body from bus, and records the deepest operand stack that any step needs.
 */
package app.linkage;

class CallFactory extends MethodBuilder {

	private static final int KIND_PLAIN = 0;
	private static final int KIND_ARGUMENTS = 2;

	public static ConstructorHandle buildMethod(Attribute4[] params, Attribute4[] extra, int kind, MethodRef bus,
			CallDescriptor descriptor, Attribute4 owner) throws BuildException {

		try {
		final ConstructorHandle ctor = new ConstructorHandle(params, owner);
		ctor.setExceptions(extra);
		final CodeBuilder code = buildFrame(owner, owner.getClassFile(), kind, bus, params, descriptor);
		ctor.getAnnotations()
			.setCode(code.build());
		return ctor;
		}
		catch (final AppException2 e) {
		throw new BuildException(e);
		}
		}

	protected static CodeBuilder buildFrame(Attribute4 owner, ClassFileReader classFile, int kind, MethodRef bus,
			Attribute4[] params, CallDescriptor descriptor) throws BuildException {

		final int superIndex = classFile.getSuperIndex();
		final CodeBuilder code = new CodeBuilder(classFile.getConstantPool(), 0, 0);
		code.declareParameters(false, params, 0);
		// Slot 0 holds the receiver, so every branch below starts with it on the stack before the
		// super <init> call.
		code.loadLocal(0);
		int maxStack;
		// Kind 0 pushes nothing after the receiver, so the stack depth is 1. Kind 2 forwards each
		// parameter, adding whatever loadParams reports to that single receiver slot.
		if (kind == 0) {
			maxStack = 1;
			code.addInvokeSpecial(superIndex, "<init>", "");
		} else if (kind == 2) {
			maxStack = 1 + code.loadParams(params, 1);
			code.addInvokeSpecial(superIndex, "<init>", DescriptorBuilder.ofParameters(params));
		} else {
			maxStack = pushParameters(code, params, 1);
			int descriptorStack;
			String desc;
			if (descriptor == null) {
				descriptorStack = 2;
				desc = CallDescriptor.getVoidReturnDescriptor();
			} else {
				// The descriptor branch needs two slots plus whatever the descriptor pushes. The
				// larger of this and the depth for the pushed parameters becomes the running
				// maximum.
				descriptorStack = 2 + descriptor.execute(code);
				desc = descriptor.getVoidDescriptor();
			}
			if (maxStack < descriptorStack) {
				maxStack = descriptorStack;
			}
			code.addInvokeSpecial(superIndex, "<init>", desc);
		}
		if (bus == null) {
			// 177 is the RETURN opcode
			code.emit(177);
		} else {
			final int bodyStack = compileBody(owner, classFile, bus, false, params, Attribute4.VOID_TYPE, descriptor, code);
			// The body's own stack need may exceed the constructor call's, so the maximum is
			// widened before setMaxStack.
			if (maxStack < bodyStack) {
				maxStack = bodyStack;
			}
		}
		code.setMaxStack(maxStack);
		return code;
	}
}
