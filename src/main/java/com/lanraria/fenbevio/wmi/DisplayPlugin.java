/*
 * Reports one "display" instance for the window manager's default display, pairing real metrics
 * (the full panel) with view metrics (the area available to the app). The Current* columns repeat
 * the real values, the refresh rate is truncated to an integer, Primary is fixed to "true", and
 * bit depth comes from the display's pixel format. Metrics are read before the try block, so an
 * exception while reading them reaches the caller instead of being printed.
 */
package com.lanraria.fenbevio.wmi;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class DisplayPlugin extends WmiPlugin {

	// access to window manager.
	private WindowManager windowManager;
	
	/**
	 * Rejects a null context before resolving the WindowManager that every getData call relies on.
	 */
	public DisplayPlugin(Context context) {
		if(context == null) {
			throw new IllegalArgumentException("context is null");
		}
		
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	}
	
	@Override
	public List<WmiInstance> getData() {
		List<WmiInstance> instances = new ArrayList<WmiInstance>(1);
		
		Display display = windowManager.getDefaultDisplay();

		DisplayMetrics metricsView = new DisplayMetrics();
		display.getMetrics(metricsView);

		DisplayMetrics metricsReal = new DisplayMetrics();
		// getRealMetrics includes space taken by system decorations, so its height can exceed the
		// view height, for example 2400 against 2280 on a phone with a navigation bar.
		display.getRealMetrics(metricsReal);
		
		try {
			WmiInstance instance = new WmiInstance("display");
			
			if (hasColumn("VerticalResolution")) {
				instance.properties.add(new WmiProperty("VerticalResolution", WmiPlugin.LONG, Integer.toString(metricsReal.heightPixels)));
			}
			
			if (hasColumn("AppAreaVerticalResolution")) {
				instance.properties.add(new WmiProperty("AppAreaVerticalResolution", WmiPlugin.LONG, Integer.toString(metricsView.heightPixels)));
			}

			if (hasColumn("CurrentVerticalResolution")) {
				instance.properties.add(new WmiProperty("CurrentVerticalResolution", WmiPlugin.LONG, Integer.toString(metricsReal.heightPixels)));
			}
			
			if (hasColumn("HorizontalResolution")) {
				instance.properties.add(new WmiProperty("HorizontalResolution", WmiPlugin.LONG, Integer.toString(metricsReal.widthPixels)));
			}
			
			if (hasColumn("AppAreaHorizontalResolution")) {
				instance.properties.add(new WmiProperty("AppAreaHorizontalResolution", WmiPlugin.LONG, Integer.toString(metricsView.widthPixels)));
			}
			
			if (hasColumn("CurrentHorizontalResolution")) {
				instance.properties.add(new WmiProperty("CurrentHorizontalResolution", WmiPlugin.LONG, Integer.toString(metricsReal.widthPixels)));
			}
			
			if (hasColumn("RefreshRate")) {
				// The float refresh rate is cast to int, which truncates, so 59.94 becomes "59".
				instance.properties.add(new WmiProperty("RefreshRate", WmiPlugin.LONG, Integer.toString((int)display.getRefreshRate())));
			}

			if (hasColumn("CurrentRefreshRate")) {
				instance.properties.add(new WmiProperty("CurrentRefreshRate", WmiPlugin.LONG, Integer.toString((int)display.getRefreshRate())));
			}

			if (hasColumn("Primary")) {
				instance.properties.add(new WmiProperty("Primary", WmiPlugin.STRING, "true"));
			}
			
			if (hasColumn("BitsPerPixel")) {
				PixelFormat pixelFormat = new PixelFormat();
				// Fills bitsPerPixel from the display's pixel format constant; RGBA_8888, for
				// example, gives 32.
				PixelFormat.getPixelFormatInfo(display.getPixelFormat(), pixelFormat);
				instance.properties.add(new WmiProperty("BitsPerPixel", WmiPlugin.INT32, Integer.toString(pixelFormat.bitsPerPixel)));
			}

			if (hasColumn("CurrentBitsPerPixel")) {
				PixelFormat pixelFormat = new PixelFormat();
				PixelFormat.getPixelFormatInfo(display.getPixelFormat(), pixelFormat);
				instance.properties.add(new WmiProperty("CurrentBitsPerPixel", WmiPlugin.INT32, Integer.toString(pixelFormat.bitsPerPixel)));
			}
			
			instances.add(instance);
		} catch (Throwable t) {
			System.out.print("Failed data storage wmi information: " + t.getMessage());
		}
		
		return instances;
	}

}
