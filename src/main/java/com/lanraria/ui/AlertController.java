/*
 * Builds an alert dialog's content inside a supplied ViewGroup. Callers record the title, message,
 * icon, buttons and an optional custom view or title view through the setters; installContent then
 * inflates the layout into contentParent, and setupView reads that stored state once to fill, show
 * or hide each panel. After installation, setTitle, setMessage and setIcon also update the live
 * views, while button and custom-view changes are not reapplied. A click on a button sends that
 * button's stored Message if it has one, then always posts a dismiss message.
 */
package com.lanraria.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class AlertController {

    /**
     * Handles messages on the Looper of the thread that created it. A what of 1 dismisses the
     * DialogInterface in obj; the three DialogInterface button constants call the OnClickListener
     * in obj with the dialog and that constant. The dialog is held weakly, so onClick receives
     * null once the dialog has been collected.
     */
    private static final class ButtonHandler extends Handler {
        private final WeakReference<DialogInterface> dialogRef;

        ButtonHandler(final DialogInterface dialog) {
            this.dialogRef = new WeakReference<DialogInterface>(dialog);
        }


        public void handleMessage(final Message msg) {
            final int what = msg.what;
            switch (what) {
            case 1:
                ((DialogInterface) msg.obj).dismiss();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_NEGATIVE:
            case DialogInterface.BUTTON_POSITIVE:
                ((DialogInterface.OnClickListener) msg.obj).onClick(
                    this.dialogRef.get(), msg.what);
                break;
            
            }
        }
    }

    private Button negativeButton;
    private Message negativeButtonMessage;
    private CharSequence negativeButtonText;
    private Button neutralButton;
    private Message neutralButtonMessage;
    private CharSequence neutralButtonText;
    private Button positiveButton;
    private Message positiveButtonMessage;
    private CharSequence positiveButtonText;
    private final DialogInterface dialogInterface;
    private View view;
    private View customView;
    private CharSequence message;
    private TextView messageView;
    private final ViewGroup contentParent;
    private TextView titleView;
    private final Handler handler;
    private boolean viewSpacingSpecified;
    private int iconId;
    private Drawable iconDrawable;
    private ImageView iconView;
    private int viewLayoutId;
    private int viewPaddingTop;
    private int viewPaddingBottom;
    private int viewPaddingLeft;
    private int viewPaddingRight;
    private CharSequence title;
    private Context context;
    /**
     * Shared by all three buttons, which it tells apart by comparing identity with the fields that
     * setupButtons assigns.
     */
    private final View.OnClickListener buttonClickListener;

    public AlertController(final Context context, final DialogInterface dialogInterface,
            final ViewGroup contentParent) {
        this.viewSpacingSpecified = false;
        this.iconId = 0;
        this.buttonClickListener = new View.OnClickListener() {
            public void onClick(final View v) {
                Message m = null;
                if (v == AlertController.this.positiveButton
                        && AlertController.this.positiveButtonMessage != null) {
                    // Message.obtain copies the stored template, so the template itself is never
                    // sent and the button can fire again on a later click; a Message can be sent
                    // only once.
                    m = Message.obtain(AlertController.this.positiveButtonMessage);
                } else if (v == AlertController.this.negativeButton
                        && AlertController.this.negativeButtonMessage != null) {
                    m = Message.obtain(AlertController.this.negativeButtonMessage);
                } else if (v == AlertController.this.neutralButton
                        && AlertController.this.neutralButtonMessage != null) {
                    m = Message.obtain(AlertController.this.neutralButtonMessage);
                }

                if (m != null) {
                    m.sendToTarget();
                }
                // Dismissal follows every click, including a button that has no Message. When both
                // messages go to this handler, the button's message is queued first.
                AlertController.this.handler.obtainMessage(1,
                    AlertController.this.dialogInterface).sendToTarget();
            }
        };

        this.context = context;
        this.dialogInterface = dialogInterface;
        this.contentParent = contentParent;
        // The no-argument Handler binds to the current thread's Looper, so the controller must be
        // built on a thread that has one.
        this.handler = new ButtonHandler(dialogInterface);
    }

    /**
     * Gives a lone visible button half the row, centred horizontally. The cast
     * requires the button to sit in a LinearLayout.
     */
    private void centerButton(final Button button) {
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button
                .getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.weight = 0.5f;
        button.setLayoutParams(params);
    }

    /**
     * Returns whether any button is visible. A button shows only when its text is non-empty (null
     * counts as empty), and each visible button sets one bit: 1 positive, 2 negative, 4 neutral.
     * Exactly one visible button is centred: a lone negative button gives mask 2 and is centred,
     * while positive plus neutral gives 5 and neither is.
     */
    private boolean setupButtons() {
        boolean hasButtons = false;
        this.positiveButton = (Button) this.contentParent.findViewById(2131296353);
        this.positiveButton.setOnClickListener(this.buttonClickListener);
        int hasButtonsMask = 0;
        if (TextUtils.isEmpty(this.positiveButtonText)) {
            this.positiveButton.setVisibility(View.GONE);
        } else {
            this.positiveButton.setText(this.positiveButtonText);
            this.positiveButton.setVisibility(View.VISIBLE);
            hasButtonsMask |= 0x1;
        }

        this.negativeButton = (Button) this.contentParent.findViewById(2131296354);
        this.negativeButton.setOnClickListener(this.buttonClickListener);
        if (TextUtils.isEmpty(this.negativeButtonText)) {
            this.negativeButton.setVisibility(View.GONE);
        } else {
            this.negativeButton.setText(this.negativeButtonText);
            this.negativeButton.setVisibility(View.VISIBLE);
            hasButtonsMask |= 0x2;
        }

        this.neutralButton = (Button) this.contentParent.findViewById(2131296355);
        this.neutralButton.setOnClickListener(this.buttonClickListener);
        if (TextUtils.isEmpty(this.neutralButtonText)) {
            this.neutralButton.setVisibility(View.GONE);
        } else {
            this.neutralButton.setText(this.neutralButtonText);
            this.neutralButton.setVisibility(View.VISIBLE);
            hasButtonsMask |= 0x4;
        }
        if (hasButtonsMask == 1) {
            this.centerButton(this.positiveButton);
        } else if (hasButtonsMask == 2) {
            this.centerButton(this.negativeButton);
        } else if (hasButtonsMask == 4) {
            this.centerButton(this.neutralButton);
        }
        if (hasButtonsMask != 0) {
            hasButtons = true;
        }
        return hasButtons;
    }

    /**
     * A null message hides the text, removes it from the scroll view and hides the whole content
     * panel. An empty non-null message keeps the panel visible. If the message view is not found,
     * only the scroll view's focus is changed.
     */
    private void setupMessage(final LinearLayout parent) {

        final ScrollView scrollView = (ScrollView) this.contentParent.findViewById(2131296653);
        scrollView.setFocusable(false);
        this.messageView = (TextView) this.contentParent.findViewById(2131296527);
        if (this.messageView == null) {
            return;
        }
        if (this.message != null) {
            this.messageView.setText(this.message);
        } else {
            this.messageView.setVisibility(View.GONE);
            scrollView.removeView(this.messageView);
            parent.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the top panel and returns whether it shows. A custom title view goes first in the
     * panel at full width, and the view with id 2131296753 is hidden. Otherwise a non-empty title
     * is shown with the icon resource if non-zero, else the drawable if non-null; with neither,
     * the icon is hidden. With no custom view and an empty title, the panel and icon are hidden
     * and false is returned.
     */
    private boolean setupCustomContent(final LinearLayout parent) {
        if (this.customView != null) {
            final ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parent.addView(this.customView, 0, lp);
            this.contentParent.findViewById(2131296753).setVisibility(View.GONE);
            return true;
        }
        this.iconView = (ImageView) this.contentParent.findViewById(2131296472);
        if (!TextUtils.isEmpty(this.title)) {
            this.titleView = (TextView) this.contentParent.findViewById(2131296328);
            this.titleView.setText(this.title);
            if (this.iconId != 0) {
                this.iconView.setImageResource(this.iconId);
                return true;
            }
            if (this.iconDrawable != null) {
                this.iconView.setImageDrawable(this.iconDrawable);
                return true;
            }
            this.titleView.setPadding(this.iconView.getPaddingLeft(),
                this.iconView.getPaddingTop(), this.iconView.getPaddingRight(),
                this.iconView.getPaddingBottom());
            this.iconView.setVisibility(View.GONE);
            return true;
        }
        this.contentParent.findViewById(2131296753).setVisibility(View.GONE);
        this.iconView.setVisibility(View.GONE);
        parent.setVisibility(View.GONE);
        return false;
    }

    /**
     * The custom view given to setView takes precedence; failing that, the layout in viewLayoutId
     * is inflated, with customPanel supplying FrameLayout parameters but not attached. With
     * neither, customPanel is hidden. hasCustomView must be known before the divider choice below.
     */
    private void setupView() {
        final LinearLayout contentPanel = (LinearLayout) this.contentParent
                .findViewById(2131296387);
        this.setupMessage(contentPanel);
        final boolean hasButtons = this.setupButtons();
        final LinearLayout topPanel = (LinearLayout) this.contentParent.findViewById(2131296757);
        final boolean hasTitle = this.setupCustomContent(topPanel);
        final View buttonPanel = this.contentParent.findViewById(2131296356);
        if (!hasButtons) {
            buttonPanel.setVisibility(View.GONE);
        }
        final FrameLayout customPanel = (FrameLayout) this.contentParent.findViewById(2131296395);
        View customContentView = this.view;
        if (customContentView == null && this.viewLayoutId != 0) {
            customContentView = LayoutInflater.from(this.context).inflate(this.viewLayoutId,
                customPanel, false);
        }
        final boolean hasCustomView = customContentView != null;
        if (hasCustomView) {
            final FrameLayout custom = (FrameLayout) this.contentParent.findViewById(2131296394);
            custom.addView(customContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Only the spacing overload of setView sets this flag; the other overloads clear it,
            // so spacing from an earlier call is not reused.
            if (this.viewSpacingSpecified) {
                custom.setPadding(this.viewPaddingLeft, this.viewPaddingTop, this.viewPaddingRight,
                    this.viewPaddingBottom);
            }
        } else {
            customPanel.setVisibility(View.GONE);
        }
        // A shown title makes one divider visible: the one with id 2131296752 when there is
        // neither a message nor a custom view, otherwise the one with id 2131296750. A divider
        // that is not found is skipped.
        if (hasTitle) {
            final View divider;
            if (this.message == null && !hasCustomView) {
                divider = this.contentParent.findViewById(2131296752);
            } else {
                divider = this.contentParent.findViewById(2131296750);
            }
            if (divider != null) {
                divider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Call this after the setters, because setupView reads their state only here. The themed
     * wrapper replaces this.context, so this layout and any custom layout inflated later both use
     * the device default theme. Inflating with a non-null root attaches the result to
     * contentParent.
     */
    public void installContent() {
        this.context = new ContextThemeWrapper(this.context, android.R.style.Theme_DeviceDefault);
        LayoutInflater.from(this.context).inflate(2131492894, this.contentParent);
        this.setupView();
    }

    /**
     * Accepts only the three DialogInterface button constants; any other value throws. A supplied
     * Message wins. Otherwise a listener is wrapped in a handler message whose what is the button
     * constant. With neither, the button only dismisses the dialog.
     */
    public void setButton(final int whichButton, final CharSequence text,
            final DialogInterface.OnClickListener onClickListener, Message message) {
        if (message == null && onClickListener != null) {
            message = this.handler.obtainMessage(whichButton, onClickListener);
        }
        switch (whichButton) {
        case DialogInterface.BUTTON_POSITIVE:
            this.positiveButtonText = text;
            this.positiveButtonMessage = message;
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            this.negativeButtonText = text;
            this.negativeButtonMessage = message;
            break;
        case DialogInterface.BUTTON_NEUTRAL:
            this.neutralButtonText = text;
            this.neutralButtonMessage = message;
            break;
        default:
            throw new IllegalArgumentException("Button does not exist");
        }
    }

    /**
     * Read only by setupCustomContent, which then skips the text title and icon.
     */
    public void setCustomTitle(final View customTitleView) {
        this.customView = customTitleView;
    }

    /**
     * Clears the drawable so that the resource is the one setupCustomContent uses. Once installed,
     * a non-zero id shows at once and 0 hides the icon.
     */
    public void setIcon(final int resId) {
        this.iconDrawable = null;
        this.iconId = resId;
        if (this.iconView != null) {
            if (resId != 0) {
                this.iconView.setImageResource(this.iconId);
                this.iconView.setVisibility(View.VISIBLE);
            } else {
                this.iconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the resource id to 0 so that the drawable is used; a null drawable hides an installed
     * icon.
     */
    public void setIcon(final Drawable icon) {
        this.iconDrawable = icon;
        this.iconId = 0;
        if (this.iconView != null) {
            if (icon != null) {
                this.iconView.setImageDrawable(icon);
                this.iconView.setVisibility(View.VISIBLE);
            } else {
                this.iconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * After installation, passing null only clears the text; it does not hide the panel as
     * setupMessage does.
     */
    public void setMessage(final CharSequence message) {
        this.message = message;
        if (this.messageView != null) {
            this.messageView.setText(message);
        }
    }

    /**
     * titleView is found only when a non-empty title was present at install, so a title set after
     * an empty-title install is stored but not shown.
     */
    public void setTitle(final CharSequence title) {
        this.title = title;
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * The three setView overloads exclude each other: each clears the other source and the spacing
     * flag, so the last call decides.
     */
    public void setView(final int layoutResId) {
        this.view = null;
        this.viewLayoutId = layoutResId;
        this.viewSpacingSpecified = false;
    }

    public void setView(final View view) {
        this.view = view;
        this.viewLayoutId = 0;
        this.viewSpacingSpecified = false;
    }

    public void setView(final View view, final int viewSpacingLeft, final int viewSpacingTop,
            final int viewSpacingRight, final int viewSpacingBottom) {
        this.view = view;
        this.viewLayoutId = 0;
        this.viewSpacingSpecified = true;
        this.viewPaddingLeft = viewSpacingLeft;
        this.viewPaddingTop = viewSpacingTop;
        this.viewPaddingRight = viewSpacingRight;
        this.viewPaddingBottom = viewSpacingBottom;
    }
}
