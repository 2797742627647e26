/*
 * Callback receiving the subject list after the fixed study days change.
 */
package com.pelsavik.easystudy.helpers;

import com.pelsavik.easystudy.models.realm.SubjectModel;

import io.realm.RealmList;

public interface FixedDaysChangeListener {
	void onFixedDaysChanged(RealmList<SubjectModel> subjects);
}
