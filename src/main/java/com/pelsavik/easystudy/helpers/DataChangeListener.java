/*
 * Single no-argument callback signalling that the shown data has changed.
 */
package com.pelsavik.easystudy.helpers;

public interface DataChangeListener {

	void onDataChanged();
}
