/*
 * Exposes single-line text fields over RPC, backed by EditText views that the view manager holds
 * by ID. create builds a field through the nested view factory, records its ID in the creator's
 * views and wires text, focus and editor-action callbacks, each feeding one of four listener
 * lists. A listener in those lists fires only when its context ID equals the ID of the field
 * raising the event, and it is called back through the creator object model. The other RPC methods
 * look the field up by ID and, if it exists, read or change its text, hint, colours, size,
 * selection, focus or input type.
 */
package com.lanraria.objectmodel.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.core.ContextProvider2;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.ViewFactory;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.ObjectModelListener;

import java.util.ArrayList;
import java.util.List;

@RPCInterface("ui.views.textInput")
public class TextInput {

    /**
     * Each list holds callbacks as (callbackHandle, contextID) pairs. Duplicates are kept, so a
     * pair registered twice fires twice.
     */
    final List<ObjectModelListener> submitListeners = new ArrayList<>();
    final List<ObjectModelListener> blurListeners = new ArrayList<>();
    final List<ObjectModelListener> focusListeners = new ArrayList<>();
    final List<ObjectModelListener> textChangedListeners = new ArrayList<>();
    final ViewManager viewManager;
    final TextInputViewFactory textInputViewFactory;
    final ObjectModel creatorObjectModel;
    final ObjectModelViews views;
    final App app;
    final UIThread uiThread;
    final Context context;
    final ContextProvider2 contextProvider;
    /**
     * Fetched once here; it shows or hides the keyboard on focus changes and restarts input after
     * setText.
     */
    final InputMethodManager inputMethodManager;

