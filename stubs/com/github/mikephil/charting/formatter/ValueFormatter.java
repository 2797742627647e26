// Stand-in for MPAndroidChart's value formatter (com.github.mikephil.charting.formatter.ValueFormatter;
// the chart library is not served): a plain stand-in (local replacement); getFormattedValue(value)
// gives a value's label, here the value as written by String.valueOf.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
