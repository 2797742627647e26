/*
 * Hooks a view holder implements to react when a drag selects it and when the interaction is
 * cleared.
 */
package com.pelsavik.easystudy.helpers;

public interface TouchCallbackHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
