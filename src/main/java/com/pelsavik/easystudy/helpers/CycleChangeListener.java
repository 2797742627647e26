/*
 * Callback receiving the subject list after a review cycle changes.
 */
package com.pelsavik.easystudy.helpers;

import com.pelsavik.easystudy.models.realm.SubjectModel;

import io.realm.RealmList;

public interface CycleChangeListener {
	void onCycleChanged(RealmList<SubjectModel> subjects);
}
