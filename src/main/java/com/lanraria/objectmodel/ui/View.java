/*
 * Lets callers work on views by integer id, turning each call into lookups on ViewManager.
 * Geometry (left, top, width, height, margins) is written into ViewData and applied through
 * ViewManager.updatePositionAndSize. Visibility, opacity, layer type, padding and focus act on the
 * Android view directly. Compound setters bracket their steps with preventLayoutUpdates and
 * allowLayoutUpdates, and relative coordinates are measured from the view getCurrent returns.
 * Focus and close callbacks live in two multimaps from view id to callback id. The instance joins
 * the EventBus in its constructor to hear of removed views and leaves it in dispose.
 */
package com.lanraria.objectmodel.ui;

import com.google.common.collect.HashMultimap;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import android.graphics.Rect;
import android.view.inputmethod.InputMethodManager;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.events.ViewRemovedEvent;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.ui.view.ViewData;
import com.lanraria.ui.view.ViewManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
@RPCInterface("ui.view")
public class View implements Disposable {
    final ViewManager viewManager;
    final ObjectModel objectModel;
    /**
     * Callback ids to notify when a view gains focus, keyed by view id. Being a multimap, it lets
     * one view hold several callbacks and stores a repeated pair only once.
     */
    final HashMultimap<Integer, Integer> gotFocusListeners;
    /**
     * Callback ids to notify when a view is removed, keyed by view id in the same way as
     * gotFocusListeners.
     */
    final HashMultimap<Integer, Integer> closeListeners;
    final EventBus eventBus;
	final InputMethodManager inputMethodManager;

    @Inject
    public View(ViewManager viewManager, ObjectModel objectModel, EventBus eventBus, InputMethodManager inputMethod) {
        this.viewManager = viewManager;
        this.objectModel = objectModel;
        this.gotFocusListeners = HashMultimap.create();
        this.closeListeners = HashMultimap.create();
        this.eventBus = eventBus;
        this.inputMethodManager = inputMethod;
        // Registering here makes onViewRemoved receive posted ViewRemovedEvents. The bus holds
        // this instance until dispose unregisters it.
        this.eventBus.register(this);
    }

    /**
     * Ends a batch begun by preventLayoutUpdates. Only a locked ViewData is unlocked and given one
     * updatePositionAndSize call, so an unlocked or unknown view is left alone. Locked is a flag,
     * not a counter, so a nested helper such as setPosition inside setPositionAndSize unlocks and
     * pushes its update before the outer call finishes.
     */
    private void allowLayoutUpdates(int viewId) {
        ViewData data = viewManager.findViewData(viewId);
        if (data != null && data.Locked) {
            data.Locked = false;
            viewManager.updatePositionAndSize(data);
        }
    }

    /**
     * Starts a batch by marking the ViewData locked; unknown ids are ignored. The property setters
     * still call updatePositionAndSize themselves, so how a locked ViewData is treated there is up
     * to ViewManager.
     */
    private void preventLayoutUpdates(int viewId) {
        ViewData data = viewManager.findViewData(viewId);
        if (data == null) {
            return;
        }

        data.Locked = true;
    }

    @MethodRunOnUIThread
    @RPCMethod("close")
    public void close(int viewId) {
        // Close callbacks for the view are not sent here; they go out from onViewRemoved when a
        // ViewRemovedEvent arrives.
        viewManager.remove(viewId);
    }

    @Override
    public void dispose() {
        // Detaches the focus-change listener from every view that had got-focus callbacks and
        // still exists, so its focus changes stop reaching this instance. Both maps are then
        // emptied.
        for (Integer viewId : this.gotFocusListeners.keySet()) {
            android.view.View view = this.viewManager.findView(viewId);
            if (view != null) {
                view.setOnFocusChangeListener(null);
            }
        }
        this.gotFocusListeners.clear();
        this.closeListeners.clear();
        this.eventBus.unregister(this);
    }

