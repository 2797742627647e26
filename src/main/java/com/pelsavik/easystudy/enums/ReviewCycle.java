/*
 * Review counts held in times; SubjectAdapter uses INVALID's 200 to detect header rows.
 */
package com.pelsavik.easystudy.enums;

public enum ReviewCycle {
    NONE(-1),
    ONCE(1),
    TWICE(2),
    THREE_TIMES(3),
    INVALID(200);

    public int times;

    ReviewCycle(int times) {
        this.times = times;
    }

    public int getTimes() {
        return times;
    }
}
