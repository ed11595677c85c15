/*
 * Cleanup hook that ViewManager.remove calls before detaching a view.
 */
package com.lanraria.ui.view;

public interface Removable {
	void remove() ;
}
