/*
 * Creates registered views. create() takes an id from UniqueId, has the subclass build the view,
 * makes it visible and registers it under the given parent, which defaults to the manager's root.
 * A null parent returns INVALID_VIEW_ID without building anything.
 */
package com.lanraria.ui.view;

import android.view.View;

import com.lanraria.objectmodel.UniqueId;

public abstract class ViewFactory {
	
	protected final ViewManager viewManager;

	public ViewFactory(ViewManager viewManager) {
		this.viewManager = viewManager;
	}
	
	public int create() {
		return create(viewManager.getRoot());
	}
	
	public int create(android.view.ViewManager currentParent) {
		if (currentParent == null) {
			return ViewManager.INVALID_VIEW_ID;
		}
		int id = UniqueId.Next();
		
		View view = createView(id);
		view.setVisibility(View.VISIBLE);
		viewManager.registerView(view, currentParent, id);
		return id;
	}
	
	protected abstract View createView(int id);
}
