/*
 * Shows alert dialogs and a full-screen block overlay as windows over other content. show builds a
 * dialog from JSON options and gives it an increasing integer id. It keeps the dialog's handle in
 * a map guarded by synchronizing on that map, then adds the dialog's layout to the WindowManager;
 * close, dispose or the handle's own dismiss take it away again. Button clicks report the pressed
 * button's key through ObjectModel.sendCallback with the caller's callback id. showBlock and
 * hideBlock add and remove one block view, in the overlay container when there is one and through
 * the WindowManager otherwise.
 */
package com.lanraria.objectmodel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.R;
import com.lanraria.browser.BrowserOverlayPresenter;
import com.lanraria.core.ContextProvider2;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.ui.AlertController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface("ui.systemDialog")
public class SystemDialog implements Disposable {
    /**
     * Window type for every window added directly to the WindowManager. From Android O, apps can
     * no longer add TYPE_SYSTEM_ERROR windows and must use TYPE_APPLICATION_OVERLAY instead, so
     * the type is picked once from the running SDK level.
     */
    public static final int DIALOG_TYPE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
    /**
     * Next dialog id to hand out. show reads it and then increments it under the views lock, so
     * ids go 0, 1, 2 and are not reused after a dialog closes.
     */
    int nextId = 0;
    final ContextProvider2 contextProvider;
    final WindowManager windowManager;
    final ObjectModel objectModel;
    /**
     * Overlay container from the browser presenter; when null, the block view goes straight to the
     * WindowManager instead. Because the field is final, adding and removing always take the same
     * branch.
     */
    private final ViewGroup container;
    /**
     * Open dialogs by id. Every read and write synchronizes on this map, including the dismiss of
     * each dialog handle.
     */
    final HashMap<Integer, DialogInterface> views;
    /**
     * The block view while it is shown, null otherwise; showBlock keeps at most one in existence.
     */
    private android.view.View blocked;

    @Inject
    public SystemDialog(ContextProvider2 contextProvider,
                        ObjectModel objectModel,
                        WindowManager windowManager,
                        BrowserOverlayPresenter browserOverlayPresenter) {
        this.contextProvider = contextProvider;
        this.windowManager = windowManager;
        this.objectModel = objectModel;
        this.container = browserOverlayPresenter.getOverlayContainer();
        views = new HashMap<>();
    }

