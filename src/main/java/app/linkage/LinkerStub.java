package app.linkage;

public class LinkerStub extends AbstractBridge {

	public LinkerStub() {
		super(LinkedStrings.stubClass);
	}
}
