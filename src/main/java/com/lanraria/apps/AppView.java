/*
 * Builds the main app screen: inflates the layout, gives its container to the ViewManager as root,
 * shows a spinning loading overlay, and creates up to three web views from the app's info. A
 * startup view loads the startup Uri under script and URL filters built from one rule matching
 * that Uri's scheme, authority and path. A browser view is made for browser apps, and a
 * transparent accessibility overlay is attached through the WindowManager when allowed.
 * hideLoadingOverlay removes the spinner; the browser and overlay getters return null when those
 * views weren't created.
 */
package com.lanraria.apps;

import filterrules.FilterRule;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.inject.Inject;
import com.lanraria.R;
import com.lanraria.configuration.data.Settings;
import com.lanraria.configuration.data.URLFilterPattern;
import com.lanraria.core.ActivityViews;
import com.lanraria.core.ContextProvider2;
import com.lanraria.ui.view.ViewData;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.BrowserViewFactory;
import com.lanraria.ui.view.web.WebViewFactory;
import com.lanraria.ui.view.web.WebViewInterface;

import java.util.ArrayList;
import java.util.List;

public class AppView {
	private final View appView;
	private final Animation spinningAnimation;
	private WebViewInterface browserView;
	private WebViewInterface overlayView;
	private WindowManager windowManager;

	@Inject
	@SuppressLint("ClickableViewAccessibility")
	public AppView(WebViewFactory webViewFactory,
				   BrowserViewFactory browserViewFactory,
				   App app,
				   ViewManager viewManager,
				   ActivityViews views,
				   WindowManager windowManager,
				   ContextProvider2 contextProvider,
				   Settings settings) {
		LayoutInflater inflater = views.getLayoutInflater();
		appView = inflater.inflate(R.layout.app_main, null);
		this.windowManager = windowManager;
		viewManager.setRoot((android.view.ViewManager)appView.findViewById(R.id.app_main_view_container));

		spinningAnimation = AnimationUtils.loadAnimation(appView.getContext(), R.anim.rotate);
		// Visible from construction until hideLoadingOverlay is called.
		showLoadingOverlay();

		if (app.getInfo().getStartupUri() != null) {
			int viewId = webViewFactory.create();
			ViewData viewData = viewManager.findViewData(viewId);
			viewData.Top = 0;
			viewData.Left = 0;
			// Placed at Top 0, Left 0 with the same -1 size values as the browser view below;
			// these take effect in updatePositionAndSize after the load starts.
			viewData.Width = -1;
			viewData.Height = -1;
			WebViewInterface webViewInterface = (WebViewInterface)viewManager.findView(viewId);
			List<FilterRule> list = new ArrayList<>();
			Uri uri = app.getInfo().getStartupUri();

			URLFilterPattern filterPattern = new URLFilterPattern();
			// Long.MAX_VALUE is the highest priority a long allows; the same one-rule list then
			// serves as both script and URL filter.
			filterPattern.setPriority(Long.MAX_VALUE);
			filterPattern.setScheme(uri.getScheme());
			filterPattern.setAuthority(uri.getAuthority());
			filterPattern.setPath(uri.getPath());
			list.add(new FilterRule(filterPattern, true));

			webViewInterface.getController().setScriptFilter(list);
			webViewInterface.getController().setUrlFilter(list);
            // Both filters are set before loadUrl, so the first page load already runs under them.
            webViewInterface.loadUrl(uri.toString());
			viewManager.updatePositionAndSize(viewData);
		}
		if (app.getInfo().isBrowser()) {
			int browserViewId = browserViewFactory.create();
			ViewData browserViewData = viewManager.findViewData(browserViewId);
			browserViewData.Top = 0;
			browserViewData.Left = 0;
			browserViewData.Width = -1;
			browserViewData.Height = -1;
			browserViewData.Browser = true;
			// Kept in a field so getBrowser can return it; content filter settings are applied
			// before it is sized.
			browserView = (WebViewInterface) viewManager.findView(browserViewId);
			browserView.getController().applyContentFilterSettings();
			viewManager.updatePositionAndSize(browserViewData);
		}

		// All three must hold: the manifest's overlay flag, the accessibility menu setting, and
		// WRITE_SECURE_SETTINGS granted to the context; otherwise overlayView stays null.
		if (app.getInfo().hasSystemOverlay() &&
				settings.getAccessibility().getAccessibilityMenu().getEnabled() &&
				contextProvider.getContext().checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
			// This create overload takes the WindowManager, unlike the browser view above.
			int viewId = browserViewFactory.create(windowManager);
			ViewData viewData = viewManager.findViewData(viewId);
			viewData.Overlay = true;
			WebViewInterface webViewInterface = (WebViewInterface)viewManager.findView(viewId);
			overlayView = webViewInterface;
			webViewInterface.loadUrl("file:///android_asset/apps/browser/accessibility/index.html");
			// Colour 0 is fully transparent ARGB, so what lies under the overlay stays visible.
			webViewInterface.setBackgroundColor(0);
			viewManager.updatePositionAndSize(viewData);
		}
	}

	/**
	 * Null unless the app info marks a browser app.
	 */
	public WebViewInterface getBrowser() {
		return browserView;
	}

	/**
	 * Null unless the overlay conditions in the constructor held.
	 */
	public WebViewInterface getOverlayView() {
		return overlayView;
	}

	public View getView() {
		return appView;
	}

	public void hideLoadingOverlay() {
		// The animation is cleared before hiding so it doesn't keep running on a gone view.
		View spinningWheel = appView.findViewById(R.id.spinning_wheel);
		spinningWheel.clearAnimation();
		appView.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
	}

	public void setLoadingOverlayText(String text) {
		((TextView)appView.findViewById(R.id.loading_message)).setText(text);
	}

	public void showLoadingOverlay() {
		appView.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
		View spinningWheel = appView.findViewById(R.id.spinning_wheel);
		// The wheel gets a hardware layer before its rotation starts; calling this again after
		// hideLoadingOverlay restarts the same animation object.
		spinningWheel.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		spinningWheel.startAnimation(spinningAnimation);
	}
}
