/*
 * Shows a small overlay whose icon launches an intent, but only while the license status is
 * something other than Licensed. A Timer, started or stopped by onStatusChanged, fires first after
 * 10 minutes (600000 ms) and then every 2 minutes (120000 ms). Each tick posts to a Handler that
 * adds the overlay either to a supplied container or as its own window, and removes it 15 seconds
 * later. attach() applies the current status and then listens for changes; detach() or
 * unregisterListener() stops both.
 */
package com.lanraria.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.lanraria.R;
import com.lanraria.core.LauncherController;
import com.lanraria.objectmodel.ui.SystemDialog;

import license.LicenseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BrowserOverlayPresenter implements LicenseService.LicenseStatusListener {
  /**
   * Pairs a drawable for the icon with a string resource that onLaunchClick parses as the launch
   * URI.
   */
  private static class OverlayEntry {
    final int iconResId;
    final int textResId;


    OverlayEntry(final int iconResId, final int textResId) {
      this.iconResId = iconResId;
      this.textResId = textResId;
    }

    public int getIconResId() {
      return iconResId;
    }

    public int getTextResId() {
      return textResId;
    }

  }
  
  /**
   * Runs on the Timer's own thread, so every view change is posted to the Handler rather than made
   * here.
   */
  private class OverlayTimerTask extends TimerTask {
    private void hideWindowOverlay() {
      windowManager.removeView(overlayView);        
    }
    
    private void showWindowOverlay() {
      final WindowManager.LayoutParams layoutParams;

      // Not focusable, so key input keeps going to whatever is underneath; watching outside
      // touches lets onOverlayTouch hide the overlay when the user taps elsewhere.
      try {
        // add the overlay view
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            SystemDialog.DIALOG_TYPE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSPARENT);

        // If addView throws IllegalStateException, the catch below swallows it and this tick shows
        // nothing, so no delayed removal is scheduled either.
        windowManager.addView(overlayView, layoutParams);
        overlayView.setVisibility(View.VISIBLE);
        
        // The removal after 15000 ms happens even if the user already hid the view with GONE, so
        // the next tick can add it again.
        overlayView.postDelayed(new Runnable() {
          public void run() {
            hideWindowOverlay();
          }}, 15000);
      } catch (IllegalStateException e) {
      }
    }
    
    private void hideInlineOverlay() {
      overlayContainer.removeView(overlayView);        
    }
    
    private void showInlineOverlay() {
      // Inline mode puts the view in the container instead of a separate window and removes it the
      // same way 15 seconds later.
      overlayContainer.addView(overlayView);
      overlayView.setVisibility(View.VISIBLE);
      
      overlayView.postDelayed(new Runnable() {
        public void run() {
          hideInlineOverlay();
        }}, 15000);
    }

    @Override
    public void run() {
      // A null overlayContainer selects window mode; setOverlayContainer changes the mode for
      // later ticks.
      if (overlayContainer == null) {
        handler.post(new Runnable() {
          public void run() {
            showWindowOverlay();
          }});
      } else {
        handler.post(new Runnable() {
          public void run() {
            showInlineOverlay();
          }});
      }
    }
  }

  /**
   * Index of the entry last chosen by rotateEntry. The entries list also serves as the lock for
   * this index and for timer.
   */
  private int entryIndex;
  private final List<OverlayEntry> entries;
  
  private final Handler handler;
  private final WindowManager windowManager;
  private final LayoutInflater layoutInflater;
  private final LauncherController launcherController;
  private final Context context;

  private final LicenseService licenseManager;
  /**
   * Read once at construction, so a later locale change does not change how the overlay behaves.
   */
  private final boolean isUsLocale;
  private Timer timer;

  private ViewGroup overlayView;
  /**
   * Stays null until setOverlayContainer is called, and while null the timer shows the overlay as
   * a separate window.
   */
  private ViewGroup overlayContainer;

  private OverlayEntry currentEntry;
  private ImageView iconView;
  
  @Inject
  public BrowserOverlayPresenter(final Context context,
                                 final WindowManager windowManager,
                                 final LayoutInflater layoutInflater,
                                 final LauncherController launcherController,
                                 final LicenseService manager) {
    this.context = context;
    this.licenseManager = manager;
    this.windowManager = windowManager;
    this.layoutInflater = layoutInflater;
    this.launcherController = launcherController;
    isUsLocale = Locale.getDefault().equals(Locale.US);
    entries = new ArrayList<OverlayEntry>(1);
    // A Handler made without a Looper posts to the constructing thread's Looper, so this object
    // must be built on a thread that has one, normally the UI thread.
    this.handler = new Handler();

    entries.add(new OverlayEntry(R.drawable.logo, R.string.lite_version_popup_url));
    // The views must exist before rotateEntry sets the icon, and rotateEntry also sets
    // currentEntry, which onLaunchClick reads.
    initViews();
    rotateEntry();
  }
  
  private void initViews() {
    overlayView = (ViewGroup) layoutInflater.inflate(R.layout.browser_overlay, null);
    
    ImageButton closeButton = (ImageButton) overlayView.findViewById(R.id.imageButtonClose);
    TextView textView = (TextView) overlayView.findViewById(R.id.textViewText);
    iconView = (ImageView) overlayView.findViewById(R.id.imageViewIcon);

    iconView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onLaunchClick(v);
      }});
    
    // In the US locale no close or outside-touch handler is set, so only a launch tap or the 15
    // second removal hides the overlay.
    if (isUsLocale) {
      // US: make close button invisible, change text
      textView.setText(R.string.lite_version_popup_text_us);
      closeButton.setVisibility(View.GONE);
    } else {
      closeButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          onCloseClick(v);
        }});
      overlayView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return onOverlayTouch(v, event);
        }
        
      });
    }
  }

  private void onLaunchClick(View view) {
    Intent intent = launcherController.getLaunchIntent();
    // The entry's text resource is parsed as the URI for the launch intent.
    intent.setData(Uri.parse(context.getResources().getString(currentEntry.textResId)));
    context.startActivity(intent);
    // Hiding with GONE leaves the view attached until the scheduled removal runs.
    overlayView.setVisibility(View.GONE);
  }

  private void onCloseClick(View view) {
    overlayView.setVisibility(View.GONE);
  }
  
  private boolean onOverlayTouch(View view, MotionEvent event) {
    // ACTION_OUTSIDE is requested by FLAG_WATCH_OUTSIDE_TOUCH in window mode. Returning false
    // leaves the event unconsumed.
    if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) { 
      overlayView.setVisibility(View.GONE);
    }    
    return false;
  }
  
  private void rotateEntry() {
    final int index;
    synchronized (entries) {
      // Advances cyclically. With the single entry added in the constructor, (0 + 1) % 1 gives 0;
      // with three entries, index 2 wraps to (2 + 1) % 3 = 0.
      index = entryIndex = (entryIndex + 1) % entries.size();
    }

    currentEntry = entries.get(index);
    iconView.setImageResource(currentEntry.iconResId);
  }
  
  private void startTimer() {
    // The first display comes after 10 minutes, then one every 2 minutes at a fixed rate.
    final long delay = 600000L;
    final long period = 120000L;

    synchronized (entries) {
      // Cancelling any running timer first means repeated non-Licensed statuses restart the
      // schedule instead of stacking a second timer.
      if (timer != null) {
        timer.cancel();
        timer = null;
      }
      
      timer = new Timer();
      timer.scheduleAtFixedRate(new OverlayTimerTask(), delay, period);
    }
  }
  
  private void stopTimer() {
    synchronized (entries) {
      if (timer != null) {
        timer.cancel();
        timer = null;
      }
    }
  }

  @Override
  public void onStatusChanged(LicenseService.LicenseStatus status) {
    // Any status other than Licensed, including null, restarts the timer.
    if (status == LicenseService.LicenseStatus.Licensed) {
      stopTimer();
    } else {
      startTimer();
    }
  }

  public void attach() {
    // Applying the current status before registering makes the timer match the license state even
    // if no change event ever arrives.
    onStatusChanged(licenseManager.getStatus());
    licenseManager.addListener(this);
  }

  public void detach() {
    unregisterListener();
  }

  public ViewGroup getOverlayContainer() {
    return overlayContainer;
  }

  public void setOverlayContainer(ViewGroup overlayContainer) {
    this.overlayContainer = overlayContainer;
  }

  /**
   * Also reached through detach(). Stopping the timer does not remove an overlay already on
   * screen, which still goes away after its 15 second delay.
   */
  public void unregisterListener() {
    licenseManager.removeListener(this);
    stopTimer();
  }
}
