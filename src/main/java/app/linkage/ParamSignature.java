/*
 * Holds a fixed array of parameter names and a separately set type array, which stays null until
 * setTypes runs.
 */
package app.linkage;

class ParamSignature {

	private final String[] names;
	private Class[] types;

	ParamSignature(String[] names, NoOpHolder holder) {
		this(names);
	}

	private ParamSignature(String... names) {
		this.names = names;
	}

	public Class[] getTypes() {
		return types;
	}

	public String[] getNames() {
		return names;
	}

	public void setTypes(Class[] types) {
		this.types = types;
	}
}
