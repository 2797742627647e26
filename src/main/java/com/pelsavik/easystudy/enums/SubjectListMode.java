/*
 * Declares five subject list modes, numbered one to five, including drag and archived.
 */
package com.pelsavik.easystudy.enums;

public enum SubjectListMode {
    DRAG_MODE(1),
    SHOW_MODE(2),
    CHOOSE_MODE(3),
    SHOW_AND_DELETE_MODE(4),
    ARCHIVED_MODE(5);

    SubjectListMode(int value) {}
}
