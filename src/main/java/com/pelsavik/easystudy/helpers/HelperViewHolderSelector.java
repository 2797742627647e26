package com.pelsavik.easystudy.helpers;

/**
 * TouchCallbackHelper calls this on holders during drag selection and release.
 */
public interface HelperViewHolderSelector {

    void onItemSelected();

    void onItemClear();
}
