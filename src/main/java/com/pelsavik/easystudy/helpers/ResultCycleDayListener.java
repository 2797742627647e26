/*
 * Callback returning the ReviewCycle picked for a cycle day.
 */
package com.pelsavik.easystudy.helpers;

import com.pelsavik.easystudy.enums.ReviewCycle;

public interface ResultCycleDayListener {
	void onCycleDayResult(ReviewCycle cycle);
}
