/*
 * Callback after a subject change, told whether the subject list is empty.
 */
package com.pelsavik.easystudy.helpers;

public interface SubjectChangedListener {

    void onSubjectChanged(boolean isListEmpty);

}
