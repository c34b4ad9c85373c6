/*
 * Holds one StateHolder created at class load; the field is public and assignable.
 */
package app.linkage;

public class SharedState {
	public static StateHolder shared = new StateHolder();
}
