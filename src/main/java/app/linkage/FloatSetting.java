/*
 * Prompts for a float with a spinner bounded by the min and max in 0.1 steps, starting at the
 * initial value, and keeps the accepted number as text in the inherited value, which getValue
 * parses back into a Float.
 */
package app.linkage;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

final class FloatSetting extends PromptField
{
    final float initialValue;
    final float minValue;
    final float maxValue;
    /**
     * Holds the titlePrefix argument, which reset passes to showPrompt.
     */
    final String settingKey;
    
    FloatSetting(final String settingKey, final String label, final float initialValue, final float minValue, final float maxValue, final String titlePrefix) {
        super(settingKey, label);
        this.initialValue = initialValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.settingKey = titlePrefix;
    }
    
    @Override
    public void reset() {
        final JSpinner spinner = new JSpinner(new SpinnerNumberModel(this.initialValue, this.minValue, this.maxValue, 0.1f));
        if (this.showPrompt(spinner, this.settingKey)) {
            // The float arguments widen to the double constructor of SpinnerNumberModel, so the
            // spinner holds a Double; when showPrompt returns false, value stays unchanged.
            this.value = String.valueOf(((Double)spinner.getValue()).floatValue());
        }
    }
    
    @Override
    public Object getValue() {
        return Float.valueOf(this.value);
    }
}
