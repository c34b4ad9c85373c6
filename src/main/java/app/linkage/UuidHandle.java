/*
 * Links a handle to BleDescriptor objects through MethodLinker12 and the context's uuidTable.
 * assign passes a descriptor in, lookup wraps the one found for a UUID, and getValue reads a
 * double.
 */
package app.linkage;

import java.util.UUID;

public class UuidHandle extends Flags {

    public UuidHandle(Object h) {
        super(h);
    }
    public void assign(BleDescriptor descriptor) {
        MethodLinker12.assign(AppContext.getInstance().uuidTable, handle, descriptor.getHandle());
    }
    public BleDescriptor lookup(UUID topic) {
        return new BleDescriptor(MethodLinker12.lookup(AppContext.getInstance().uuidTable, handle, topic));
    }
    public double getValue() {
        return MethodLinker12.getValue(AppContext.getInstance().uuidTable, handle);
    }

}