    /**
     * Builds the block overlay: a frame filled with black at alpha 209 of 255, about 82% opaque,
     * with the blocked drawable centred at its natural size.
     */
    private FrameLayout createBlockedDialog(Context context) {
        FrameLayout blockView = new FrameLayout(contextProvider.getContext());
        blockView.setBackgroundColor(Color.argb(209, 0, 0, 0));
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.blocked);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        blockView.addView(imageView, layoutParams);
        return blockView;
    }

    @MethodRunOnUIThread
    @RPCMethod("close")
    public void close(int dialogId) {
        // Unknown or already closed ids are ignored. The handle's dismiss already removes the
        // window and the map entry, so the remove that follows finds nothing. The monitor is
        // reentrant, so dismiss's nested synchronized block does not deadlock.
        synchronized (views) {
            if (views.containsKey(dialogId)) {
                views.get(dialogId).dismiss();
                views.remove(dialogId);
            }
        }
    }

    @Override
    public void dispose() {
        synchronized (views) {
            // Iterates over a copy because each dismiss removes its own entry from views, which
            // would break iteration over the live collection.
            for (DialogInterface i : new ArrayList<>(views.values())) {
                i.dismiss();
            }
            views.clear();
        }
        // Removes the block view from the same parent showBlock chose, based on whether container
        // is null.
        if (this.blocked != null) {
            if (container == null) {
                windowManager.removeView(this.blocked);
            }
            else {
                container.removeView(this.blocked);
            }
        }
        this.blocked = null;
    }

    @MethodRunOnUIThread
    @RPCMethod("hideBlock")
    public void hideBlock() {
        final ViewGroup container = this.container;

        // Mirrors showBlock's choice of parent. Clearing blocked afterwards lets a later showBlock
        // create a fresh view, and calling this when nothing is shown does nothing.
        if (this.blocked != null) {
            if (container == null) {
                windowManager.removeView(this.blocked);
            }
            else {
                container.removeView(this.blocked);
            }
        }
        this.blocked = null;
    }

    @MethodRunOnUIThread
    @RPCMethod("show")
    public int show(final JSONObject options, final int callbackId) {
        // Taking the id, building the dialog and registering it all happen under the views lock,
        // so two callers cannot get the same id.
        synchronized (views) {
            try {
                final int dialogId = nextId;
                nextId += 1;
                final Context context = contextProvider.getContext();
                final FrameLayout layout = new FrameLayout(context);

                // Dialog handle given to AlertController and stored in views. cancel and dismiss
                // both remove the window and drop the id from the map, so closing through the
                // controller or through close has the same effect.
                final DialogInterface o = new DialogInterface() {
                    @Override
                    public void cancel() {
                        dismiss();
                    }

                    @Override
                    public void dismiss() {
                        synchronized (views) {
                            windowManager.removeView(layout);
                            views.remove(dialogId);
                        }
                    }
                };
                final AlertController alertController = new AlertController(context, o, layout);

                // Each option is read only if its key is present; absent keys skip the matching
                // setter.
                if (options.has("message")) {
                    alertController.setMessage(options.getString("message"));
                }
                if (options.has("title")) {
                    alertController.setTitle(options.getString("title"));
                }
                // buttons maps a role key to a label. Only confirm, deny and cancel become
                // positive, negative and neutral buttons; any other key hits continue, which moves
                // on to the next key of the while loop. Example: {"confirm":"OK","foo":"x"} yields
                // one positive button labelled OK.
                if (options.has("buttons")) {
                    final JSONObject buttons = options.getJSONObject("buttons");
                    final Iterator<String> keys = buttons.keys();
                    while (keys.hasNext()) {
                        final String key = keys.next();
                        int type;
                        switch (key) {
                            case "confirm":
                                type = DialogInterface.BUTTON_POSITIVE;
                                break;
                            case "deny":
                                type = DialogInterface.BUTTON_NEGATIVE;
                                break;
                            case "cancel":
                                type = DialogInterface.BUTTON_NEUTRAL;
                                break;
                            default:
                                continue;
                        }
                        alertController.setButton(type, buttons.getString(key), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reports the pressed button by its key, for example "confirm", to
                                // the callback id passed to show.
                                objectModel.sendCallback(callbackId, null, key);
                            }
                        }, null);
                    }
                }

                alertController.installContent();
                // The dialog is put in views before its window is added, under the same lock, so
                // close can find it as soon as it is on screen.
                this.views.put(dialogId, o);
                // The window is sized to its content. FLAG_NOT_FOCUSABLE leaves key input and
                // focus with the window beneath, and FLAG_WATCH_OUTSIDE_TOUCH delivers touches
                // outside it as ACTION_OUTSIDE events.
                windowManager.addView(layout, new WindowManager.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        DIALOG_TYPE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSPARENT));
                return dialogId;
            } catch (JSONException ex) {
                throw new IllegalArgumentException("options");
            }

        }
    }

    @MethodRunOnUIThread
    @RPCMethod(value = "showBlock")
    public void showBlock() {
        // A block view that is already shown is left as it is.
        if (this.blocked != null) {
            return;
        }
        // The block view fills its parent with MATCH_PARENT in both directions. It becomes an
        // overlay window when there is no container and a child of the container otherwise.
        this.blocked = createBlockedDialog(contextProvider.getContext());
        final ViewGroup container = this.container;

        if (container == null) {
            this.windowManager.addView(this.blocked, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    DIALOG_TYPE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSPARENT));
        }
        else {
            container.addView(this.blocked, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
