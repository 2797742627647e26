/*
 * Callback carrying a new cycle number together with its ReviewCycle.
 */
package com.pelsavik.easystudy.helpers;

import com.pelsavik.easystudy.enums.ReviewCycle;

public interface SubjectCycleNumberListener {
	void onCycleNumberChanged(int cycleNumber, ReviewCycle reviewCycle);
}