    @MethodRunOnUIThread
    @RPCMethod("focus")
    public void focus(int viewId) {
        android.view.View view = this.viewManager.findView(viewId);
        if (view == null) {
            return;
        }

        // The view may refuse focus; the boolean result of requestFocus is dropped.
        view.requestFocus();
    }

    @RPCMethod("activate")
    public void activate(int viewId) {
    }

    @RPCMethod("browser")
    public int getBrowser() {
        return viewManager.findBrowserId();
    }

    @MethodRunOnUIThread
    @RPCMethod("clipRect")
    public Rect getClipRect(int viewId) {
        return getClipRect(viewId, false);
    }

    @RPCMethod("current")
    public int getCurrent() {
        // The current view is the id ViewManager finds for the object model's web view. Relative
        // positions, relative clip rects, parent and root all resolve to it.
        return viewManager.findId(this.objectModel.getWebView().getView());
    }

    @MethodRunOnUIThread
    @RPCMethod("height")
    public int getHeight(int viewId) {
        // Reads the Android view's measured height, not ViewData.Height, so it need not match the
        // value last passed to setHeight. A missing view reads as 0.
        android.view.View view = this.viewManager.findView(viewId);
        if (view == null) {
            return 0;
        }
        return view.getMeasuredHeight();
    }

    @MethodRunOnUIThread
    @RPCMethod("isVisible")
    public boolean getIsVisible(int viewId) {
        android.view.View view = this.viewManager.findView(viewId);
        // Only VISIBLE counts; INVISIBLE, GONE and a missing view all give false.
        return view != null && view.getVisibility() == android.view.View.VISIBLE;
    }

    @MethodRunOnUIThread
    @RPCMethod("layerType")
    public String getLayerType(int viewId) {
        android.view.View view = this.viewManager.findView(viewId);
        if (view == null) {
            return null;
        }
        // Maps the layer type to the same strings setLayerType accepts; a missing view or any
        // other type gives null.
        switch (view.getLayerType()) {
            case android.view.View.LAYER_TYPE_NONE:
                return "none";
            case android.view.View.LAYER_TYPE_HARDWARE:
                return "hardware";
            case android.view.View.LAYER_TYPE_SOFTWARE:
                return "software";
        }

        return null;
    }

    @MethodRunOnUIThread
    @RPCMethod("left")
    public int getLeft(int viewId) {
        ViewData data = viewManager.findViewData(viewId);
        if (data == null) {
            return 0;
        }
        // Left and Top come from the stored ViewData, whereas width and height are read from the
        // measured view.
        return data.Left;
    }

    @MethodRunOnUIThread
    @RPCMethod("opacity")
    public float getOpacity(int viewId) {
        android.view.View view = this.viewManager.findView(viewId);
        if (view == null) {
            return 1.0F;
        }
        // Opacity is kept inverted as 1 minus alpha: alpha 0.75 reads as 0.25, and
        // setOpacity(0.25) sets alpha 0.75. A missing view reads as 1.0.
        return 1.0F - view.getAlpha();
    }

    @RPCMethod("parent")
    public int getParent(int viewId) {
        // viewId is not used; the current view's id is returned for every view.
        return getCurrent();
    }

    @MethodRunOnUIThread
    @RPCMethod("relativeClipRect")
    public Rect getRelativeClipRect(int viewId) {
        return getClipRect(viewId, true);
    }

    @MethodRunOnUIThread
    @RPCMethod("relativeLeft")
    public int getRelativeLeft(int viewId) {
        // Offset from the current view's left edge. Example: view Left 120 and current Left 100
        // give 20; an unknown id on either side counts as 0.
        int left = getLeft(getCurrent());
        return getLeft(viewId) - left;
    }

    @MethodRunOnUIThread
    @RPCMethod("relativeTop")
    public int getRelativeTop(int viewId) {
        int top = getTop(getCurrent());
        return getTop(viewId) - top;
    }

    @RPCMethod("root")
    public int getRoot(int viewId) {
        return getCurrent();
    }

    @RPCMethod("title")
    public String getTitle(int viewId) {
        return "";
    }

