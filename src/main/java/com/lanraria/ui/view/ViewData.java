/*
 * Mutable per-id record that ViewManager uses to attach, stack, position and clip a view. View is
 * the registered view. Root is what sits in Parent, and it becomes the clip wrapper while the view
 * is clipped.
 */
package com.lanraria.ui.view;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class ViewData {
	
	public int ZIndex = 0;
	public ViewGroup ClipView;
	public Rect ClipRect = null;
	public int Left = -10000;
	public int Top = -10000;
	public int RightMargin = 0;
	public int BottomMargin = 0;
	public int Width = 0;
	public int Height = 0;
	public final View View;
	public View Root;	
	public android.view.ViewManager Parent;
	public boolean Overlay = false;
	public boolean Browser = false;
	public boolean Locked = false;
	public boolean Fullscreen = false;

	ViewData(View view, android.view.ViewManager parent) {
		View = view;
		Root = view;
		Parent = parent;
	}
}
