/*
 * Prompts for a yes/no setting with a checkbox and returns the answer as a Boolean.
 */
package app.linkage;

import javax.swing.JCheckBox;

final class BooleanSetting extends PromptField {
    final boolean defaultValue;
    final String label;

    BooleanSetting(String id, String name, boolean defaultValue, String label) {
        super(id, name);
        this.defaultValue = defaultValue;
        this.label = label;
    }

    @Override
    public void reset() {
        JCheckBox checkBox = new JCheckBox();
        checkBox.setSelected(this.defaultValue);
        // The checkbox starts at the default, and value changes only when the prompt is confirmed.
        if (showPrompt(checkBox, this.label)) {
            this.value = String.valueOf(checkBox.isSelected());
        }
    }

    @Override
    public Object getValue() {
        // A null or unrecognized stored text gives false.
        return Boolean.valueOf(this.value);
    }
}
