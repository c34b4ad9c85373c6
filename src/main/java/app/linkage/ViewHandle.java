/*
 * Five static factories each read a different object from the context's entityTable through
 * CallSiteLinker17 and wrap it in a new ViewHandle. Unlike ClassCache, nothing is cached, so every
 * call makes a new read and a new wrapper.
 */
package app.linkage;

public class ViewHandle extends Flags {

    public ViewHandle(Object h) {
        super(h);
    }
    public static ViewHandle getPrimary() {
        return new ViewHandle(CallSiteLinker17.readPrimary(AppContext.getInstance().entityTable));
    }


    public static ViewHandle getSecondary() {
        return new ViewHandle(CallSiteLinker17.readSecondary(AppContext.getInstance().entityTable));
    }


    public static ViewHandle getTertiary() {
        return new ViewHandle(CallSiteLinker17.readTertiary(AppContext.getInstance().entityTable));
    }


    public static ViewHandle getQuaternary() {
        return new ViewHandle(CallSiteLinker17.readQuaternary(AppContext.getInstance().entityTable));
    }


    public static ViewHandle getDefault() {
        return new ViewHandle(CallSiteLinker17.readDefault(AppContext.getInstance().entityTable));
    }

}
