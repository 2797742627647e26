/*
 * Callback for moving to another page, with optional Bundle arguments that may be null.
 */
package com.pelsavik.easystudy.helpers;

import android.os.Bundle;

import androidx.annotation.Nullable;

public interface PageChangeListener {
	void onPageChanged(int newPage, @Nullable Bundle bundle);
}
