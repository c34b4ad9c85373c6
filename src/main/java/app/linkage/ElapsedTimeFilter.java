/*
 * Matches a key code when the registry instance reports its modifier kind bound, ignoring elapsed
 * time.
 */
package app.linkage;

public class ElapsedTimeFilter implements KeyFilter2
{
    @Override
    public boolean matches(final long code, final long elapsed) {
        return Registry2.getRegistry().getInstance().isBound(KeyBindings.modifierKind(code), true);
    }
}
