/*
 * Keeps the activity's first content child as tall as the window's visible display frame, so the
 * content follows the part of the window that is not covered. attach builds the instance, which
 * registers a global layout listener and a self-repeating 500 ms post; both end in adjustHeight,
 * which changes the layout params and requests a layout only when the measured height differs from
 * the last height applied.
 */
package com.lanraria.core;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

public class ContentHeightAdjuster 
{	
	private final View contentView;	

	/**
	 * Starts at 0, so the first check applies any nonzero visible height.
	 */
	private int lastHeight;
	private final FrameLayout.LayoutParams layoutParams;
	
	private ContentHeightAdjuster(Activity activity) 
	{
		this.contentView = ((FrameLayout)activity.findViewById(android.R.id.content)).getChildAt(0);
		
		var observer = contentView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(this::adjustHeight);

		layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
		
		contentView.post(new Runnable(){
			@Override
			public void run() 
			{
				refreshLayout();
				contentView.postDelayed(this, 500);
			}			
		});		
	}
	
	public static void attach(Activity activity)
	{
		new ContentHeightAdjuster(activity);
	}
	
	private int computeVisibleHeight() 
	{
		var visibleFrame = new Rect();
		contentView.getWindowVisibleDisplayFrame(visibleFrame);
	    // The frame's height in pixels; for example, top 24 and bottom 1024 give 1000.
	    return visibleFrame.bottom - visibleFrame.top;
	}
	
	private void adjustHeight()
	{
        var currentHeight = computeVisibleHeight();
        if (currentHeight != lastHeight) 
        {
        	// Resize the content to the visible display frame.
        	layoutParams.height = currentHeight;
        	lastHeight = currentHeight;
        	contentView.requestLayout();
        }
	}
	
	private void refreshLayout()
	{
		adjustHeight(); 
	}
}
