/*
 * Declares two constants, SHOW_MODE and EDIT_MODE, numbered one and two.
 */
package com.pelsavik.easystudy.enums;

public enum EditMode {
    SHOW_MODE(1),
    EDIT_MODE(2);

    EditMode(int value) {}
}
