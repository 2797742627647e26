/*
 * Callback with no arguments, fired when a week day is selected.
 */
package com.pelsavik.easystudy.helpers;

public interface PerWeekDayListener {
    void onWeekDaySelected();
}
