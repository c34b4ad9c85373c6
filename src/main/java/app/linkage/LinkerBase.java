package app.linkage;

/**
 * A module shown by its label in the HUD's list of toggles; the target is the class of the
 * element it opens, if any. Switching it on runs lockInput, switching it off unlockInput.
 */
public class LinkerBase extends Module {

    private final Class<?> target;
    private Category2 group;
    private String label;
    private String info;
    private String suffix;
    private boolean visible;

    public LinkerBase(String name, Category category, String description) {
        this(name, category, description, null);
    }

    /** group: the toggle group it is listed under; the module itself gets Category.NONE. */
    public LinkerBase(String name, Category2 group, String description) {
        this(name, group, description, null);
    }

    public LinkerBase(String name, Category2 group, String description, Class<?> target) {
        this(name, Category.NONE, description, target);
        this.group = group;
    }

    public LinkerBase(String name, Category category, String description, Class<?> target) {
        super(name, 0, category, description);
        this.target = target;
        this.label = name;
    }

    public Category2 getGroup() {
        return this.group;
    }

    public Class<?> getTarget() {
        return this.target;
    }

    /** The text shown for the module: its title, which is its name until setTitle. */
    public String getLabel() {
        return this.suffix == null ? this.label : this.label + " " + this.suffix;
    }

    public void setTitle(String title) {
        this.label = title;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void reset() {
        this.lockInput();
    }

    public void lockInput() {
    }

    @Override
    public void onStop() {
        this.unlockInput();
    }

    public void unlockInput() {
    }
}
