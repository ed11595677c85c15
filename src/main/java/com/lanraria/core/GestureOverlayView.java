/*
 * A frame layout that reports each touch event reaching it to registered listeners before
 * dispatching it normally to its children. Events are sorted by their raw action: down starts a
 * gesture, up ends it, cancel cancels it, and any other action counts as a move. Listeners run
 * only while the view is enabled.
 */
package com.lanraria.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class GestureOverlayView extends FrameLayout {

    /**
     * Listeners are called in registration order, and one added twice receives each event twice.
     */
    List<Listener> listeners;

    {
        listeners = new ArrayList<>();
    }

    public interface Listener {
        void onGestureStart(GestureOverlayView overlay, MotionEvent event);

        void onGestureMove(GestureOverlayView overlay, MotionEvent event);

        void onGestureCancel(GestureOverlayView overlay, MotionEvent event);

        void onGestureEnd(GestureOverlayView overlay, MotionEvent event);
    }

    public GestureOverlayView(Context context) {
        super(context);
    }

    public GestureOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A disabled overlay skips the listeners but still dispatches normally, so its children
        // keep getting touches.
        if (isEnabled()) {
            for (Listener listener : listeners) {
                // getAction keeps the pointer index bits, so multi-touch pointer down and up
                // events match no case and reach onGestureMove.
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        listener.onGestureStart(this, ev);
                        break;
                    case MotionEvent.ACTION_UP:
                        listener.onGestureEnd(this, ev);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        listener.onGestureCancel(this, ev);
                        break;
                    default:
                        listener.onGestureMove(this, ev);
                        break;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
