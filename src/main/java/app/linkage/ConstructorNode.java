/*
 * A class node that copies its superclass's inheritable constructors into itself the first time it
 * is written, unless constructors were already supplied or the node is synthetic. The flag
 * constructorsLoaded tracks this: the constructor sets it from the synthetic flag, addMember sets
 * it for any added constructor, and writeTo calls addInheritedConstructors only while it is still
 * false. A synthetic node with an origin takes the origin's name as its single interface. A
 * non-synthetic node with an origin records that name as its source.
 */
package app.linkage;

import java.io.DataOutputStream;
import java.io.IOException;

class ConstructorNode extends ClassNode2 {

    protected boolean constructorsLoaded;

    ConstructorNode(String name,
            ClassPool loader,
            boolean synthetic,
            Attribute4 origin) {
        super(name, loader);
        changed = true;
        String sourceName = (synthetic || origin == null) ? null : origin.getName();
        classFile = new ClassFileReader(synthetic,
                name,
                sourceName);
        if (synthetic && origin != null) {
            classFile.setInterfaces(new String[]{origin.getName()});
        }
        // Forces the public bit on, whatever modifiers were set before.
        setModifiers(ModifierFlags.setPublic(getModifiers()));
        this.constructorsLoaded = synthetic;
    }

    /**
     * Private constructors never qualify. Package-private ones qualify only when both sides are in
     * the same package, and a null package matches only another null package.
     */
    private boolean isInheritable(int modifiers,
            Attribute4 holder) {
        if (ModifierFlags.isPrivate(modifiers)) {
            return false;
        }
        if (ModifierFlags.isPackagePrivate(modifiers)) {
            String nodePackage = getPackageName();
            String holderPackage = holder.getPackageName();
            if (nodePackage == null) {
                return holderPackage == null;
            }
            return nodePackage.equals(holderPackage);
        }
        return true;
    }

    @Override
    public void writeTo(DataOutputStream stream) throws BuildException,
            IOException {
        if (!this.constructorsLoaded) {
            try {
                addInheritedConstructors();
                this.constructorsLoaded = true;
            } catch (AppException2 e) {
                throw new BuildException(e);
            }
        }
        super.writeTo(stream);
    }

    @Override
    public void addMember(ConstructorHandle handle) throws BuildException {
        this.constructorsLoaded = true;
        super.addMember(handle);
    }

    @Override
    protected void describe(StringBuffer description) {
        if (this.constructorsLoaded) {
            description.append("hasConstructor ");
        }
        super.describe(description);
    }

    /**
     * Each inheritable constructor is copied with the same parameter and exception types. The
     * addMember call also sets constructorsLoaded. Throws if none qualify, for example when the
     * superclass has only private constructors.
     */
    public void addInheritedConstructors() throws BuildException,
            AppException2 {
        Attribute4 holder = getSuperclass();
        ConstructorHandle[] constructors = holder.getConstructors();
        int added = 0;
        for (int k = 0; k < constructors.length; k++) {
            ConstructorHandle source = constructors[k];
            int modifiers = source.getModifiers();
            if (isInheritable(modifiers, holder)) {
                ConstructorHandle copy = MemberCopier.create(source.getParameterTypes(),
                        source.getExceptionTypes(),
                        this);
                // Keeps only the lowest three modifier bits, so 0x11 becomes 1.
                copy.setModifiers(modifiers & 7);
                addMember(copy);
                added++;
            }
        }
        if (added < 1) {
            throw new BuildException("no inheritable constructor in "
                    + holder.getName());
        }
    }
}
