package app.linkage;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats numbers for display: by a decimal pattern, or with a fixed number of fraction digits.
 */
public class ValueFormatter {

    private final DecimalFormat format;

    /** By a {@link DecimalFormat} pattern. */
    public ValueFormatter(String pattern) {
        format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
    }

    /** With at most {@code fractionDigits} digits after the point. */
    public ValueFormatter(int fractionDigits) {
        format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        format.setMaximumFractionDigits(fractionDigits);
    }

    public String format(double value) {
        return format.format(value);
    }
}
