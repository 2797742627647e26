/*
 * A vacation period from initialDate to finalDate, with an active flag. Each constructor gives a
 * fresh primary key and sets the flag to true unless the three-argument form passes another value.
 * The text getters format the stored dates with DateUtils.formatDateSlash. Both isDateWithinRange
 * overloads pass the stored bounds to DateUtils.isBetween, which decides whether the end points
 * count.
 */
package com.pelsavik.easystudy.models.realm;

import com.pelsavik.easystudy.auxiliary.IdGenerator;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Calendar;
import java.util.Date;

public class VacationsModel extends RealmObject {

    @PrimaryKey
    private String id;
    private Date initialDate;
    private Date finalDate;
    private boolean isActive;

    public VacationsModel() {
        this.id = "";
        this.isActive = true;
        this.id = IdGenerator.generateId();
    }

    public VacationsModel(Date initialDate, Date finalDate) {
        this.id = "";
        this.isActive = true;
        this.id = IdGenerator.generateId();
        this.initialDate = initialDate;
        this.finalDate = finalDate;
    }

    /**
     * The flag first defaults to true and is then overwritten by the argument, so passing false
     * creates an inactive vacation.
     */
    public VacationsModel(Date initialDate, Date finalDate, boolean isActive) {
        this.id = "";
        this.isActive = true;
        this.id = IdGenerator.generateId();
        this.initialDate = initialDate;
        this.finalDate = finalDate;
        this.isActive = isActive;
    }

    public String getId() {
        return id;
    }

    public Date getInitialDate() {
        return initialDate;
    }

    /**
     * initialDate is still null after the no-argument constructor until setInitialDate is called.
     */
    public String getInitialDateText() {
        return DateUtils.formatDateSlash(initialDate);
    }

    public Date getFinalDate() {
        return finalDate;
    }

    public String getFinalDateText() {
        return DateUtils.formatDateSlash(finalDate);
    }

    public boolean isActive() {
        return isActive;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInitialDate(Date initialDate) {
        this.initialDate = initialDate;
    }

    public void setFinalDate(Date finalDate) {
        this.finalDate = finalDate;
    }

    public void setActive(boolean active) {
        this.isActive = active;
    }

    /**
     * Converts the Calendar to its Date, so both overloads test the same instant; a null calendar
     * throws NullPointerException.
     */
    public boolean isDateWithinRange(Calendar calendar) {
        return DateUtils.isBetween(calendar.getTime(), initialDate, finalDate);
    }

    public boolean isDateWithinRange(Date date) {
        return DateUtils.isBetween(date, initialDate, finalDate);
    }
}
