/*
 * Callback receiving the SubjectModel whose list item was checked.
 */
package com.pelsavik.easystudy.helpers;

import com.pelsavik.easystudy.models.realm.SubjectModel;

public interface SubjectsCheckItemListener {

    void onSubjectChecked(SubjectModel model);
}
