/*
 * Declares three list types, numbered one to three: dated, not dated and drag.
 */
package com.pelsavik.easystudy.enums;

public enum ListType {
    DATED(1),
    NOT_DATED(2),
    DRAG(3);

    ListType(int value) {}
}
