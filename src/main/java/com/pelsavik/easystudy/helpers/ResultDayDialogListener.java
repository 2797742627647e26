/*
 * Callback returning the selected days as a Realm list of DayModel.
 */
package com.pelsavik.easystudy.helpers;

import com.pelsavik.easystudy.models.realm.DayModel;

import io.realm.RealmList;

public interface ResultDayDialogListener {
	void onDaysSelected(RealmList<DayModel> days);
}
