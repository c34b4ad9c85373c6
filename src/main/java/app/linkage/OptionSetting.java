package app.linkage;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Setting chosen from a list of entries, each a label with an optional
 * separate value.
 */
final class OptionSetting extends PromptField {
    final String[][] options;
    final String defaultValue;
    final String propertyKey;

    /**
     * Sets up the entries, the default and the prompt text.
     * @param key Passed to the base setting.
     * @param openLabel Passed to the base setting.
     * @param values Entries as {label} or {label, value}.
     * @param fallback Value selected when the prompt opens.
     * @param persistedKey Passed to the prompt.
     */
    OptionSetting(String key, String openLabel, String[][] values, String fallback, String persistedKey) {
        options = values;
        defaultValue = fallback;
        propertyKey = persistedKey;
        super(key, openLabel);

    }//constructor

    @Override
    public String toString() {

        // find label of the current value

        for (int i = 0; i < options.length; i++) {

            if (optionValue(i).equals(value)) {

                return options[i][0].toString();
            }//if
        }//for

        return "";
    }//toString

    @Override
    public void reset() {

        // index of the default value

        int selectedIndex = -1;

        // fill combo

        DefaultComboBoxModel model = new DefaultComboBoxModel();

        for (int i = 0; i < options.length; i++) {

            model.addElement(options[i][0]);

            if (optionValue(i).equals(defaultValue)) {

                selectedIndex = i;
            }//if
        }//for

        // combo box for input

        JComboBox selection = new JComboBox(model);

        selection.setSelectedIndex(selectedIndex);

        if (showPrompt(selection, propertyKey)) {

            value = optionValue(selection.getSelectedIndex());
        }//if
    }//reset

    private String optionValue(int index) {

        if (options[index].length == 1) {

            return options[index][0];
        }//if

        return options[index][1];
    }//optionValue

    @Override
    public Object getValue() {

        return value;
    }//getValue
}//class