    @MethodRunOnUIThread
    @RPCMethod("top")
    public int getTop(int viewId) {
        ViewData data = viewManager.findViewData(viewId);
        if (data == null) {
            return 0;
        }
        return data.Top;
    }

    @MethodRunOnUIThread
    @RPCMethod("width")
    public int getWidth(int viewId) {
        android.view.View view = this.viewManager.findView(viewId);
        if (view == null) {
            return 0;
        }
        return view.getMeasuredWidth();
    }

    @MethodRunOnUIThread
    @RPCMethod("zIndex")
    public int getZIndex(int viewId) {
        ViewData data = viewManager.findViewData(viewId);
        if (data == null) {
            return 0;
        }
        return data.ZIndex;
    }

    @MethodRunOnUIThread
    @RPCMethod("hideSoftInput")
    public void hideSoftInput(int viewId) {
        android.view.View view = this.viewManager.findView(viewId);
        if (view == null) {
            return;
        }
        // Hides the keyboard for the window the view is attached to, found through the view's
        // window token.
        this.inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @MethodRunOnUIThread
    @RPCMethod("invalidate")
    public void invalidate(int viewId) {
        ViewData data = viewManager.findViewData(viewId);
        if (data == null) {
            return;
        }

        // Invalidates data.Root rather than the view looked up by id.
        data.Root.invalidate();
    }

    @RPCMethod("isViewReady")
    public boolean isViewReady(int viewId) {
        return true;
    }

    @Subscribe
    public void onViewRemoved(ViewRemovedEvent event) {
        // Close callbacks are looked up under the event's child index and sent with a null result.
        // The entries stay registered after firing.
        for (int callbackId : this.closeListeners.get(event.getChildIndex())) {
            this.objectModel.sendCallback(callbackId, null);
        }
    }

    @MethodRunOnUIThread
    public void registerActivatedListener(int callbackId, int viewId) {
    }

    @MethodRunOnUIThread
    public void registerClosedListener(int callbackId, int viewId) {
        android.view.View view = this.viewManager.findView(viewId);
        if (view == null) {
            return;
        }

        // Registration needs the view to exist right now; for an unknown id the callback is
        // dropped without notice.
        this.closeListeners.put(viewId, callbackId);
    }

    @MethodRunOnUIThread
    public void registerDeactivatedListener(int callbackId, int viewId) {
    }

    @MethodRunOnUIThread
    public void registerGotFocusListener(int callbackId, final int viewId) {
        final android.view.View view = this.viewManager.findView(viewId);
        if (view == null) {
            return;
        }

        // put returns false for a pair already registered, and the size check passes only for a
        // view's first callback, so each view gets the focus listener once.
        // setOnFocusChangeListener replaces any listener the view already had.
        if (this.gotFocusListeners.put(viewId, callbackId) && this.gotFocusListeners.get(viewId).size() == 1) {
            view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(android.view.View view, boolean hasFocus) {
                    if (hasFocus) {
                        // Looks the view's id up again at focus time and sends every callback
                        // registered under it; losing focus sends nothing.
                        for (int focusCallbackId : gotFocusListeners.get(viewManager.findId(view))) {
                            objectModel.sendCallback(focusCallbackId, null);
                        }
                    }
                }
            });
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("bottomMargin")
    public void setBottomMargin(int viewId, int bottomMargin) {
        ViewData data = viewManager.findViewData(viewId);
        if (data == null) {
            return;
        }

        // Each geometry setter writes one ViewData field and at once asks ViewManager to reapply
        // position and size; unknown ids are ignored.
        data.BottomMargin = bottomMargin;
        viewManager.updatePositionAndSize(data);
    }

    @MethodRunOnUIThread
    @RPCMethod("clipRect")
    public void setClipRect(int viewId, Rect clipRect) {
        setClipRect(viewId, clipRect, false);
    }

    @RPCMethod("parent")
    public void setParent(int viewId, int parentId) {
    }

    @MethodRunOnUIThread
    @RPCMethod("height")
    public void setHeight(int viewId, int height) {
        ViewData data = viewManager.findViewData(viewId);
        if (data == null) {
            return;
        }
        data.Height = height;
        viewManager.updatePositionAndSize(data);
    }

    @MethodRunOnUIThread
    @RPCMethod("isVisible")
    public void setIsVisible(int viewId, boolean visible) {
        android.view.View view = this.viewManager.findView(viewId);
        if (view == null) {
            return;
        }
        // false makes the view INVISIBLE, which keeps its layout space, rather than GONE.
        view.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
    }

    @MethodRunOnUIThread
    @RPCMethod("layerType")
    public void setLayerType(int viewId, String value) {
        android.view.View view = this.viewManager.findView(viewId);
        if (view == null || value == null) {
            return;
        }
        // Matching ignores case, so "Hardware" works; any other string leaves the layer type as it
        // is.
        if (value.equalsIgnoreCase("none")) {
            view.setLayerType(android.view.View.LAYER_TYPE_NONE, null);
        } else if (value.equalsIgnoreCase("hardware")) {
            view.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);
        } else if (value.equalsIgnoreCase("software")) {
            view.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("left")
    public void setLeft(int viewId, int left) {
        ViewData data = viewManager.findViewData(viewId);
        if (data == null) {
            return;
        }
        data.Left = left;
        viewManager.updatePositionAndSize(data);
    }

    @MethodRunOnUIThread
    @RPCMethod("opacity")
    public void setOpacity(int viewId, float opacity) {
        android.view.View view = this.viewManager.findView(viewId);
        if (view == null) {
            return;
        }
        view.setAlpha(1.0F - opacity);
    }

    @MethodRunOnUIThread
    @RPCMethod("setPadding")
    public void setPadding(int viewId, int left, int top, int right, int bottom) {
        // Padding goes straight to the Android view, not into ViewData, so no
        // updatePositionAndSize follows.
        android.view.View view = this.viewManager.findView(viewId);
        if (view == null) {
            return;
        }
        view.setPadding(left, top, right, bottom);
    }

    @MethodRunOnUIThread
    @RPCMethod("setPosition")
    public void setPosition(int viewId, int x, int y, boolean relative) {
        // Both coordinates are written inside one lock and unlock bracket, and the relative branch
        // adds the current view's left and top to them.
        preventLayoutUpdates(viewId);
        if (relative) {
            setRelativeLeft(viewId, x);
            setRelativeTop(viewId, y);
        } else {
            setLeft(viewId, x);
            setTop(viewId, y);
        }
        allowLayoutUpdates(viewId);
    }

    @MethodRunOnUIThread
    @RPCMethod("setPositionAndSize")
    public void setPositionAndSize(int viewId, int x, int y, int width, int height, boolean relative) {
        preventLayoutUpdates(viewId);
        // setPosition and setSize each unlock when they end, so an update is pushed after the
        // position step and again after the size step. The outer allowLayoutUpdates then finds the
        // data unlocked and does nothing.
        setPosition(viewId, x, y, relative);
        setSize(viewId, width, height);
        allowLayoutUpdates(viewId);
    }

    @MethodRunOnUIThread
    @RPCMethod("relativeClipRect")
    public void setRelativeClipRect(int viewId, Rect relativeClipRect) {
        setClipRect(viewId, relativeClipRect, true);
    }

    @MethodRunOnUIThread
    @RPCMethod("relativeLeft")
    public void setRelativeLeft(int viewId, int relativeLeft) {
        // Converts to absolute by adding the current view's Left: relativeLeft 20 with current
        // Left 100 stores Left 120. The base is read before the write, so for the current view
        // itself its old Left is used.
        setLeft(viewId, relativeLeft + getLeft(getCurrent()));
    }

    @MethodRunOnUIThread
    @RPCMethod("relativeTop")
    public void setRelativeTop(int viewId, int relativeTop) {
        setTop(viewId, relativeTop + getTop(getCurrent()));
    }

    @MethodRunOnUIThread
    @RPCMethod("rightMargin")
    public void setRightMargin(int viewId, int rightMargin) {
        ViewData data = viewManager.findViewData(viewId);
        if (data == null) {
            return;
        }
        data.RightMargin = rightMargin;
        viewManager.updatePositionAndSize(data);
    }

    @MethodRunOnUIThread
    @RPCMethod("setSize")
    public void setSize(int viewId, int width, int height) {
        // Width is set before height within one bracket; when nested in setPositionAndSize it
        // unlocks early, as described there.
        preventLayoutUpdates(viewId);
        setWidth(viewId, width);
        setHeight(viewId, height);
        allowLayoutUpdates(viewId);
    }

    @RPCMethod("title")
    public void setTitle(int viewId, String value) {
    }

    @MethodRunOnUIThread
    @RPCMethod("top")
    public void setTop(int viewId, int top) {
        ViewData data = viewManager.findViewData(viewId);
        if (data == null) {
            return;
        }
        data.Top = top;
        viewManager.updatePositionAndSize(data);
    }

    @MethodRunOnUIThread
    @RPCMethod("width")
    public void setWidth(int viewId, int width) {
        ViewData data = viewManager.findViewData(viewId);
        if (data == null) {
            return;
        }
        data.Width = width;
        viewManager.updatePositionAndSize(data);
    }

    @MethodRunOnUIThread
    @RPCMethod("zIndex")
    public void setZIndex(int viewId, int zIndex) {
        ViewData data = viewManager.findViewData(viewId);
        if (data == null) {
            return;
        }
        data.ZIndex = zIndex;

        // A z-index change reorders the views under data.Parent instead of recomputing position
        // and size.
        viewManager.reorderViews(data.Parent);
    }

    @MethodRunOnUIThread
    @RPCMethod("showSoftInput")
    public void showSoftInput(int viewId) {
        android.view.View view = this.viewManager.findView(viewId);
        if (view == null) {
            return;
        }
        this.inputMethodManager.showSoftInput(view, 0);
    }

    @MethodRunOnUIThread
    public void unregisterActivatedListener(int callbackId) {
    }

    @MethodRunOnUIThread
    public void unregisterClosedListener(int callbackId) {
        // Iterates over a copy of the entries so removal does not disturb the loop; a callback id
        // registered for several views is removed from all of them.
        for (Map.Entry<Integer, Integer> entry : new java.util.ArrayList<>(this.closeListeners.entries())) {
            if (entry.getValue() == callbackId) {
                this.closeListeners.remove(entry.getKey(), callbackId);
            }
        }
    }

    @MethodRunOnUIThread
    public void unregisterDeactivatedListener(int callbackId) {
    }

    @MethodRunOnUIThread
    public void unregisterGotFocusListener(int callbackId) {
        for (Map.Entry<Integer, Integer> entry : new java.util.ArrayList<>(this.gotFocusListeners.entries())) {
            // The conditions short-circuit, so the focus listener is cleared only after this
            // callback was actually removed and the view has none left. It is also cleared only if
            // the view still exists.
            if (entry.getValue() == callbackId
                    && this.gotFocusListeners.remove(entry.getKey(), callbackId)
                    && !this.gotFocusListeners.containsKey(entry.getKey())) {
                android.view.View view = this.viewManager.findView(entry.getKey());
                if (view == null) {
                    continue;
                }
                view.setOnFocusChangeListener(null);
            }
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("updateViewProperties")
    public void updateViewProperties(int viewId, JSONObject properties) throws JSONException {
        // Applies only the keys present, in a fixed order within one lock and unlock bracket:
        // size, visibility, layer type, absolute position, margins, opacity, z-index, relative
        // position, clip rects, padding. Relative position comes after absolute, so relativeLeft
        // wins over left when both are given.
        preventLayoutUpdates(viewId);

        if (properties.has("height")) {
            setHeight(viewId, properties.getInt("height"));
        }

        if (properties.has("width")) {
            setWidth(viewId, properties.getInt("width"));
        }

        if (properties.has("isVisible")) {
            setIsVisible(viewId, properties.getBoolean("isVisible"));
        }

        if (properties.has("layerType")) {
            setLayerType(viewId, properties.getString("layerType"));
        }

        if (properties.has("left")) {
            setLeft(viewId, properties.getInt("left"));
        }

        if (properties.has("top")) {
            setTop(viewId, properties.getInt("top"));
        }

        if (properties.has("rightMargin")) {
            setRightMargin(viewId, properties.getInt("rightMargin"));
        }

        if (properties.has("bottomMargin")) {
            setBottomMargin(viewId, properties.getInt("bottomMargin"));
        }

        if (properties.has("opacity")) {
            // The JSON number is read as a double and narrowed to float.
            setOpacity(viewId, (float) properties.getDouble("opacity"));
        }

        if (properties.has("zIndex")) {
            setZIndex(viewId, properties.getInt("zIndex"));
        }

        if (properties.has("relativeLeft")) {
            setRelativeLeft(viewId, properties.getInt("relativeLeft"));
        }

        if (properties.has("relativeTop")) {
            setRelativeTop(viewId, properties.getInt("relativeTop"));
        }

        // clipRect, relativeClipRect and padding must each be objects with left, top, right and
        // bottom. A missing key makes getInt throw JSONException, which reaches the caller.
        if (properties.has("clipRect")) {
            JSONObject clipRect = properties.getJSONObject("clipRect");
            setClipRect(viewId, new Rect(clipRect.getInt("left"), clipRect.getInt("top"), clipRect.getInt("right"), clipRect.getInt("bottom")));
        }

        if (properties.has("relativeClipRect")) {
            JSONObject relativeClipRect = properties.getJSONObject("relativeClipRect");
            setRelativeClipRect(viewId, new Rect(relativeClipRect.getInt("left"), relativeClipRect.getInt("top"), relativeClipRect.getInt("right"), relativeClipRect.getInt("bottom")));
        }

        if (properties.has("padding")) {
            JSONObject padding = properties.getJSONObject("padding");
            setPadding(viewId, padding.getInt("left"), padding.getInt("top"), padding.getInt("right"), padding.getInt("bottom"));
        }

        allowLayoutUpdates(viewId);
    }

    /**
     * Copies the stored rect so the caller cannot change ViewData.ClipRect through the result, and
     * an unknown id gives an empty rect. Relative mode subtracts the current view's left and top:
     * ClipRect (150, 80, 350, 280) with the current view at left 100, top 50 gives (50, 30, 250,
     * 230).
     */
    private Rect getClipRect(int viewId, Boolean relative) {
        ViewData data = this.viewManager.findViewData(viewId);
        if (data == null) {
            return new Rect();
        }
        Rect clipRect = new Rect(data.ClipRect);
        if (relative) {
            int top = getTop(getCurrent());
            int left = getLeft(getCurrent());
            clipRect.top -= top;
            clipRect.left -= left;
            clipRect.bottom -= top;
            clipRect.right -= left;
        }

        return clipRect;
    }

    /**
     * Relative mode shifts the caller's Rect in place by the current view's left and top, before
     * viewId is looked up. For example, (50, 30, 250, 230) with the current view at left 100, top
     * 50 becomes (150, 80, 350, 280). A null rect skips the shift.
     */
    private void setClipRect(int viewId, Rect clipRect, Boolean relative) {
        if (relative && clipRect != null) {
            int top = getTop(getCurrent());
            int left = getLeft(getCurrent());
            clipRect.top += top;
            clipRect.left += left;
            clipRect.bottom += top;
            clipRect.right += left;
        }

        ViewData data = this.viewManager.findViewData(viewId);
        if (data == null) {
            return;
        }

        // a null rectangle removes the clipping
        if (clipRect == null) {
            this.viewManager.removeClipRect(data);
            return;
        }

        this.viewManager.createOrUpdateClipRect(data, clipRect);
    }
}
