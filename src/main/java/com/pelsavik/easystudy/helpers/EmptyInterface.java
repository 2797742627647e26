package com.pelsavik.easystudy.helpers;

/**
 * Reports whether the observed list has become empty.
 */
public interface EmptyInterface {

    void onEmptyStateChanged(boolean isEmpty);
}
