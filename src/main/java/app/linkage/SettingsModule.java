/*
 * A named bundle owning a Panel2 of settings, created with its name and scaled by the
 * constructor's factor, 1 by default; selection comes from its group.
 */
package app.linkage;

public class SettingsModule extends BaseBundle {


    private final Panel2 settings;

    private boolean enabled;


    public SettingsModule(String name, double x) {
        super(name);
        this.settings = new Panel2(name, false);
        settings.getProperties().setScale(x);
    }
    public SettingsModule(String name) {
        this(name, 1);
    }


    /**
     * The enabled flag doubles as the hidden state, so an enabled module reports itself hidden.
     */
    @Override
    public boolean isHidden() {
        return enabled;
    }



    public Panel2 getSettings() {
        return settings;
    }

    /**
     * Stores the flag and makes toDisable the group's selection, whatever e is.
     */
    public void setEnabled(boolean e, SettingsModule toDisable) {
        enabled = e;
        getGroup().setSelected(toDisable);
    }

    /**
     * Without a group nothing counts as selected.
     */
    public boolean isSelected() {
        if(getGroup() == null) return false;
        return getGroup().getSelected().equals(this);
    }
}
