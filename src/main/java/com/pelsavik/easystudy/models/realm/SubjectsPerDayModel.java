/*
 * Holds seven per-day counts in fields one to seven. Arrays passed to the constructors or to
 * setDays map index 0 to six onto one to seven, and toArray returns them in the same order, so
 * setDays(model.toArray()) gives back the same values. getSubjectsNumberFromDay reads the same
 * fields by a day number from 1 to 7.
 */
package com.pelsavik.easystudy.models.realm;

import com.pelsavik.easystudy.auxiliary.IdGenerator;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class SubjectsPerDayModel extends RealmObject {
    @PrimaryKey
    String id;
    int one;
    int two;
    int three;
    int four;
    int five;
    int six;
    int seven;

    public SubjectsPerDayModel() {
        this.id = IdGenerator.generateId();
    }

    /**
     * Needs at least seven values: fewer throw ArrayIndexOutOfBoundsException, and any past the
     * seventh are ignored. For example, (2,0,1,3,0,0,1) sets one=2, four=3 and seven=1.
     */
    public SubjectsPerDayModel(int... ints) {
        this.id = IdGenerator.generateId();
        this.one = ints[0];
        this.two = ints[1];
        this.three = ints[2];
        this.four = ints[3];
        this.five = ints[4];
        this.six = ints[5];
        this.seven = ints[6];
    }

    /**
     * Like the int constructor, this one assigns a fresh id; a null element throws
     * NullPointerException on unboxing.
     */
    public SubjectsPerDayModel(Integer... Integers) {
        this.id = IdGenerator.generateId();
        this.one = Integers[0];
        this.two = Integers[1];
        this.three = Integers[2];
        this.four = Integers[3];
        this.five = Integers[4];
        this.six = Integers[5];
        this.seven = Integers[6];
    }

    /**
     * Uses the same index mapping as the constructors and keeps the existing id; the array must
     * have at least seven elements.
     */
    public void setDays(int[] ints) {
        this.one = ints[0];
        this.two = ints[1];
        this.three = ints[2];
        this.four = ints[3];
        this.five = ints[4];
        this.six = ints[5];
        this.seven = ints[6];
    }

    /**
     * Each element is unboxed into an int field, so a null element throws NullPointerException.
     */
    public void setDays(Integer[] Integers) {
        this.one = Integers[0];
        this.two = Integers[1];
        this.three = Integers[2];
        this.four = Integers[3];
        this.five = Integers[4];
        this.six = Integers[5];
        this.seven = Integers[6];
    }

    /**
     * Day numbers start at 1, so 1 returns one and 7 returns seven; 3 returns three. Any other
     * value, such as 0, 8 or a negative number, returns 0 instead of throwing.
     */
    public int getSubjectsNumberFromDay(int day) {
        switch (day){
            case 1:
                return one;
            case 2:
                return two;
            case 3:
                return three;
            case 4:
                return four;
            case 5:
                return five;
            case 6:
                return six;
            case 7:
                return seven;
            default:
                return 0;
        }
    }

    /**
     * Index 0 holds one and index 6 holds seven, the order the array setters expect.
     */
    public int[] toArray() {
        return new int[]{one, two, three, four, five, six, seven};
    }
}
