package app.linkage;

public class LinkerStub extends ReflectiveBase {

	public LinkerStub() {
		super(LinkedStrings.stubClass);
	}
}
