/*
 * Realm-persisted weekday entry holding a full and a short localized name, a day number and a
 * checked flag; getInstance builds one from the DateUtils weekday lists for a context, and callers
 * flip the flag through setChecked.
 */
package com.pelsavik.easystudy.models.realm;

import android.content.Context;

import com.pelsavik.easystudy.auxiliary.util.DateUtils;

import io.realm.RealmObject;

import java.util.List;

public class DayModel  extends RealmObject {
    private String shorterName;
    private String name;
    private int dayNumber;
    private boolean isChecked;

    /**
     * Defaults mark an unset day: dayNumber -1 and empty names.
     */
    public DayModel(){
        this.dayNumber = -1;
        this.name = "";
        this.shorterName = "";
        this.isChecked = false;
    }

    public DayModel(String name, String shorterName, int dayNumber, boolean isChecked) {
        this.dayNumber = -1;
        this.name = "";
        this.shorterName = "";
        this.isChecked = false;
        this.name = name;
        this.shorterName = shorterName;
        this.dayNumber = dayNumber;
        this.isChecked = isChecked;
    }

    public int getDayNumber(){
        return dayNumber;
    }

    /**
     * dayNumber here is a zero-based index into both name lists, while the stored number is
     * one-based: index 0 gives a model with dayNumber 1. An index outside either list throws
     * IndexOutOfBoundsException.
     */
    public static DayModel getInstance(Context context, int dayNumber){
        List<String> dayNames = DateUtils.getWeekdays(context);
        List<String> dayNamesShort = DateUtils.getShortWeekdays(context);

        return new DayModel(dayNames.get(dayNumber), dayNamesShort.get(dayNumber), dayNumber + 1, false);
    }

    public String getName() {
        return name;
    }

    public String getShorterName() {
        return shorterName;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        this.isChecked = checked;
    }
}
