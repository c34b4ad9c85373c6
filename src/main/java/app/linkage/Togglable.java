/*
 * Declares a boolean flag with one setter and one getter.
 */
package app.linkage;

public interface Togglable
{
    void	setEnabled3(boolean v3);
    boolean	isEnabled3();
}
