/*
 * A read-only view of navigation history: current index, size, and items by index.
 */
package com.lanraria.ui.view.web;

public interface WebBackForwardListInterface {

	int getCurrentIndex();
	
	int getSize();
	
	WebHistoryItemInterface getCurrentItem();
	
	WebHistoryItemInterface getItemAtIndex(int index);
}
