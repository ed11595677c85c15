/*
 * Posts a QuitEvent on the EventBus when one gesture touches all four corners of the overlay view.
 * Start clears the regions and records the ones touched, each move adds more, and end records once
 * more, checks for all four and clears. A cancel discards whatever was gathered.
 */
package com.lanraria.browser;

import com.google.common.eventbus.EventBus;

import android.util.Log;
import android.view.MotionEvent;

import com.lanraria.core.GestureOverlayView;
import com.lanraria.events.QuitEvent;

import java.util.HashSet;

import validation.ArgumentChecks;

public class QuitGestureListener implements GestureOverlayView.Listener {
  /**
   * Holds the regions gathered since the gesture started; as a set, repeated touches of one corner
   * count once.
   */
  private final HashSet<Integer> pressedRegions = new HashSet<Integer>();
  private final EventBus eventBus;
  
  public QuitGestureListener(final EventBus eventBus) {
    ArgumentChecks.checkNotNull(eventBus, "eventBus");
    this.eventBus = eventBus;
  }

  @Override
  public void onGestureCancel(GestureOverlayView view, MotionEvent event) {
    pressedRegions.clear();
  }
  
  // regions: 0 top left, 1 top right, 2 bottom left, 3 bottom right
  private void recordRegions(final GestureOverlayView view, final MotionEvent event) {
    // Every pointer is checked, so four fingers at once and one finger visiting each corner in
    // turn both complete the gesture.
    for (int pos = event.getPointerCount() - 1; pos >= 0; --pos) {
      // Coordinates are scaled by the view size, so a corner is the outer quarter on both axes. On
      // an 800 by 480 view, a touch at (700, 40) gives 0.875 and 0.083, which is region 1.
      final float normalizedX = event.getX(pos) / view.getWidth();
      final float normalizedY = event.getY(pos) / view.getHeight();
      
      // The comparisons are strict, so exactly 0.25 or 0.75, or any value between them, records
      // nothing.
      if (normalizedY < .25d) {
        if (normalizedX < .25d) {
          pressedRegions.add(0);
        } else if (normalizedX > .75d) {
          pressedRegions.add(1);
        }
      } else if (normalizedY > .75d) {
        if (normalizedX < .25d) {
          pressedRegions.add(2);
        } else if (normalizedX > .75d) {
          pressedRegions.add(3);
        }
      }
    }
  }

  @Override
  public void onGestureEnd(GestureOverlayView view, MotionEvent event) {
    recordRegions(view, event);
        
    if (pressedRegions.contains(0) &&
        pressedRegions.contains(1) &&
        pressedRegions.contains(2) &&
        pressedRegions.contains(3)) {
      Log.d("OnQuitGestureListener", "publishing quit event");
      eventBus.post(new QuitEvent(this, true));
    }
    
    // Cleared whether or not the event was posted, so the next gesture starts empty.
    pressedRegions.clear();
  }

  @Override
  public void onGestureMove(GestureOverlayView v, MotionEvent event) {
    recordRegions(v, event);
  }

  @Override
  public void onGestureStart(GestureOverlayView v, MotionEvent event) {
    pressedRegions.clear();
    recordRegions(v, event);
  }

}
