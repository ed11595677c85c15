/*
 * Keeps views in a registry keyed by integer id and places each in an android.view.ViewManager
 * parent, either a ViewGroup or a window manager. reorderViews attaches and stacks a parent's
 * children by ZIndex. updatePositionAndSize turns the bounds stored in each ViewData into layout
 * params that match the parent's type. A clip rect wraps a view in a clipping LinearLayout, which
 * becomes its Root. remove posts a ViewRemovedEvent on the event bus.
 */
package com.lanraria.ui.view;

import com.google.common.eventbus.EventBus;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.lanraria.core.ContextProvider2;
import com.lanraria.events.ViewRemovedEvent;
import com.lanraria.objectmodel.ui.SystemDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewManager {

	private final Map<Integer, ViewData> viewDataMap = new HashMap<>();
	private android.view.ViewManager rootManager;
	protected final ContextProvider2 contextProvider;
	public final static int INVALID_VIEW_ID = -2;
	private final EventBus eventBus;

	@Inject
	public ViewManager(final ContextProvider2 contextProvider, final EventBus eventBus) {
		this.contextProvider = contextProvider;
		this.eventBus = eventBus;
	}

	// Sets a hidden WindowManager.LayoutParams flag via reflection; failures are ignored.
	private WindowManager.LayoutParams addPrivateFlags(WindowManager.LayoutParams params) {
		try {

			int currentPrivFlags = (Integer) params.getClass().getField("privateFlags").get(params);
			params.getClass().getField("privateFlags").set(params, currentPrivFlags | 0x40);
		} catch (Exception e) {

		}
		return params;
	}

	/**
	 * The view must be attached, because the type of layout params is chosen from its current
	 * parent.
	 */
	private void applyLayoutBounds(View view, int x, int y, int width, int height, int rightMargin, int bottomMargin) {
		view.setLayoutParams(generateLayoutParams(view.getParent(), x, y, width, height, rightMargin, bottomMargin));
	}

	/**
	 * The first call detaches Root, wraps View in a transparent LinearLayout that clips its
	 * children, makes that layout the Root and lets reorderViews attach it in z order. Later calls
	 * only resize the wrapper to the clip rect, and updatePositionAndSize then offsets the inner
	 * view by the clip origin.
	 */
	public void createOrUpdateClipRect(ViewData viewData, Rect clip) {
		if (viewData.ClipRect == null) {
			viewData.Parent.removeView(viewData.Root);
			LinearLayout layout = new LinearLayout(contextProvider.getContext());
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setClipChildren(true);
			layout.setClipToPadding(true);
			layout.addView(viewData.View);
			viewData.ClipView = layout;
			viewData.Root = layout;
			reorderViews(viewData.Parent);
		}
		viewData.ClipRect = clip;
		applyLayoutBounds(viewData.ClipView, clip.left, clip.top, clip.width(), clip.height(), viewData.RightMargin, viewData.BottomMargin);
		updatePositionAndSize(viewData);
	}

	public boolean exists(int viewId) {

		return findView(viewId) != null;
	}

	/**
	 * When several views carry the Browser flag, HashMap iteration order decides which id is
	 * returned.
	 */
	public int findBrowserId() {

		for (Map.Entry<Integer, ViewData> entry : viewDataMap.entrySet()) {
			if (entry.getValue().Browser) {
				return entry.getKey();
			}
		}
		return INVALID_VIEW_ID;
	}

	public int findId(View view) {
		for (Map.Entry<Integer, ViewData> entry : viewDataMap.entrySet()) {
			if (entry.getValue().View == view) {
				return entry.getKey();
			}
		}
		return INVALID_VIEW_ID;
	}

	public View findView(int id) {
		ViewData viewData = findViewData(id);
		if (viewData == null) {
			return null;
		}
		return viewData.View;
	}

	public ViewData findViewData(int id) {
		return viewDataMap.get(id);
	}

	/**
	 * RelativeLayout matches only on its exact class and keeps all four margins. LinearLayout and
	 * FrameLayout get only the left and top margins. Any other parent gets non-focusable,
	 * translucent WindowManager params of SystemDialog.DIALOG_TYPE, placed at x and y.
	 */
	public ViewGroup.LayoutParams generateLayoutParams(final ViewParent parent, final int x, final int y, final int width, final int height, final int rightMargin, final int bottomMargin) {
		if (parent.getClass() == RelativeLayout.class) {
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			params.leftMargin = x;
			params.topMargin = y;
			params.rightMargin = rightMargin;
			params.bottomMargin = bottomMargin;
			return params;
		}
		if (parent instanceof AbsoluteLayout) {
			@SuppressWarnings("deprecation")
			final AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width, height, x, y);
			params.x = x;
			params.y = y;
			return params;
		}
		if (parent instanceof LinearLayout) {
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			params.leftMargin = x;
			params.topMargin = y;
			return params;
		}
		if (parent instanceof FrameLayout) {
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
			params.leftMargin = x;
			params.topMargin = y;
			return params;
		}
		final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(width, height, SystemDialog.DIALOG_TYPE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		addPrivateFlags(layoutParams);
		layoutParams.x = x;
		layoutParams.y = y;
		layoutParams.gravity = (rightMargin | bottomMargin);
		return layoutParams;
	}

	/**
	 * Adds left offsets up the parent chain until it reaches the view whose parent is the root
	 * view. Example: a view at left 10 inside a container at left 30, whose parent is the root,
	 * gives 40.
	 */
	public int getRelativeLeft(final View view) {
		if (view.getParent() == view.getRootView()) {
			return view.getLeft();
		}
		return view.getLeft() + this.getRelativeLeft((View) view.getParent());
	}

	public int getRelativeTop(final View view) {
		if (view.getParent() == view.getRootView()) {
			return view.getTop();
		}
		return view.getTop() + this.getRelativeTop((View) view.getParent());
	}

	public android.view.ViewManager getRoot() {
		return rootManager;
	}

	/**
	 * The data is stored before reorderViews so that the new view is among the parent's entries
	 * and gets attached. An existing entry with the same id is replaced.
	 */
	public void registerView(final View view, final android.view.ViewManager currentParent, final int id) {
		ViewData viewData = new ViewData(view, currentParent);
		viewDataMap.put(id, viewData);
		reorderViews(currentParent);
		updatePositionAndSize(viewData);
	}

	/**
	 * Removes Root rather than View, so a clip wrapper is detached with its child. The event is
	 * posted only after the id has left the map.
	 */
	public void remove(final int id) {
		ViewData viewData = findViewData(id);
		if (viewData == null) {
			return;
		}
		if (viewData.View instanceof Removable) {
			((Removable) viewData.View).remove();
		}
		if (viewData.Parent == null) {
			return;
		}
		viewData.Parent.removeView(viewData.Root);
		viewDataMap.remove(id);
		eventBus.post(new ViewRemovedEvent(this, id));
	}

	/**
	 * The ids are copied first because remove deletes from the map, and deleting while iterating
	 * entrySet would throw ConcurrentModificationException.
	 */
	public void removeAll() {
		synchronized (viewDataMap) {
			Set<Integer> ids = new HashSet<>();
			for (Map.Entry<Integer, ViewData> entry : viewDataMap.entrySet()) {
				ids.add(entry.getKey());
			}
			for (Integer id : ids) {
				remove(id);

			}
		}
	}

	/**
	 * Needs an existing clip wrapper. The view leaves the wrapper, becomes Root again, is
	 * reattached by reorderViews and gets its bounds back without the clip offset.
	 */
	public void removeClipRect(ViewData viewData) {
		viewData.Parent.removeView(viewData.Root);
		viewData.ClipView.removeView(viewData.View);
		viewData.Root = viewData.View;
		viewData.ClipRect = null;
		viewData.ClipView = null;
		reorderViews(viewData.Parent);
		updatePositionAndSize(viewData);
	}

	/**
	 * Walks this parent's views from lowest to highest ZIndex. A detached Root is added, centred
	 * in a RelativeLayout or otherwise with window params. An attached child of a ViewGroup is
	 * brought to front each time, so the last one ends on top: ZIndex 0 id 5, ZIndex 0 id 7 and
	 * ZIndex 2 id 3 stack 5, 7, 3 from the bottom.
	 */
	public void reorderViews(final android.view.ViewManager currentParent) {
		if (currentParent == null) {
			return;
		}
		List<ViewEntry> entries = new ArrayList<>();
		for (Map.Entry<Integer, ViewData> entry : viewDataMap.entrySet()) {
			ViewData viewData = entry.getValue();
			if (viewData.Parent == currentParent) {
				ViewEntry viewEntry = new ViewEntry();
				viewEntry.viewData = viewData;
				viewEntry.viewId = entry.getKey();
				entries.add(viewEntry);
			}
		}
		Collections.sort(entries, zOrderComparator());
		for (ViewEntry viewEntry : entries) {
			if (viewEntry.viewData.Root.getParent() == null) {
				if (currentParent instanceof RelativeLayout) {

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					currentParent.addView(viewEntry.viewData.Root, params);
				} else {
					currentParent.addView(viewEntry.viewData.Root,
							addPrivateFlags(new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, SystemDialog.DIALOG_TYPE,
									WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)));
				}
			} else if (currentParent instanceof ViewGroup) {
				((ViewGroup) currentParent).bringChildToFront(viewEntry.viewData.Root);
			} else {
				ViewGroup.LayoutParams attachedParams = viewEntry.viewData.Root.getLayoutParams();
				currentParent.removeView(viewEntry.viewData.Root);
				currentParent.addView(viewEntry.viewData.Root, attachedParams);
			}
		}
	}

	public void setRoot(final android.view.ViewManager root) {
		this.rootManager = root;
	}

	/**
	 * Does nothing while Locked. When clipped, coordinates become relative to the wrapper: Left
	 * 100 with a clip rect starting at x 40 gives 60. Fullscreen ignores the stored bounds. The
	 * closing updateViewLayout is what applies new params for a window-manager parent.
	 */
	public void updatePositionAndSize(ViewData viewData) {
		if (!viewData.Locked) {
			int top = viewData.Top;
			int left = viewData.Left;
			Rect drawingRect;
			if ((drawingRect = viewData.ClipRect) != null) {
				left -= drawingRect.left;
				top -= drawingRect.top;
			}
			if (viewData.Fullscreen) {
				applyLayoutBounds(viewData.View, 0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
			} else {
				applyLayoutBounds(viewData.View, left, top, viewData.Width, viewData.Height, viewData.RightMargin, viewData.BottomMargin);
			}
			if (viewData.Parent != null) {
				(viewData.ClipView != null ? viewData.ClipView : viewData.Parent).updateViewLayout(viewData.View, viewData.View.getLayoutParams());
			}
		}
	}

	/**
	 * Sorts by ascending ZIndex and breaks ties with the smaller id first, so views on the same
	 * layer keep a fixed order.
	 */
	private static Comparator<ViewEntry> zOrderComparator() {
		return (entry1, entry2) -> {
			if (entry1.viewData.ZIndex == entry2.viewData.ZIndex) {
				return Integer.compare(entry1.viewId, entry2.viewId);
			}
			return Integer.compare(entry1.viewData.ZIndex, entry2.viewData.ZIndex);
		};
	}

	/**
	 * Pairs a ViewData with its map key so that the comparator can use the id.
	 */
	private static class ViewEntry {
		ViewData viewData;
		int viewId;
	}
}
