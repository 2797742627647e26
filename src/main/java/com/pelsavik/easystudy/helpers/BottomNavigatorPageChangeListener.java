/*
 * Marker interface with no methods; implementing it adds no obligations.
 */
package com.pelsavik.easystudy.helpers;

public interface BottomNavigatorPageChangeListener {
}
