/*
 * Callback given an array of subject counts, one entry per day.
 */
package com.pelsavik.easystudy.helpers;

public interface SubjectNumberListener {
	void onSubjectNumbersChanged(int[] subjectsPerDay);
}
