/*
 * Receives a drag move as from and to adapter positions, and returns a boolean.
 */
package com.pelsavik.easystudy.helpers;

public interface TouchCallbackHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);
}
