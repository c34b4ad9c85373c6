/*
 * Bridge whose only behavior is passing PAGE_BRIDGE_TYPE to AbstractBridge's constructor.
 */
package app.linkage;

public class PageBridge extends AbstractBridge {
    public PageBridge() {
        super(Constants.PAGE_BRIDGE_TYPE);
    }
}
