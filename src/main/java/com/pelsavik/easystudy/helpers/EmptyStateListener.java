/*
 * Callback that is told whether a list is now empty.
 */
package com.pelsavik.easystudy.helpers;

public interface EmptyStateListener {

    void onEmptyStateChanged(boolean isEmpty);
}
