/*
 * Static helpers that unwrap their wrapper arguments and call MemberLinker4 with the context's
 * params table. The array-taking methods and queryWithId choose a call form from
 * JavaVersion.getMajorVersion(). At 23 or higher, handles go as an ArrayList and the id becomes a
 * Sensor; below that, handles go as an Object array and the id as a plain int.
 */
package app.linkage;

import java.util.ArrayList;

public class ParamUtil extends Flags {

    public ParamUtil(Object h) {
        super(h);
    }

    /**
     * Makes the same applyPair call, with the same arguments, that computeDistance makes.
     */
    public static float computeRatio(ObjectHandle target, ReadHandle reader) {
    	return MemberLinker4.applyPair(
    			AppContext.getInstance().params, target.getHandle(), reader.getHandle());
    }

    /**
     * Handles are copied in the array's order in both branches; an empty obs passes an empty list
     * or array, and a null element throws on getHandle().
     */
    public static int queryIntFor(ObjectHandle[] obs, ResourceHandle2 resource) {
        if (JavaVersion.getMajorVersion() >= 23) {
            ArrayList<Object> handles = new ArrayList<>();
            for (ObjectHandle t : obs) {
                handles.add(t.getHandle());
            }
            return MemberLinker4.invokeIterableStatic(
            		AppContext.getInstance().params, handles, resource.getHandle());
        }
        Object[] rawHandles = new Object[obs.length];
        for (int i = 0; i < obs.length; i++) {
            rawHandles[i] = obs[i].getHandle();
        }
        return MemberLinker4.applyArrayStatic(
        		AppContext.getInstance().params, rawHandles, resource.getHandle());
    }

    public static float computeDistance(ObjectHandle target, ReadHandle reader) {
        return MemberLinker4.applyPair(
        		AppContext.getInstance().params, target.getHandle(), reader.getHandle());
    }

    public static void fillArray(ViewHandle2 view, ObjectHandle[] src) {
        if (JavaVersion.getMajorVersion() >= 23) {
            ArrayList<Object> handles = new ArrayList<>();
            for (ObjectHandle t : src) {
                handles.add(t.getHandle());
            }
            MemberLinker4.fillFromList(
            		AppContext.getInstance().params, view.getHandle(), handles);
            return;
        }
        Object[] rawHandles = new Object[src.length];
        for (int i = 0; i < src.length; i++) {
            rawHandles[i] = src[i].getHandle();
        }
        MemberLinker4.fillFromArray(AppContext.getInstance().params, 
        		view.getHandle(), rawHandles);
    }

    public static int queryBlock(EntityHandle2 target) {
        return MemberLinker4.sizeOfTarget(
        		AppContext.getInstance().params, target.getHandle());
    }

    public static int queryWithId(int n, ObjectHandle target) {
        if (JavaVersion.getMajorVersion() >= 23) {
            // n is mapped to a Sensor only on this branch; below 23 it goes to applyIndexed as a
            // plain int.
            Sensor sensor = Sensor.findByType(n);
            return MemberLinker4.dispatchPair(
            		AppContext.getInstance().params,
            		sensor.getHandle(), target.getHandle());
        }
        return MemberLinker4.applyIndexed(
        		AppContext.getInstance().params, n, target.getHandle());
    }

    /**
     * Wraps the params table's default object in a new ScreenLayer on each call.
     */
    public static ScreenLayer createDefault() {
        return new ScreenLayer(MemberLinker4.createDefault(AppContext.getInstance().params));
    }

}
