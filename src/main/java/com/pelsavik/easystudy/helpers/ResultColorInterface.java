/*
 * Callback returning a chosen color as a hex string together with its name.
 */
package com.pelsavik.easystudy.helpers;

public interface ResultColorInterface {

    void onColorResult(String colorHex, String name);
}
