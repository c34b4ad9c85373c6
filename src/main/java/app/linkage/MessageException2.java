/*
 * Passes the message unchanged to the LocaleBundle constructor.
 */
package app.linkage;

public class MessageException2 extends LocaleBundle
{
    public MessageException2(String message)
    {
        super(message);
    }

}