    @Inject
    public TextInput(final ContextProvider2 contextProvider, final App app, final ViewManager viewManager, ObjectModel creatorObjectModel,
                     UIThread uiThread) {
        this.viewManager = viewManager;
        textInputViewFactory = new TextInputViewFactory(viewManager, contextProvider);
        this.creatorObjectModel = creatorObjectModel;
        this.views = creatorObjectModel.getViews();
        this.app = app;
        context = contextProvider.getContext();
        this.uiThread = uiThread;
        this.contextProvider = contextProvider;
        inputMethodManager = (InputMethodManager) contextProvider.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Linear search for the first entry matching both handle and context ID. It throws
     * IllegalArgumentException when none matches, so unregistering an unknown pair fails instead
     * of doing nothing.
     */
    private ObjectModelListener findObjectModelListener(List<ObjectModelListener> list, int callbackHandle, int contextID) {
        for (ObjectModelListener o : list) {
            if (o.getCallbackHandle() == callbackHandle && o.getContextID() == contextID) {
                return o;
            }
        }
        throw new IllegalArgumentException("findObjectModelListener: could not find listener.");
    }

    /**
     * create passes the field's view ID as contextID, so a listener fires only if it was
     * registered with that view ID. Example: a field created with ID 7 notifies a listener
     * registered as (handle 3, context 7) but not one registered as (3, 1).
     */
    private void invokeObjectModelListeners(List<ObjectModelListener> list, int contextID, Object... params) {
        for (ObjectModelListener listener : list) {
            if (listener.getContextID() == contextID) {
                // The callback goes out through the creator object model with a null second
                // argument and the event parameters, if any.
                creatorObjectModel.sendCallback(listener.getCallbackHandle(), null, params);
            }
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("clearFocus")
    public void clearFocus(int id) {
        final EditText editText = (EditText) viewManager.findView(id);
        // A missing field is ignored, as in the other setters below.
        if (editText != null) {
            editText.clearFocus();
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("create")
    public int create() {
        // The factory supplies the ID, which is added to the creator's views before the listeners
        // are attached. The callbacks below match on this same ID as their context ID.
        final int id = textInputViewFactory.create();
        views.add(id);
        final EditText editText = (EditText) viewManager.findView(id);
        // Focusing the field selects its whole text.
        editText.setSelectAllOnFocus(true);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Sends the full current text rather than the changed range, on every change,
                // including changes made through setText.
                invokeObjectModelListeners(textChangedListeners, id, editText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The keyboard follows focus: it is shown on gain and hidden on loss, before the focus or
        // blur listeners run.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                inputMethodManager.showSoftInput(v, 0);
                invokeObjectModelListeners(focusListeners, id);
            } else {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                invokeObjectModelListeners(blurListeners, id);
            }
        });

        // Any editor action, whatever its actionId, fires the submit listeners with the current
        // text and then clears focus. If the field had focus, that runs the focus listener above,
        // which hides the keyboard and fires the blur listeners. Returning true consumes the
        // action.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            invokeObjectModelListeners(submitListeners, id, editText.getText().toString());
            editText.clearFocus();
            return true;
        });

        return id;
    }

    @RPCMethod("hint")
    @MethodRunOnUIThread
    public String getHint(int id) {
        final TextView textView = (EditText) viewManager.findView(id);
        // Empty string both when the field is missing and when it has no hint.
        if (textView == null || textView.getHint() == null) return "";
        return textView.getHint().toString();
    }

    @MethodRunOnUIThread
    @RPCMethod("text")
    public String getText(int id) {
        final EditText editText = (EditText) viewManager.findView(id);
        if (editText == null) return "";
        return editText.getText().toString();
    }

    @RPCMethod("textSize")
    @MethodRunOnUIThread
    public float getTextSize(int id) {
        final TextView textView = (EditText) viewManager.findView(id);
        if (textView != null) {
            // Converts the pixel size back to dp, with density taken as densityDpi over the
            // default 160. At 480 dpi a 48 px size reads as 48 / 3 = 16, the unit setTextSize
            // takes.
            final float density = context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
            return textView.getTextSize() / density;
        } else {
            return 0f;
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("type")
    public String getType(int id) {
        final TextView textView = (EditText) viewManager.findView(id);
        // A missing field reads as plain text.
        if (textView == null) return "text";
        int type = textView.getInputType();
        // Only the two input-type values that setType writes are recognised, each compared whole.
        // The search-style type with any IME action other than search, which setType uses for
        // plain text, falls through to "text".
        switch (type) {
            case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI:
                return "url";
            case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT:
                if (textView.getImeOptions() == EditorInfo.IME_ACTION_SEARCH) {
                    return "search";
                }
                break;
        }
        return "text";
    }

    @RPCMethod("hasFocus")
    @MethodRunOnUIThread
    public boolean hasFocus(int id) {
        final EditText editText = (EditText) viewManager.findView(id);
        // False both for a missing field and for one without focus.
        return editText != null && editText.hasFocus();
    }

    /**
     * The register methods carry no RPC name or UI-thread annotation, and each appends without
     * checking for an existing pair.
     */
    public void registerBlurListener(int callbackHandle, int contextID) {
        blurListeners.add(new ObjectModelListener(callbackHandle, contextID));
    }

    public void registerFocusListener(int callbackHandle, int contextID) {
        focusListeners.add(new ObjectModelListener(callbackHandle, contextID));
    }

    public void registerSubmitListener(int callbackHandle, int contextID) {
        submitListeners.add(new ObjectModelListener(callbackHandle, contextID));
    }

    public void registerTextChangedListener(int callbackHandle, int contextID) {
        textChangedListeners.add(new ObjectModelListener(callbackHandle, contextID));
    }

    @MethodRunOnUIThread
    @RPCMethod("requestFocus")
    public boolean requestFocus(int id) {
        final EditText editText = (EditText) viewManager.findView(id);
        // False when the field is missing or refuses focus.
        return editText != null && editText.requestFocus();
    }

    @MethodRunOnUIThread
    @RPCMethod("selectAll")
    public void selectAll(int id) {
        final EditText editText = (EditText) viewManager.findView(id);
        if (editText != null) {
            editText.selectAll();
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("backgroundColor")
    public void setBackgroundColor(int id, String rgbString) {
        final EditText editText = (EditText) viewManager.findView(id);
        if (editText != null) {
            // An unrecognised colour string makes Color.parseColor throw IllegalArgumentException;
            // it accepts forms such as #RRGGBB and #AARRGGBB.
            editText.setBackgroundColor(Color.parseColor(rgbString));
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("highlightColor")
    public void setHighlightColor(int id, String color) {
        final TextView textView = (EditText) viewManager.findView(id);
        if (textView != null) {
            textView.setHighlightColor(Color.parseColor(color));
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("hint")
    public void setHint(int id, String text) {
        final TextView textView = (EditText) viewManager.findView(id);
        if (textView != null) {
            textView.setHint(text);
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("setSelection")
    public void setSelection(int id, int start, int end) {
        final EditText editText = (EditText) viewManager.findView(id);
        if (editText != null) {
            // start and end are passed as given; EditText throws IndexOutOfBoundsException when
            // they fall outside the text.
            editText.setSelection(start, end);
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("text")
    public void setText(int id, String text) {
        final TextView textView = (EditText) viewManager.findView(id);
        if (textView != null) {
            textView.setText(text);
            // restartInput makes the input method re-read the field after the text is replaced.
            inputMethodManager.restartInput(textView);
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("textColor")
    public void setTextColor(int id, String color) {
        final TextView textView = (EditText) viewManager.findView(id);
        if (textView != null) {
            textView.setTextColor(Color.parseColor(color));
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("textSize")
    public void setTextSize(int id, float size) {
        final TextView textView = (EditText) viewManager.findView(id);
        if (textView != null) {
            // The size is in dp, the same unit getTextSize reports.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("type")
    public void setType(int id, String type) {
        final TextView textView = (EditText) viewManager.findView(id);
        if (textView == null) return;
        // Matching is case-insensitive. Any value other than url or search, including unknown
        // ones, sets the plain text type with the Next action.
        if (type.equalsIgnoreCase("url")) {
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            textView.setImeOptions(EditorInfo.IME_ACTION_GO);
        } else if (type.equalsIgnoreCase("search")) {
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
            textView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        } else {
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
            textView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
    }

    public void unregisterBlurListener(int callbackHandle, int contextID) {
        // Removes one matching entry per call and throws through findObjectModelListener when the
        // pair is not registered.
        blurListeners.remove(findObjectModelListener(blurListeners, callbackHandle, contextID));
    }

    public void unregisterFocusListener(int callbackHandle, int contextID) {
        focusListeners.remove(findObjectModelListener(focusListeners, callbackHandle, contextID));
    }

    public void unregisterSubmitListener(int callbackHandle, int contextID) {
        submitListeners.remove(findObjectModelListener(submitListeners, callbackHandle, contextID));
    }

    public void unregisterTextChangedListener(int callbackHandle, int contextID) {
        textChangedListeners.remove(findObjectModelListener(textChangedListeners, callbackHandle, contextID));
    }

    /**
     * Creates each field by inflating a layout. Being static, it holds only the context provider
     * it is given.
     */
    static class TextInputViewFactory extends ViewFactory {

        private final ContextProvider2 contextProvider;

        public TextInputViewFactory(ViewManager viewManager, ContextProvider2 contextProvider) {
            super(viewManager);
            this.contextProvider = contextProvider;
        }

        @Override
        protected View createView(final int index) {
            LayoutInflater inflater = (LayoutInflater) contextProvider.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // text input layout resource
            View view = inflater.inflate(2131492917, null);
            // The view is inflated with no parent, so its root's layout attributes are ignored
            // here; the index argument plays no part.
            return view;
        }

    }
}
