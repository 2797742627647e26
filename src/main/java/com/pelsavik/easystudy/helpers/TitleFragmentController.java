/*
 * Supplies a title string through a single getter.
 */
package com.pelsavik.easystudy.helpers;

public interface TitleFragmentController {
	String getTitle();
}
