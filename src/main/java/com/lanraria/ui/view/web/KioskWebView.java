/*
 * Wraps an Android web view for kiosk use: it installs chrome and page clients that enforce a URL
 * filter, an optional content-classification filter, and a script filter that decides which pages
 * may get the host object model through the "_lanraRia" JavaScript bridge. Page events such as
 * start, finish, progress, errors, blocks, security changes, touches, downloads and custom views
 * are forwarded to script callbacks registered by context ID and callback handle. Each callback is
 * delivered through the object model the app holds for that context. Dialogs for alerts,
 * authentication and certificates are tracked so an idle event can cancel them, and lockdown
 * answers prompts automatically and swallows touches. Back and forward moves skip history entries
 * the filters now refuse.
 */
package com.lanraria.ui.view.web;

import activitytracker.IdleStateChange;

import app.sitefilter.Classification;

import app.sitefilter.PageRecord;

import app.sitefilter.UrlCheckResult;

import com.google.common.eventbus.EventBus;

import com.google.common.eventbus.Subscribe;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.WebAddress;
import android.net.http.SslError;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.lanraria.R;
import com.lanraria.apps.App;
import com.lanraria.configuration.data.ContentFilter;
import com.lanraria.configuration.data.DefaultBehavior;
import com.lanraria.configuration.data.Settings;
import com.lanraria.configuration.data.URLFilter;
import com.lanraria.core.CoreServices;
import com.lanraria.core.LocalFileResolver;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.objectmodel.core.ObjectModelInterface;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.objectmodel.core.LanraRiaInterface;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.Level;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.Removable;
import com.lanraria.ui.view.ViewFactory;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.print.PrintService;

import app.fenbevio.util.BackgroundExecutor;

import filterrules.FilterRule;

import filterrules.UrlFilter;

import validation.ArgumentChecks;

import systemapps.SystemAppManager;

public class KioskWebView implements KioskWebViewInterface {
	/**
	 * Full-size frame that hosts the view a page asks the chrome client to show (for example
	 * fullscreen video). It is created through the view manager's factory and can be torn down
	 * through Removable.
	 */
	class CustomViewContainer extends FrameLayout implements Removable {
		/**
		 * Callback for the view currently shown, or null when nothing is shown, so resetView
		 * signals a hidden view at most once.
		 */
		WebChromeClientInterface.CustomViewCallback customViewCallback = null;

		public CustomViewContainer(Context context) {
			super(context);
		}

		/**
		 * Drops the child, fires the hidden-view callback once and clears it, then invalidates and
		 * relays out the host view so the page redraws in the freed area.
		 */
		public void resetView() {
			removeAllViews();
			if (customViewCallback != null) {
				customViewCallback.onCustomViewHidden();
				customViewCallback = null;
			}
			postInvalidate();
			hostView.postInvalidate();
			hostView.requestLayout();
		}

		/**
		 * The reset comes first so the previous view's callback fires before the new callback
		 * replaces it.
		 */
		public void showView(View view, WebChromeClientInterface.CustomViewCallback customViewCallback) {
			resetView();
			this.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			this.customViewCallback = customViewCallback;
		}

		@Override
		public void remove() {
			resetView();
		}
	}


	/**
	 * Subscriber that the constructor registers on the event bus and remove unregisters.
	 */
	class EventHandlers {
		/**
		 * On an idle transition, cancels every dialog this view tracks so no prompt is left for
		 * the next user; non-idle events are ignored. Cancelling fires each dialog's cancel
		 * listener, which for the alert, confirm, auth and SSL dialogs answers the page or the
		 * handler with a cancel.
		 */
		@Subscribe
		public void handleUserIdleStateChangedEvent(IdleStateChange event) {
			if (event.isIdle()) {
				synchronized (openDialogs) {
					for (AlertDialog dialog : openDialogs) {
						dialog.cancel();
					}
					openDialogs.clear();
				}
				synchronized (permissionDialogs) {
					for (AlertDialog dialog : permissionDialogs.values()) {
						dialog.cancel();
					}
					permissionDialogs.clear();
				}
				// The geolocation prompt is tracked apart from openDialogs, so it is cancelled and
				// forgotten here as well.
				if (geolocationDialog != null) {
					geolocationDialog.cancel();
					geolocationDialog = null;
				}
			}
		}
	}

	/**
	 * Exposed as "sitecoach" only while keyword filtering is on. The injected keywordScript calls
	 * onPageLoad for the top window and for each frame once that frame's document is complete.
	 */
	private class SiteCoachBridge implements SiteCoachJavaScriptInterface {
		/**
		 * Runs on a background thread. If the page now shown is refused by the filters and was not
		 * already handled, it is remembered, reported as blocked and the view steps back to the
		 * nearest allowed entry. Remembering the URL stops repeated reverts when several frames
		 * report the same page; onPageStarted resets it.
		 */
		private void revertUnallowedNavigation() {
			String pageUrl = webView.getUrl();
			if ((lastNavigatedUrl == null || !lastNavigatedUrl.equals(pageUrl)) &&
				!checkUrlAccess(pageUrl)) {
				lastNavigatedUrl = pageUrl;
				notifyPageBlockedUrl(pageUrl);
				goBack();
			}
		}

		/**
		 * The filter can be removed after the script was injected, so late calls from the page are
		 * ignored. Classification comes first so the revert task queued next sees its result.
		 */
		@Override
		@JavascriptInterface
		public void onPageLoad(String parentHref, String href, String title, String keywords, String body) {
			if (contentFilter == null) {
				return;
			}
			contentFilter.classify(new PageRecord(parentHref, href, title, keywords, body));
			BackgroundExecutor.execute(this::revertUnallowedNavigation);
		}
	}

	/**
	 * Exposed to every page as "_lanraRia". A page calls createObjectModel first and must pass the
	 * returned token with each invokeHostRpc; getContextID also expects a model to exist already.
	 */
	private class LanraRiaBridge implements LanraRiaInterface {
		/**
		 * Set by createObjectModel; it stays null until then.
		 */
		private ObjectModelInterface objectModelInterface;
		/**
		 * Token issued by the most recent createObjectModel; a new call replaces it, so tokens
		 * from earlier calls are refused afterwards.
		 */
		private int accessToken;

		/**
		 * Bridge methods are called off the UI thread, so the URL check and model creation are run
		 * through uiThread.invokeMethod and their result is awaited.
		 */
		private ObjectModelInterface requestObjectModel() throws Exception {
			return uiThread.invokeMethod(this::resolveObjectModel);
		}

		/**
		 * If the script filter allows the current page, any previous model is released and a fresh
		 * one is bound to this URL, so each call yields a new context. It returns null when
		 * scripting is refused.
		 */
		private ObjectModelInterface resolveObjectModel() throws Exception {
			String url = webView.getUrl();
			if (isScriptingAllowed(url)) {
				releaseObjectModel();
				createObjectModelFor(url);
				return objectModel.getJavascriptInterface();
			} else {
				return null;
			}
		}

		@Override
		@JavascriptInterface
		public int createObjectModel() throws Exception {
			// A null result means the current page may not script the host; the exception is
			// raised to the calling script.
			objectModelInterface = requestObjectModel();
			if (objectModelInterface == null) {
				throw new Exception("object model access not allowed");
			}
			// Example: two calls from one page yield two tokens, and only the second is accepted
			// by invokeHostRpc.
			accessToken = new SecureRandom().nextInt();
			return accessToken;
		}

		@Override
		@JavascriptInterface
		public int getContextID() {
			return objectModelInterface.getContextID();
		}

		@Override
		@JavascriptInterface
		public String getLanraRiaObjectModelCode() {
			// Reads the asset as text line by line, joining lines with the platform line
			// separator. It returns null if the asset cannot be opened or read.
			AssetManager assetManager = context.getAssets();

			try (InputStream inputStream = assetManager.open("lanraRia/lanraRia.js");
				 BufferedReader r = new BufferedReader(new InputStreamReader(inputStream))) {
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = r.readLine()) != null) {
					sb.append(line);
					sb.append(System.getProperty("line.separator"));
				}

				return sb.toString();
			} catch (IOException ex) {
				return null;
			}
		}

		@Override
		@JavascriptInterface
		public String getUnifiedObjectModelCode() {
			// Reads the unified bundle the same way; resolveRequest also serves this asset for
			// requests whose path ends in initLanraRia.js.
			AssetManager assetManager = context.getAssets();

			try (InputStream inputStream = assetManager.open("unified/bundle.js");
				 BufferedReader r = new BufferedReader(new InputStreamReader(inputStream))) {
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = r.readLine()) != null) {
					sb.append(line);
					sb.append(System.getProperty("line.separator"));
				}

				return sb.toString();
			} catch (IOException ex) {
				return null;
			}
		}

		@Override
		@JavascriptInterface
		public String invokeHostRpc(int accessToken, String request) throws InterruptedException {
			// Any value other than the last issued token is refused with an InterruptedException.
			if (accessToken != this.accessToken) {
				throw new InterruptedException("object model access not allowed");
			}
			return objectModelInterface.invokeHostRpc(request);
		}

		@Override
		@JavascriptInterface
		public void dispatchHostCallbackResult(int callbackHandle, String result, String error) {
			// The field is read once so a concurrent release cannot null it between the check and
			// the call.
			ObjectModel model = objectModel;
			if (model != null) {
				model.dispatchCallbackResult(callbackHandle, result, error);
			}
		}

		@Override
		@JavascriptInterface
		public void pingCallback(int callbackId) {
			// The ID is removed as it is answered, so a second reply for the same ID, or an
			// unknown ID, does nothing.
			PingCallback callback = pingCallbacks.remove(callbackId);

			if (callback != null) {
				callback.pong();
			}
		}
	}

	/**
	 * Group 1 is an optional quote and the back-reference requires the same quote at the end;
	 * group 2 is the name. Example: attachment; filename="report.pdf" gives report.pdf. The end
	 * anchor makes headers with parameters after the name fail to match.
	 */
	private static final java.util.regex.Pattern attachmentFilenamePattern = Pattern
			.compile("attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE);
	/**
	 * Same form for an inline disposition; it is tried only when the attachment pattern does not
	 * match.
	 */
	private static final java.util.regex.Pattern inlineFilenamePattern = Pattern
			.compile("inline;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE);
	private static int defaultPriority = 2;
	/**
	 * Shared by every instance; it is set when a user accepts a certificate error and read and
	 * reset through the static accessors.
	 */
	private static boolean restartRequired = false;
	private final EventHandlers eventHandlers;
	private final View hostView;

	private final WebViewInterface webView;
	private final Context context;
	private final CoreServices credentialStore;
	/**
	 * Fallback sink for console messages that do not pass the main log threshold.
	 */
	ILogger logger = LoggerFactory.LanraRiaHtml.Create("LanraRia.Html");
	private final ScheduledExecutorService scheduler;
	private final Settings settings;
	private final LocalFileResolver fileResolver;
	/**
	 * Read by resolveRequest when deciding whether to serve the local-content authority from the
	 * file system.
	 */
	private boolean localContentEnabled;
	private final App app;
	private final ViewManager viewManager;
	/**
	 * Model created for the current page; objectModelUrl is the URL it was made for, and
	 * releaseObjectModel clears both together.
	 */
	private ObjectModel objectModel;
	private String objectModelUrl;
	/**
	 * Decides navigation and, while filterExternalResources is set, every resource request.
	 */
	private UrlFilter urlFilter;
	/**
	 * Grants object model access and local-file interception only to matching pages; it denies by
	 * default.
	 */
	private UrlFilter scriptFilter;
	/**
	 * URLs whose certificate errors are accepted without a dialog.
	 */
	private UrlFilter certificateWhitelist;
	/**
	 * Content classifier; it is null while neither domain nor keyword filtering is on.
	 */
	private Classification contentFilter;
	private final PrintService printService;

	private final CustomViewContainerFactory customViewFactory;
	private final ObjectModelViews objectModelViews;
	/**
	 * View ID of the custom-view container now shown, or null.
	 */
	private Integer customViewId;
	private final UIThread uiThread;
	/**
	 * Dialogs shown through showDialog; each is removed again by its dismiss listener.
	 */
	private final List<AlertDialog> openDialogs = new ArrayList<>(5);
	/**
	 * Guarded by its own monitor; entries are cancelled and removed when the page withdraws the
	 * request or the user goes idle.
	 */
	private final HashMap<PermissionRequest, AlertDialog> permissionDialogs = new HashMap<PermissionRequest, AlertDialog>();
	/**
	 * Each list holds registrations for one event kind. Entries are added and removed under that
	 * list's lock, and an event goes to every entry whose context still has an object model.
	 */
	private final List<ObjectModelListener> errorListeners = new ArrayList<>();

	private final List<ObjectModelListener> confirmListeners = new ArrayList<>();
	private final List<ObjectModelListener> pageFinishedListeners = new ArrayList<>();
	private final List<ObjectModelListener> pageStartedListeners = new ArrayList<>();
	private final List<ObjectModelListener> pageBlockedListeners = new ArrayList<>();
	private final List<ObjectModelListener> showCustomViewListeners = new ArrayList<>();
	private final List<ObjectModelListener> hideCustomViewListeners = new ArrayList<>();
	private final List<ObjectModelListener> pageProgressListeners = new ArrayList<>();
	private final List<ObjectModelListener> downloadStartListeners = new ArrayList<>();
	private final List<ObjectModelListener> pageSecurityChangedListeners = new ArrayList<>();
	private final List<ObjectModelListener> popupViewCreatedListeners = new ArrayList<>();
	private final List<ObjectModelListener> messageListeners = new ArrayList<>();
	private final List<ObjectModelListener> touchDownListeners = new ArrayList<>();
	private final List<ObjectModelListener> touchUpListeners = new ArrayList<>();

	/**
	 * Negative means the debug setting decides whether console messages reach the main log.
	 * Otherwise verbose passes only at 0 or below, and log, warning and error pass at thresholds
	 * up to 20, 30 and 40.
	 */
	private int minSkLoglevel = -1;

	private boolean filterExternalResources = true;
	private boolean lockedDown = false;
	private Set<String> contentFilterCategories = new HashSet<>();
	/**
	 * -1 insecure, 0 normal, 1 secure; setSecurityLevel compares against it so listeners hear only
	 * changes.
	 */
	private int securityLevel = 0;
	/**
	 * Host and protocol last evaluated by updateSecurityFromUrl. A parsed URL always has a
	 * non-empty protocol, so the first parsed URL is always evaluated.
	 */
	private String lastHost = "";
	private String lastProtocol = "";

	/**
	 * Hosts whose main page load produced a certificate error; an https page on such a host stays
	 * insecure for the rest of this view's life.
	 */
	private final HashSet<String> unsecureHosts = new HashSet<>();
	/**
	 * True only after a finish with no error since the last start; pageHasError is set by
	 * onReceivedError.
	 */
	private boolean pageLoaded = false;
	private boolean pageHasError = false;
	/**
	 * Set by guessUrl when the input had to be rewritten; a load error while it is set triggers
	 * one alternative-URL retry.
	 */
	private boolean urlGuessed = false;

	private final Log log;

	private final EventBus eventBus;

	/**
	 * Last page reverted by SiteCoachBridge; cleared at each page start.
	 */
	private String lastNavigatedUrl;

	/**
	 * URL of the latest main-page start. It tells whether an SSL error concerns the page itself
	 * and which page's script permission governs request interception.
	 */
	private String lastPageStartedUrl;
	private AlertDialog geolocationDialog;

	/**
	 * Loaded as a javascript: URL once a title arrives while keyword filtering is on. When each
	 * document is complete, it collects the title, meta keywords and body text, passes them to the
	 * "sitecoach" interface, and recurses into child frames.
	 */
	private final String keywordScript = "javascript:(function () {\n" +
		"\t\"use strict\";\n" +
		"\n" +
		"\tfunction getKeywords(window) {\n" +
		"\t\tvar keywords = [],\n" +
		"\t\t\tmetaElements = window.document.head.getElementsByTagName('meta'),\n" +
		"\t\t\tmetaElement,\n" +
		"\t\t\ti;\n" +
		"\n" +
		"\t\tfor (i = 0; i < metaElements.length; i += 1) {\n" +
		"\t\t\tmetaElement = metaElements[i];\n" +
		"\t\t\tif (metaElement.hasAttribute('name') && metaElement.getAttribute('name').toLowerCase() === 'keywords') {\n" +
		"\t\t\t\tkeywords.push(metaElement.getAttribute('content'));\n" +
		"\t\t\t}\n" +
		"\t\t}\n" +
		"\t\treturn keywords.join(', ');\n" +
		"\t}\n" +
		"\n" +
		"\tfunction getTextContent(window) {\n" +
		"\t\tif (window.document.body !== null) {\n" +
		"\t\t\treturn window.document.body.textContent;\n" +
		"\t\t}\n" +
		"\n" +
		"\t\tconsole.error(\"SiteCoach: Body is null: \" + window.location.href);\n" +
		"\t\treturn \"\";\n" +
		"\t}\n" +
		"\n" +
		"\tfunction invokeCallbackIfDocumentIsReady(window, callback) {\n" +
		"\t\tif (window.document.readyState === 'complete') {\n" +
		"\t\t\tcallback();\n" +
		"\t\t\treturn true;\n" +
		"\t\t}\n" +
		"\t\treturn false;\n" +
		"\t}\n" +
		"\n" +
		"\tfunction onDOMContentLoaded(window, callback) {\n" +
		"\t\tif (window.document !== undefined && window.document !== null) {\n" +
		"\t\t\tif (!invokeCallbackIfDocumentIsReady(window, callback)) {\n" +
		"\t\t\t\twindow.document.addEventListener('readystatechange', function () {\n" +
		"\t\t\t\t\tinvokeCallbackIfDocumentIsReady(window, callback);\n" +
		"\t\t\t\t}, false);\n" +
		"\t\t\t}\n" +
		"\t\t} else {\n" +
		"\t\t\tconsole.error(\"SiteCoach: Document is null or undefined: \" + window.location.href);\n" +
		"\t\t}\n" +
		"\t}\n" +
		"\n" +
		"\tfunction checkWindow(window) {\n" +
		"\n" +
		"\t\tonDOMContentLoaded(window, function () {\n" +
		"\n" +
		"\t\t\tvar page = {\n" +
		"\t\t\t\tparentHref: window.top.location.href,\n" +
		"\t\t\t\thref: window.location.href,\n" +
		"\t\t\t\ttitle: window.document.title,\n" +
		"\t\t\t\tkeywords: getKeywords(window),\n" +
		"\t\t\t\tbody: getTextContent(window)\n" +
		"\t\t\t}, i;\n" +
		"\n" +
		"\t\t\tsitecoach.onPageLoad(page.parentHref, page.href, page.title, page.keywords, page.body);\n" +
		"\n" +
		"\t\t\tif (window.frames !== undefined && window.frames.length !== undefined) {\n" +
		"\t\t\t\tfor (i = 0; i < window.frames.length; i += 1) {\n" +
		"\t\t\t\t\tcheckWindow(window.frames[i]);\n" +
		"\t\t\t\t}\n" +
		"\t\t\t}\n" +
		"\t\t});\n" +
		"\t}\n" +
		"\n" +
		"\tcheckWindow(window);\n" +
		"}());\n" +
		"";
	/**
	 * Stored and returned only; nothing in this class loads it.
	 */
	private String startPage = "about:blank";
	/**
	 * Source of ping IDs; pingCallbacks holds each callback until the page answers through
	 * pingCallback.
	 */
	AtomicInteger pingCounter = new AtomicInteger(0);
	ConcurrentHashMap<Integer, PingCallback> pingCallbacks = new ConcurrentHashMap<>();

	/**
	 * Clears remembered SSL decisions, routes touches through onTouchEvent and registers the web
	 * view with the app. It then builds the three URL filters from settings, subscribes to idle
	 * events, and installs the "_lanraRia" bridge, the chrome client, the download listener and
	 * the page client. The content filter is not created here; applyContentFilterSettings does
	 * that.
	 */
	public KioskWebView(EventBus eventBus, Log srLogger, SystemAppManager systemAppManager, Context context,
						App app, CoreServices credentialStore, ViewManager viewManager, ObjectModelViews objectModelViews,
						UIThread uiThread, PrintService printService, WebViewInterface webView, View hostView,
						Settings settings, ScheduledExecutorService scheduler, boolean localContentEnabled) {
		ArgumentChecks.checkNotNull(srLogger, "srLogger");
		this.log = srLogger;
		this.eventBus = eventBus;

		this.context = context;
		this.hostView = hostView;
		this.webView = webView;
		this.credentialStore = credentialStore;
		this.scheduler = scheduler;
		this.settings = settings;
		this.localContentEnabled = localContentEnabled;

		webView.clearSslPreferences();
		// The returned lockedDown value consumes touches while locked down.
		hostView.setOnTouchListener((v, event) -> onTouchEvent(v, event));
		hostView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		hostView.requestFocusFromTouch();
		fileResolver = new LocalFileResolver(context);
		app.addWebView(webView);

		// This local shadows the field, so the field is assigned through this below.
		URLFilter urlFilter = settings.getWebFilter().getUrlFilter();
		this.app = app;
		this.viewManager = viewManager;
		// A GRANT default means URLs that match no rule are allowed.
		this.urlFilter = new UrlFilter(urlFilter.getGrantedUrls(), urlFilter.getDeniedUrls(),
			urlFilter.getDefaultBehavior() == DefaultBehavior.GRANT);
		// No deny rules and a deny default, so only listed URLs get the object model.
		this.scriptFilter = new UrlFilter(settings.getSecurity().getObjectModelAccess().getUrlsWithPermissions(),
			new ArrayList<>(0), false);
		this.certificateWhitelist = new UrlFilter(new ArrayList<>(),
			settings.getSystem().getBrowser().getIgnoreCertificateErrors());
		customViewFactory = new CustomViewContainerFactory(viewManager);
		this.objectModelViews = objectModelViews;
		this.uiThread = uiThread;
		this.printService = printService;


		this.eventHandlers = new EventHandlers();

		this.eventBus.register(eventHandlers);

		// The sub-frame resource setting decides whether shouldInterceptRequest checks every
		// request against the URL filter.
		setFilterExternalResources(urlFilter.getResourceTypesToFilter().getSubFrame());

		webView.addJavascriptInterface(new LanraRiaBridge(), "_lanraRia");

		this.webView.setWebChromeClient(new WebChromeClient() {

			// Dismiss-listener target that lets a later geolocation request show a new prompt.
			private void clearGeolocationDialog(DialogInterface dialog) {
				geolocationDialog = null;
			}

			@Override
			public Bitmap getDefaultVideoPoster() {
				return super.getDefaultVideoPoster();
			}

			@Override
			public void getVisitedHistory(ValueCallback<String[]> valueCallback) {
				valueCallback.onReceiveValue(new String[0]);
			}

			@Override
			public void onCreateWindow(WebViewInterface parentWebView, WebViewInterface popupWebView) {

				// Listeners receive the popup's view ID as known to the view manager.
				notifyListeners(popupViewCreatedListeners, viewManager.findId(popupWebView.getView()));
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				String location;
				if (cm.sourceId() != null) {
					String[] parts = cm.sourceId().split("/");
					location = String.format("%s; l %s: \"%s\";", parts[parts.length - 1],
						cm.lineNumber(), cm.message());
				} else {
					location = String.format("l %s: \"%s\";", cm.lineNumber(), cm.message());
				}
				switch (cm.messageLevel()) {
					default:
					{
						String message = String.format("Script Verbose: %s", location);
						// Example: with threshold 25, warning (30) and error (40) reach the main
						// log, while log (20) goes to the fallback logger.
						if ((minSkLoglevel >= 0)
							? minSkLoglevel <= 0
							: settings.getDebug().getLogWebViewConsoleMessages()) {
							log.trace("LanraRia", 1013, message);
						}
						break;
					}
					case LOG:
					{
						String message = String.format("Script Info: %s", location);
						if ((minSkLoglevel >= 0)
							? 20 >= minSkLoglevel
							: settings.getDebug().getLogWebViewConsoleMessages()) {
							log.info("LanraRia", 1013, message);
						} else {
							logger.Log(Level.INFO, message);
						}
						break;
					}
					case WARNING:
					{
						String message = String.format("Script Warning: %s", location);
						if ((minSkLoglevel >= 0)
							? 30 >= minSkLoglevel
							: settings.getDebug().getLogWebViewConsoleMessages()) {
							log.warn("LanraRia", 1013, message);
						} else {
							logger.Log(Level.WARN, message);
						}
						break;
					}
					case ERROR:
					{
						String message = String.format("Script Error: %s", location);
						if ((minSkLoglevel >= 0)
							? 40 >= minSkLoglevel
							: settings.getDebug().getLogWebViewConsoleMessages()) {
							log.error("LanraRia", 1013, message);
						} else {
							logger.Log(Level.ERROR, message);
						}
						break;
					}
				}
				return true;
			}


			/* Provide a View that will be displayed until the HTML5 video can be played */
			@Override
			public View getVideoLoadingProgressView() {
				return new FrameLayout(hostView.getContext());
			}

			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
												long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants a fixed 5 MiB (5,242,880 bytes) whatever the estimate.
				quotaUpdater.updateQuota(5 * 1024 * 1024);
			}

			@Override
			public void onGeolocationPermissionsHidePrompt() {
				if (geolocationDialog != null) {
					geolocationDialog.dismiss();
					geolocationDialog = null;
				}
			}

			// When locked down, location is denied and the answer is not remembered. Otherwise
			// only one prompt shows at a time, and a request that arrives while one is open gets
			// no answer from here. The checkbox decides whether the engine remembers the user's
			// choice.
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
				if (lockedDown) {
					callback.invoke(origin, false, false);
				} else {
					if (geolocationDialog != null) {
						return;
					}
					CheckBox checkBox = new CheckBox(hostView.getContext());
					checkBox.setText(R.string.categoryselect_all);
					checkBox.setPadding(37, 0, 0, 0);
					checkBox.setBackgroundDrawable(null);

					geolocationDialog = new AlertDialog.Builder(hostView.getContext())
						.setTitle(R.string.title_request_geolocation)
						.setMessage(String.format(hostView.getContext().getString(R.string.template_request_geolocation), origin))
						.setCancelable(true)
						.setView(checkBox)
						.setPositiveButton(R.string.grant, (dialog1, which) -> callback.invoke(origin, true, checkBox.isChecked()))
						.setNegativeButton(R.string.deny, (dialog1, which) -> callback.invoke(origin, false, checkBox.isChecked()))
						.create();
					// Clearing the field on dismiss lets the next request show a prompt.
					geolocationDialog.setOnDismissListener(dialog1 -> clearGeolocationDialog(dialog1));
					geolocationDialog.show();
				}
			}


			@Override
			public void onHideCustomView() {
				removeCustomView();

				notifyListeners(hideCustomViewListeners);
			}

			@Override
			public boolean onJsAlert(WebViewInterface view, String url, String message, WebChromeClientInterface.JsResult result) {
				if (lockedDown) {
					result.confirm();
					return true;
				}
				// No timeout: the dialog stays until it is answered, cancelled or closed by an
				// idle event.
				showDialog(new AlertDialog.Builder(hostView.getContext())
					.setTitle(android.R.string.dialog_alert_title)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
						(dialog, which) -> result.confirm())
					.setOnCancelListener(dialog -> result.cancel())
					.setCancelable(true)
					.create(), false);
				return true;
			}

			@Override
			public boolean onJsBeforeUnload(WebViewInterface view, String url, String message, WebChromeClientInterface.JsResult result) {
				if (lockedDown) {
					result.confirm();
					return true;
				}
				showDialog(new AlertDialog.Builder(hostView.getContext())
					.setTitle(R.string.leavepagedialog_title)
					.setMessage(String.format("%s\n\n%s", message,
						hostView.getContext().getString(R.string.leavepagedialog_message)))
					.setPositiveButton(R.string.leavepagedialog_leavebutton,
						(dialog, which) -> result.confirm())
					.setNegativeButton(R.string.leavepagedialog_stayonthispagebutton,
						(dialog, which) -> result.cancel())
					.setOnCancelListener(dialog -> result.cancel())
					.setCancelable(true)
					.create(), false);
				return true;
			}

			@Override
			public boolean onJsConfirm(WebViewInterface view, String url, String message, final WebChromeClientInterface.JsResult result) {
				// The first registered listener whose context still has an object model takes
				// over. It receives the URL and message, and its boolean reply confirms or
				// cancels; an error cancels. Lockdown or a dialog decide only when no such
				// listener exists.
				for (ObjectModelListener listener : confirmListeners) {
					ObjectModel objectModel = app.getObjectModel(listener.getContextID());
					if (objectModel != null) {
						objectModel.sendCallback(listener.getCallbackHandle(), new ObjectModel.ResponseListener<Boolean>() {
							@Override
							public void onResult(Boolean confirm) {
								if (confirm) {
									result.confirm();
								} else {
									result.cancel();
								}
							}

							@Override
							public void onError(Exception error) {
								result.cancel();
							}
						}, url, message);
						return true;
					}
				}

				if (lockedDown) {
					result.confirm();
					return true;
				}
				showDialog(new AlertDialog.Builder(hostView.getContext())
					.setTitle(android.R.string.dialog_alert_title)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
						(dialog, which) -> result.confirm())
					.setNegativeButton(android.R.string.cancel,
						(dialog, which) -> result.cancel())
					.setOnCancelListener(dialog -> result.cancel())
					.setCancelable(true)
					.create(), false);
				return true;
			}

			// The media permission setting grants every requested resource at once, or denies the
			// request, without a dialog.
			@Override
			@SuppressLint("StringFormatInvalid")
			public void onPermissionRequest(PermissionRequest request) {
				if (settings.getSystem().getBrowser().getPermissions().getMedia()) {
					request.grant(request.getResources());
				} else {
					request.deny();
				}
			}

			@Override
			public void onPermissionRequestCanceled(PermissionRequest request) {
				synchronized (permissionDialogs) {
					if (permissionDialogs.containsKey(request)) {
						permissionDialogs.get(request).cancel();
						permissionDialogs.remove(request);
					}
				}
			}

			@Override
			public void onProgressChanged(WebViewInterface webView, int newProgress) {
				notifyListeners(pageProgressListeners, newProgress);
			}

			@Override
			public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
				// Needs below 5 MiB raise the quota to 5 MiB; larger needs get only the superclass
				// handling.
				if (requiredStorage < 5 * 1024 * 1024) {
					quotaUpdater.updateQuota(5 * 1024 * 1024);
				}

				super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
			}

			@Override
			public void onReceivedTitle(WebViewInterface webView, String title) {
				// A title arriving is the point at which the keyword script is injected, and only
				// while the keyword mechanism is on.
				if (contentFilter != null && contentFilter.usesKeywords()) {
					webView.loadUrl(keywordScript);
				}

				super.onReceivedTitle(webView, title);
			}

			// Any previous container is removed first so only one exists; listeners receive the
			// new container's view ID.
			@Override
			public void onShowCustomView(View view, int requestedOrientation, WebChromeClientInterface.CustomViewCallback callback) {
				removeCustomView();
				showCustomView(view, callback);

				notifyListeners(showCustomViewListeners, customViewId);
			}

			@Override
			public void onShowCustomView(View view, WebChromeClientInterface.CustomViewCallback callback) {
				removeCustomView();
				showCustomView(view, callback);

				notifyListeners(showCustomViewListeners, customViewId);
			}

		});
		// Nothing is downloaded here; onDownloadStart only informs listeners.
		webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength));
		webView.setWebViewClient(new WebViewClient() {

			// Any HTTP status, including an error status, counts as reachable. Throwing makes
			// invokeAny skip this candidate.
			private URL checkUrlReachable(URL url) throws IOException {
				HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
				urlc.setRequestMethod("HEAD");
				urlc.connect();
				// -1 means no valid HTTP response
				if (urlc.getResponseCode() == -1) {
					throw new IOException();
				}
				return url;
			}

			// Keeps host, port and path with query, and swaps only the scheme; the www variants
			// also prefix the host.
			private URL tryHttps(URL url) throws Exception {
				return checkUrlReachable(new URL("https", url.getHost(), url.getPort(), url.getFile()));
			}

			private URL tryHttp(URL url) throws Exception {
				return checkUrlReachable(new URL("http", url.getHost(), url.getPort(), url.getFile()));
			}

			private URL tryHttpsWww(URL url) throws Exception {
				return checkUrlReachable(new URL("https", "www." + url.getHost(), url.getPort(), url.getFile()));
			}

			private URL tryHttpWww(URL url) throws Exception {
				return checkUrlReachable(new URL("http", "www." + url.getHost(), url.getPort(), url.getFile()));
			}

			// Runs on the scheduler because resolveUrl can block for up to three seconds; the load
			// itself is posted to the view's thread.
			private void retryLoad(final String url, final View view, final WebViewInterface webView) {
				String guessedUrl = resolveUrl(url);

				if (guessedUrl != null) {
					view.post(() -> webView.loadUrl(guessedUrl));
				}
			}

			// Saves the entered credentials for this host and realm before proceeding, so later
			// challenges can reuse them without a dialog.
			private void applyAuthCredentials(View view, String host, String realm, final HttpAuthHandlerInterface handler, DialogInterface dialog, int which) {
				EditText userNameEditText = view.findViewById(R.id.edittext_auth_username);
				EditText passwordEditText = view.findViewById(R.id.edittext_password);

				String username = userNameEditText.getText().toString();
				String password = passwordEditText.getText().toString();
				credentialStore.saveCredentials(host, realm, username, password);
				handler.proceed(username, password);
			}

			// Serves an existing regular file with a MIME type guessed from its extension (null if
			// unknown) and no encoding. It returns null for missing files and directories so
			// callers fall through.
			private WebResourceResponse fileResponse(File file) {
				if (file.exists() && file.isFile()) {
					try {
						Uri uri = Uri.fromFile(file);
						String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
						String ct = (extension == null) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						FileInputStream fileInputStream = new FileInputStream(file);
						return new WebResourceResponse(ct, null, fileInputStream);
					} catch (FileNotFoundException e) {
						android.util.Log.e("LanraRia", "Could not find local file:" + file.getAbsolutePath());
						return null;
					}
				}
				android.util.Log.e("LanraRia", "Could not find local file:" + file.getAbsolutePath());
				return null;
			}

			@Override
			public void onPageFinished(WebViewInterface view, String url) {
				// The page counts as loaded only if no error arrived since it started, and the
				// guessed-URL state ends with the load.
				pageLoaded = !pageHasError;
				urlGuessed = false;

				updateSecurityFromUrl(url);

				notifyListeners(pageFinishedListeners, url);

				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebViewInterface view, String url) {
				// about: URLs are consumed and never navigated to.
				if (url.startsWith("about:")) {
					return true;
				}
				if (checkUrlAccess(url)) {
					// Allowed non-http schemes go to a permitted system app when one accepts the
					// URI and type. File URIs are first converted to content URIs under the
					// "<package>.files" FileProvider authority. If no app accepts, or the
					// conversion fails (for example a URI without a scheme), returning false
					// leaves the URL to the web view.
					if (!url.startsWith("http")) {
						Uri uri = Uri.parse(url);

						try {
							if (uri.getScheme().equals("file")) {
								uri = FileProvider.getUriForFile(context,
									String.format("%s.files", context.getPackageName()),
									new File(uri.getPath()));
							}
						} catch (Exception e) {
							return false;
						}

						String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
						String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
						if (systemAppManager.isAllowedUri(uri, type)) {
							systemAppManager.launchAllowedUri(uri, type);
							return true;
						}
					}
					return false;
				} else {
					// Returning true cancels the navigation.
					log.warn("LanraRia", 0, String.format("According to the surf area rules the navigation to %s was canceled.", url));
					notifyPageBlockedUrl(url);

					return true;
				}
			}

			@Override
			public void onPageStarted(WebViewInterface view, String url, Bitmap favicon) {
				// Per-page state is reset before the checks below.
				lastPageStartedUrl = url;
				lastNavigatedUrl = null;
				pageHasError = false;
				pageLoaded = false;

				updateSecurityFromUrl(url);

				// The model survives only a restart at the URL it was created for, so a new page
				// cannot reuse the previous page's context.
				if (!url.equals(objectModelUrl)) {
					releaseObjectModel();
				}

				// Navigations that shouldOverrideUrlLoading did not stop are halted here, and the
				// view steps back to the nearest allowed entry. pageStarted listeners still hear
				// about the blocked URL.
				if (!checkUrlAccess(url)) {
					webView.stopLoading();
					notifyPageBlockedUrl(url);
					goBack();
					log.warn("LanraRia", 0, String.format("According to the surf area rules the navigation to %s was canceled.", url));
				}

				notifyListeners(pageStartedListeners, url);

				super.onPageStarted(view, url, favicon);
			}

			// Tries in order: local-content authority files while localContentEnabled is false,
			// files from LocalFileResolver, assets it names, and finally a path whose last segment
			// is initLanraRia.js, which gets the unified bundle. Null leaves the request to the
			// web view. It is synchronized on the page client, so interceptions resolve one at a
			// time.
			private  synchronized WebResourceResponse resolveRequest(Uri uri) {
				if (!localContentEnabled && uri.getAuthority() != null &&
					uri.getAuthority().equals("localcontent.lanraria.com")) {
					WebResourceResponse webResourceResponse = fileResponse(new File(uri.getPath()));
					if (webResourceResponse != null) {
						// The wildcard CORS header lets scripts from any origin read these files.
						Map<String, String> headers = new HashMap<>();
						headers.put("Access-Control-Allow-Origin", "*");
						webResourceResponse.setResponseHeaders(headers);
						return webResourceResponse;
					}
				}

				File file = fileResolver.resolveFile(uri);

				if (file != null) {
					return fileResponse(file);
				}

				String assetName = fileResolver.resolveAssetName(uri);

				if (assetName != null) {
					return assetResponse(assetName);
				}

				List<String> path = uri.getPathSegments();
				int partsCount = path.size();
				if (partsCount > 0 && path.get(partsCount - 1).equals("initLanraRia.js")) {
					return assetResponse("unified/bundle.js");
				}

				return null;
			}

			// The MIME type is guessed from the asset name's extension, and the stream is left
			// open for the web view to read. It returns null if the asset cannot be opened.
			private WebResourceResponse assetResponse(String assetName) {
				AssetManager assets = hostView.getContext().getAssets();

				try {
					Uri uri = Uri.fromFile(new File("android_asset", assetName));
					String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
					String ct = (extension == null) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

					BufferedInputStream bufferedInputStream = new BufferedInputStream(assets.open(assetName));
					return new WebResourceResponse(ct, null, bufferedInputStream);
				} catch (IOException e) {
					android.util.Log.e("LanraRia", "Could open asset:" + assetName);
					return null;
				}
			}

			/**
			 * tries other protocols and a "www." prefix to form a reachable url
			 *
			 * @param url the candidate
			 * @return a reachable URL or null if none could be found
			 */
			public String resolveUrl(String url) {
				try {
					URL parsedUrl = new URL(url);
					List<Callable<URL>> urls = new ArrayList<>();
					if (!parsedUrl.getProtocol().equals("https")) {
						urls.add(() -> tryHttps(parsedUrl));
					}
					if (!parsedUrl.getProtocol().equals("http")) {
						urls.add(() -> tryHttp(parsedUrl));
					}
					if (!parsedUrl.getHost().startsWith("www.")) {
						urls.add(() -> tryHttpsWww(parsedUrl));
						urls.add(() -> tryHttpWww(parsedUrl));
					}
					URL finalUrl = scheduler.invokeAny(urls, 3, TimeUnit.SECONDS);
					return finalUrl.toString();
				} catch (ExecutionException | InterruptedException | MalformedURLException | TimeoutException e) {
					return null;
				}
			}

			@Override
			public void onReceivedError(WebViewInterface view, int errorCode, String description, String failingUrl) {
				// The error flag stops onPageFinished from marking the page loaded. Each error
				// listener with a live context receives the code, description and failing URL.
				pageHasError = true;
				android.util.Log.e("Web", "error while navigating to " + failingUrl + ", error code: " + errorCode +
					", description: " + description);

				for (ObjectModelListener listener : errorListeners) {
					ObjectModel objectModel = app.getObjectModel(listener.getContextID());
					if (objectModel != null) {
						objectModel.sendCallback(listener.getCallbackHandle(), null, errorCode, description, failingUrl);
					}
				}

				super.onReceivedError(view, errorCode, description, failingUrl);

				// if we guessed the url, but it was not ok retry
				if (urlGuessed) {
					// Clearing the flag before submitting limits each guess to one retry.
					urlGuessed = false;
					scheduler.submit(() -> retryLoad(failingUrl, hostView, view));
				}
			}

			@Override
			public void onReceivedHttpAuthRequest(WebViewInterface view, final HttpAuthHandlerInterface handler,
												  final String host, final String realm) {
				// The inflater is fetched before the setting check; requireNonNull below fails
				// loudly if it is missing.
				final LayoutInflater factory = (LayoutInflater) hostView.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// With insecure HTTP auth disabled, every challenge is cancelled.
				if (!settings.getSecurity().getAllowInsecureHttpAuth()) {
					handler.cancel();
					return;
				}
				String[] userNameAndPassword = credentialStore.findCredentials(host, realm);
				// Stored credentials are used only when the handler permits reuse; otherwise a
				// prompt is shown unless locked down.
				if (userNameAndPassword != null && handler.useHttpAuthUsernamePassword()) {
					handler.proceed(userNameAndPassword[0], userNameAndPassword[1]);
				} else {
					if (lockedDown) {
						handler.cancel();
						return;
					}
					Objects.requireNonNull(factory);
					View view2 = factory.inflate(R.layout.dialog_simple_http_authentication, null);
					showDialog(new AlertDialog.Builder(hostView.getContext())
						.setTitle(String.format(hostView.getContext().getResources()
							.getString(R.string.simple_http_auth_dialog_title), realm, host))
						.setView(view2)
						.setPositiveButton(android.R.string.ok,
							(dialog, whichButton) -> applyAuthCredentials(view2, host, realm,
								handler, dialog, whichButton))
						.setCancelable(true)
						.setNegativeButton(android.R.string.cancel,
							(dialog, whichButton) -> dialog.cancel())
						.setOnCancelListener(dialog -> handler.cancel())
						.create(), false);
				}
			}

			@Override
			public void onReceivedSslError(WebViewInterface view, final SslErrorHandlerInterface handler, SslError error) {
				// Whitelisted URLs proceed without a dialog and without changing the security
				// level.
				String url = error.getUrl();
				if (certificateWhitelist != null && certificateWhitelist.match(url).isAllowed()) {
					handler.proceed();
					return;
				}

				// An error on the main page marks its host insecure and drops the level to -1; an
				// error for a subresource only leads to the prompt.
				if (url.equals(lastPageStartedUrl)) {
					try {
						URL url_ = new URL(url);
						unsecureHosts.add(url_.getHost());
					} catch (MalformedURLException e) {

					}
					setSecurityLevel(-1);
				}

				if (lockedDown) {
					handler.cancel();
					return;
				}

				Context ctx = hostView.getContext();
				String msg;
				String title;
				int primaryError = error.getPrimaryError();
				// -1 and not-yet-valid get the warning title; every other error gets the
				// untrusted-connection title.
				switch (primaryError) {
					case -1:
					case SslError.SSL_NOTYETVALID:
						title = ctx.getResources().getString(R.string.dialog_ssl_warning_title);
						break;

					default:
						title = ctx.getResources().getString(R.string.dialog_allow_untrusted_ssl_connection_title);
				}

				// -1 falls into the not-yet-valid branch, which uses hasError to choose between
				// the specific text and the generic warning.
				switch (primaryError) {
					case -1:
					case SslError.SSL_NOTYETVALID:
						if (error.hasError(SslError.SSL_NOTYETVALID)) {
							msg = ctx.getResources().getString(R.string.dialog_ssl_not_yet_valid);
						} else {
							msg = ctx.getResources().getString(R.string.dialog_ssl_warning_message);
						}
						break;

					case SslError.SSL_EXPIRED:
						msg = ctx.getResources().getString(R.string.dialog_ssl_expired);
						break;

					case SslError.SSL_IDMISMATCH:
						msg = ctx.getResources().getString(R.string.dialog_ssl_id_mismatch);
						break;
					case SslError.SSL_UNTRUSTED:
						msg = ctx.getResources().getString(R.string.dialog_ssl_untrusted_ca);
						break;
					default:
						msg = ctx.getResources().getString(R.string.dialog_ssl_invalid);
				}

				// True arms the 30-second auto-cancel, which fires the cancel listener and so
				// cancels the handler. Accepting also sets the shared restart flag.
				showDialog(new AlertDialog.Builder(ctx)
					.setTitle(title)
					.setMessage(String.format("%s\n\n%s", msg, error.getCertificate().toString()))
					.setCancelable(true)
					.setPositiveButton(ctx.getResources().getString(R.string.dialog_ssl_warning_button_ok),
						(dialog, which) -> {
							KioskWebView.restartRequired = true;
							handler.proceed();
							dialog.dismiss();
						})
					.setNegativeButton(ctx.getResources().getString(R.string.dialog_ssl_warning_button_back),
						(dialog, which) -> dialog.cancel())
					.setOnCancelListener(dialog -> handler.cancel())
					.create(), true);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebViewInterface webView, String wurl) {
				// With resource filtering on, a request the URL filter refuses gets the bundled
				// blocked page as HTML; the content filter is not consulted here. If that asset
				// cannot be opened, null is returned and the request is left to the web view.
				if (getFilterExternalResources() && !isUrlFilterAllowedLocal(wurl)) {
					try {
						InputStream input = hostView.getContext().getResources().getAssets()
							.open("errorpages/blocked.html");
						return new WebResourceResponse("text/html", "utf-8", input);

					} catch (IOException e) {
						log.warn("LanraRia", 0, "Error page (blocked.html) not found.");
					}
					return null;
				}

				Uri uri = Uri.parse(wurl);
				String pageUrl = getLastPageStartedUrl();
				// Local file and asset interception applies only while the current page may script
				// the host, or before any page has started.
				if (pageUrl == null || isScriptingAllowed(pageUrl)) {
					WebResourceResponse webResourceResponse = resolveRequest(uri);
					if (webResourceResponse != null) {
						return webResourceResponse;
					}
				}
				return super.shouldInterceptRequest(webView, wurl);
			}

		});
	}

	/**
	 * Each call adds a new entry, so duplicate registrations each receive the event.
	 */
	private void addListener(List<ObjectModelListener> list, int callbackHandle, int contextID) {
		synchronized (list) {
			list.add(new ObjectModelListener(callbackHandle, contextID));
		}
	}

	/**
	 * Returns the relative step count for goBackOrForward to the nearest history entry that passes
	 * the filters, checked without reporting, or 0 if none. Example: at index 4 with entry 3
	 * blocked and entry 2 allowed, backward returns -2. An empty history (current index -1) gives
	 * 0.
	 */
	private int findNavigableIndex(boolean backward) {
		WebBackForwardListInterface list = webView.cloneBackForwardList();
		int delta = backward ? -1 : 1;
		int idx = list.getCurrentIndex();

		if (idx == -1) {
			return 0;
		}

		idx += delta;

		// verify that the new index exists in the list
		if (idx <= list.getSize() - 1 && idx >= 0) {
			// now lets find the first navigable item
			int steps = delta;

			// The walk ends at the start of the list or when no item is returned for an index.
			while (idx >= 0) {
				WebHistoryItemInterface item = list.getItemAtIndex(idx);
				if (item == null) {
					break;
				}
				if (isUrlAccessAllowed(item.getUrl(), false)) {
					return steps;
				}
				idx += delta;
				steps += delta;
			}
		}
		return 0;
	}

	/**
	 * The level is recomputed only when host or protocol changes: https is secure unless the host
	 * is in unsecureHosts, and other protocols are normal. Unparseable URLs such as about:blank
	 * leave the previous level and last host unchanged.
	 */
	private void updateSecurityFromUrl(String url) {
		try {
			URL url_ = new URL(url);
			String host = url_.getHost();
			String protocol = url_.getProtocol();
			if (!lastHost.equals(host) || !lastProtocol.equals(protocol)) {
				if (protocol.equals("https")) {
					if (unsecureHosts.contains(host)) {
						setSecurityLevel(-1);
					} else {
						setSecurityLevel(1);
					}
				} else {
					setSecurityLevel(0);

				}
				lastHost = host;
				lastProtocol = protocol;
			}
		} catch (MalformedURLException e) {
		}
	}

	public static void clearRestartRequired() {
		KioskWebView.restartRequired = false;
	}

	/**
	 * No-op without a model; otherwise the model is removed from the app by its context ID, and
	 * both it and its URL are forgotten.
	 */
	private void releaseObjectModel() {
		if (objectModel != null) {
			app.removeObjectModel(objectModel.getContextID());
			objectModel = null;
			objectModelUrl = null;
		}
	}

	/**
	 * The factory builds a CustomViewContainer, which makes the cast hold. The new ID is also
	 * added to objectModelViews.
	 */
	private void showCustomView(View view, WebChromeClientInterface.CustomViewCallback callback) {
		customViewId = customViewFactory.create();
		objectModelViews.add(customViewId);
		((CustomViewContainer) viewManager.findView(customViewId)).showView(view, callback);
	}

	private void createObjectModelFor(String url) {
		objectModel = app.createObjectModel(webView);
		objectModelUrl = url;
	}

	/**
	 * Percent-encodes only '[', ']' and '|' as '%' plus lowercase hex. Example: /a[1] becomes
	 * /a%5b1%5d. The first pass returns the input unchanged when none of them occurs.
	 */
	private static String encodeSpecialChars(String original) {
		final char ENCODE_PERCENT = '%';
		final char ENCODE_LFT_BRKT = '[';
		final char ENCODE_RT_BRKT = ']';
		final char ENCODE_VERTICAL = '|';
		boolean foundSpecial = false;
		char[] array = original.toCharArray();
		for (char oneChar : array) {
			switch (oneChar) {
				case ENCODE_LFT_BRKT:
				case ENCODE_RT_BRKT:
				case ENCODE_VERTICAL: {
					foundSpecial = true;
					break;
				}
			}

			if (foundSpecial) {
				break;
			}
		}
		if (!foundSpecial) {
			return original;
		}
		StringBuilder encoded = new StringBuilder("");
		for (char oneChar : array) {
			switch (oneChar) {
				case ENCODE_LFT_BRKT:
				case ENCODE_RT_BRKT:
				case ENCODE_VERTICAL: {
					encoded.append(ENCODE_PERCENT);
					encoded.append(Integer.toHexString(oneChar));
					break;
				}
				default: {
					encoded.append(oneChar);
					break;
				}
			}
		}
		original = encoded.toString();
		return original;
	}

	/**
	 * The name comes from Content-Disposition (after its last slash), else from the decoded URL's
	 * last path segment without the query, else "downloadfile". A name without a dot gets an
	 * extension from the MIME type, falling back to .html, .txt or .bin. If the name has a dot and
	 * its extension maps to a different type, the MIME type's extension is used. Example:
	 * notes.txt served as application/pdf becomes notes.pdf.
	 */
	private static String deriveDownloadFileName(final String url, final String contentDisposition, final String mimeType) {
		String filename = null;

		if (contentDisposition != null) {
			filename = extractFileNameFromHeader(contentDisposition);

			if (filename != null) {
				int p = filename.lastIndexOf('/');

				if ((p + 1) > 0) {
					filename = filename.substring(p + 1);
				}
			}
		}

		if (filename == null) {
			String decodedUrl = Uri.decode(url);

			if (decodedUrl != null) {
				int q = decodedUrl.indexOf('?');

				// q > 0 leaves a '?' at position 0 in place.
				if (q > 0) {
					decodedUrl = decodedUrl.substring(0, q);
				}

				// A URL ending in '/' gives no name, so the default applies.
				if (!decodedUrl.endsWith("/")) {
					int p = decodedUrl.lastIndexOf('/') + 1;

					if (p > 0) {
						filename = decodedUrl.substring(p);
					}
				}
			}
		}

		if (filename == null) {
			filename = "downloadfile";
		}

		// The base is cut at the first dot, while the type check uses the text after the last dot,
		// so a.tar.gz keeps ".tar.gz" unless the MIME type overrides it.
		int dotindex = filename.indexOf('.');
		String extension = null;

		if (dotindex < 0) {
			if (mimeType != null) {
				extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

				if (extension != null) {
					extension = "." + extension;
				}
			}

			if (extension == null) {
				if (mimeType != null && mimeType.toLowerCase(Locale.ROOT).startsWith("text/")) {
					if (mimeType.equalsIgnoreCase("text/html")) {
						extension = ".html";
					} else {
						extension = ".txt";
					}
				} else {
					extension = ".bin";
				}
			}
		} else {
			if (mimeType != null) {
				int lastDotindex = filename.lastIndexOf('.');
				String typeFromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(lastDotindex + 1));

				if (typeFromExt != null && !typeFromExt.equalsIgnoreCase(mimeType)) {
					extension = MimeTypeMap.getSingleton()
						.getExtensionFromMimeType(mimeType);

					if (extension != null) {
						extension = "." + extension;
					}
				}
			}

			if (extension == null) {
				extension = filename.substring(dotindex);
			}

			filename = filename.substring(0, dotindex);
		}

		return filename + extension;
	}

	/**
	 * Listeners whose context has no object model are skipped but stay registered; the list is
	 * iterated without its lock.
	 */
	private void notifyListeners(List<ObjectModelListener> listeners, Object... arguments) {
		for (ObjectModelListener listener : listeners) {
			ObjectModel objectModel = app.getObjectModel(listener.getContextID());
			if (objectModel != null) {
				objectModel.sendCallback(listener.getCallbackHandle(), null, arguments);
			}
		}
	}

	public static boolean isRestartRequired() {
		return KioskWebView.restartRequired;
	}

	private boolean isUrlFilterAllowedLocal(String url) {
		return urlFilter.match(url).isAllowed();
	}

	/**
	 * Content filter blocks found here are always recorded.
	 */
	private boolean checkUrlAccess(String url) {
		return isUrlAccessAllowed(url, true);
	}

	/**
	 * Down and up are reported separately; the return value consumes the touch while locked down.
	 */
	private boolean onTouchEvent(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			notifyListeners(touchDownListeners);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			notifyListeners(touchUpListeners);
		}
		// don't propagate touch events to webview if we're locked down
		return lockedDown;
	}

	/**
	 * The MIME type is replaced by the one mapped from the final name's extension when it is
	 * known. Listeners then receive URL, agent, disposition, type, length and file name.
	 */
	private void onDownloadStart(final String url, final String userAgent, final String contentDisposition, String mimetype, long contentLength) {
		String filename = deriveDownloadFileName(url, contentDisposition, mimetype);
		int dotindex = filename.lastIndexOf('.');

		// Requires a dot that is not the last character, so a name like "file." keeps the server's
		// type.
		if (dotindex >= 0 && (dotindex + 1 < filename.length())) {
			String ext = filename.substring(dotindex + 1);
			String mimetypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

			if (mimetypeFromExtension != null) {
				mimetype = mimetypeFromExtension;
			}
		}

		for (ObjectModelListener listener : downloadStartListeners) {
			ObjectModel objectModel = app.getObjectModel(listener.getContextID());
			if (objectModel != null) {
				objectModel.sendCallback(listener.getCallbackHandle(), null, url, userAgent, contentDisposition, mimetype, contentLength, filename);
			}
		}

	}

	private void onDialogDismissed(AlertDialog dialog, DialogInterface dialogInterface) {
		synchronized (openDialogs) {
			openDialogs.remove(dialog);
		}
	}

	private void notifyPageBlockedUrl(String url) {
		notifyListeners(pageBlockedListeners, url);
	}

	/**
	 * Returns group 2 of the first pattern that matches, or null.
	 */
	private static String extractFileNameFromHeader(final String contentDisposition) {
		try {
			final Matcher matcher = attachmentFilenamePattern.matcher(contentDisposition);
			if (matcher.find()) {
				return matcher.group(2);
			} else {
				final Matcher inlineMatcher = inlineFilenamePattern.matcher(contentDisposition);
				if (inlineMatcher.find()) {
					return inlineMatcher.group(2);
				}
			}
		} catch (IllegalStateException ignored) {
		}

		return null;
	}

	/**
	 * Parses with WebAddress, re-encodes brackets and pipes in the path only, and converts the
	 * result to a Uri.
	 */
	public static Uri parseWebAddress(String url) {
		final WebAddress w = new WebAddress(url);
		w.setPath(encodeSpecialChars(w.getPath()));
		return Uri.parse(w.toString());
	}

	private void removeCustomView() {
		if (customViewId != null) {
			viewManager.remove(customViewId);
			objectModelViews.remove(customViewId);
			customViewId = null;
		}
	}

	/**
	 * findObjectModelListener throws IllegalArgumentException when nothing matches, so
	 * unregistering an unknown pair raises instead of passing silently; one matching entry is
	 * removed.
	 */
	private void removeListener(List<ObjectModelListener> list, int callbackHandle, int contextID) {
		synchronized (list) {
			list.remove(findObjectModelListener(list, callbackHandle, contextID));
		}
	}

	/**
	 * Asks each live object model to drop the result listener for the registered handle; the
	 * registrations themselves stay in the list.
	 */
	private void removeCallbacks(List<ObjectModelListener> listeners) {
		for (ObjectModelListener listener : listeners) {
			ObjectModel objectModel = app.getObjectModel(listener.getContextID());
			if (objectModel != null) {
				objectModel.removeCallbackResultListener(listener.getCallbackHandle());
			}
		}
	}

	/**
	 * The dialog is tracked until dismissed. With the timeout, a scheduler task cancels it after
	 * 30 seconds if it is still showing, which fires its cancel listener.
	 */
	private void showDialog(AlertDialog dialog, boolean cancelAfterTimeout) {
		synchronized (openDialogs) {
			openDialogs.add(dialog);
			dialog.setOnDismissListener(di -> onDialogDismissed(dialog, di));
			dialog.show();
		}
		if (cancelAfterTimeout) {
			scheduler.schedule(() -> {
				if (dialog.isShowing()) {
					dialog.cancel();
				}
			}, 30, TimeUnit.SECONDS);
		}
	}

	// -1: insecure, 0: normal, 1: secure
	private void setSecurityLevel(int level) {
		// Only changes notify listeners; values other than -1, 0 and 1 are stored without
		// notification.
		if (securityLevel != level) {
			switch (level) {
				case -1:
					notifyListeners(pageSecurityChangedListeners, "unsecure");
					break;
				case 1:
					notifyListeners(pageSecurityChangedListeners, "secure");
					break;
				case 0:
					notifyListeners(pageSecurityChangedListeners, "normal");
					break;
			}
		}
		securityLevel = level;
	}

	@Override
	public void applyContentFilterSettings() {
		ContentFilter contentFilter = settings.getWebFilter().getContentFilter();
		if (contentFilter.getEnabled()) {
			List<String> contentFilterMechanisms = new ArrayList<>(2);

			if (contentFilter.getUseDomains()) {
				contentFilterMechanisms.add("domains");
			}
			if (contentFilter.getUseKeywords()) {
				contentFilterMechanisms.add("keywords");
			}

			setContentFilterMechanisms(contentFilterMechanisms.toArray(new String[contentFilterMechanisms.size()]));
			setContentFilterCategories(new HashSet<>(contentFilter.getCategories()));
		}
	}

	@Override
	public boolean canGoBack() {
		// A negative offset means an allowed entry exists behind the current one.
		return findNavigableIndex(true) < 0;
	}

	@Override
	public boolean canGoForward() {
		return findNavigableIndex(false) > 0;
	}

	@Override
	public void deletePrivateData(boolean clearCache, boolean clearHistory, boolean clearformData) {
		// The broadcast goes only to this app's package, and its deadline is measured on the
		// uptime clock.
		if (clearCache || clearHistory || clearformData) {
			Context ctx = hostView.getContext();

			Intent i = new Intent("com.lanraria.android.watchdog.WAIT");
			i.setPackage(ctx.getPackageName());
			// ask the watchdog to wait one minute
			i.putExtra("waitUntil", SystemClock.uptimeMillis() + 60_000);
			ctx.sendBroadcast(i);
		}
		if (clearHistory) {
			try {
				webView.clearHistory();
			} catch (NullPointerException e) {
				android.util.Log.w("LanraRia", "could not clear history: " + e.getMessage());
			}
		}
		if (clearCache) {
			webView.clearCache(true);
		}
		if (clearformData) {
			// Filter and match state are cleared only when a content filter exists; form data and
			// SSL choices are cleared in any case.
			if (contentFilter != null) {
				webView.clearMatches();
				urlFilter.clear();
				scriptFilter.clear();
				contentFilter.reset();
			}
			webView.clearFormData();
			webView.clearSslPreferences();
		}
	}

	@Override
	public ObjectModelListener findObjectModelListener(List<ObjectModelListener> list, int callbackHandle, int contextID) {
		for (ObjectModelListener listener : list) {
			if (listener.callbackHandle == callbackHandle && listener.contextID == contextID) {
				return listener;
			}
		}

		throw new IllegalArgumentException("findObjectModelListener: could not find listener.");
	}

	@Override
	public List<FilterRule> getCertificateWhitelist() {
		return this.certificateWhitelist.getRules();
	}

	@Override
	public Set<String> getContentFilterCategories() {
		// Returns the live classifier's categories if there is one, else the last set given.
		if (contentFilter != null) {
			return contentFilter.getCategories();
		} else {
			return contentFilterCategories;
		}
	}

	@Override
	public String[] getContentFilterMechanisms() {
		Set<String> mechanisms = new HashSet<>();
		if (contentFilter != null) {
			if (contentFilter.usesDomains()) {
				mechanisms.add("domains");
			}
			if (contentFilter.usesKeywords()) {
				mechanisms.add("keywords");
			}
		}
		return mechanisms.toArray(new String[mechanisms.size()]);
	}

	@Override
	public boolean getFilterExternalResources() {
		return filterExternalResources;
	}

	@Override
	public String getLastPageStartedUrl() {
		return lastPageStartedUrl;
	}

	@Override
	public int getMinSkLoglevel() {
		return minSkLoglevel;
	}

	@Override
	public ObjectModel getObjectModel() {
		return objectModel;
	}

	@Override
	public int getPopupHandlingMode() {
		// Mode 0 means multiple windows are supported; setPopupHandlingMode maps 0 to on and any
		// other value to off.
		return webView.getSupportMultipleWindows() ? 0 : 1;
	}

	@Override
	public List<FilterRule> getScriptFilter() {
		return this.scriptFilter.getRules();
	}

	@Override
	public String getStartPage() {
		return startPage;
	}

	@Override
	public List<FilterRule> getUrlFilter() {
		return this.urlFilter.getRules();
	}

	@Override
	public void goBack() {
		webView.goBackOrForward(findNavigableIndex(true));
	}

	@Override
	public void goForward() {
		webView.goBackOrForward(findNavigableIndex(false));
	}

	@Override
	public String guessUrl(String url) {
		// Valid URLs pass unchanged. Otherwise URLUtil.guessUrl rewrites the input, and urlGuessed
		// is set only when the text changed, which enables the single retry in onReceivedError.
		if (URLUtil.isValidUrl(url)) {
			urlGuessed = false;
			return url;
		}
		String guessedUrl = URLUtil.guessUrl(url);

		urlGuessed = !guessedUrl.equals(url);

		return guessedUrl;
	}

	@Override
	public boolean hasError() {
		return pageHasError;
	}

	@Override
	public void invokeMessageListeners(String title, int type) {
		notifyListeners(messageListeners, title, type);
	}

	@Override
	public boolean isPageLoaded() {
		return pageLoaded;
	}

	@Override
	public boolean isScriptingAllowed(String url) {
		return scriptFilter.match(url).isAllowed();
	}

	/**
	 * The URL filter runs first, and the content filter can only veto what it allows; a null
	 * content result counts as allowed. Blocks are recorded only when report is true.
	 */
	@Override
	public boolean isUrlAccessAllowed(String url, boolean report) {
		// about:blank should always be ok
		if (url != null && url.equals("about:blank")) {
			return true;
		}

		boolean result = isUrlFilterAllowedLocal(url);
		// disallow if the url is not allowed by the url filter
		if (result && contentFilter != null) {
			// if it is allowed by the url filter, also consider the content filter
			UrlCheckResult contentResult = contentFilter.checkUrl(url);
			if (contentResult != null && !contentResult.isAllowed()) {
				if (report) {
					contentFilter.recordBlock(url, contentResult);
				}
				return false;
			}
		}
		return result;
	}

	@Override
	public void lockdown() {
		lockedDown = true;

		webView.setSupportZoom(false);
		webView.setUseWideViewPort(false);
	}

	@Override
	public void navigate(String url, boolean report) {
		// Logging happens only for allowed URLs with reporting on; setUrl checks again and reports
		// blocks itself.
		if (report && checkUrlAccess(url)) {
			log.info("LanraRia", 1004, String.format("Navigation: %s", url));
		}
		setUrl(url);
	}

	@Override
	public void ping(PingCallback callback) {
		// A destroyed view answers at once. Otherwise the ID is registered and the page is asked
		// to call pingCallback, which answers once page script runs; if the load throws, the
		// callback is answered now and removed.
		if (webView.isDestroyed()) {
			callback.pong();
		} else {
			int pingId = pingCounter.incrementAndGet();

			pingCallbacks.put(pingId, callback);

			try {
				webView.loadUrl(String.format("javascript:_lanraRia.pingCallback(%s);", pingId));
			} catch (Throwable e) {
				// the ping could not be sent, so answer it directly
				callback.pong();
				pingCallbacks.remove(pingId);
			}
		}
	}

	@Override
	public int print(String jobName) {
		// Printing needs a print service and a host view that is an actual WebView; otherwise
		// UnsupportedOperationException is thrown.
		if (printService == null) {
			throw new UnsupportedOperationException();
		}
		if (!(hostView instanceof WebView)) {
			throw new UnsupportedOperationException();
		}
		return printService.printWebView((WebView) hostView, jobName);
	}

	@Override
	public void registerConfirmListener(int callbackHandle, int contextID) {
		addListener(confirmListeners, callbackHandle, contextID);
	}

	@Override
	public void registerDownloadStartListener(int callbackHandle, int contextID) {
		addListener(downloadStartListeners, callbackHandle, contextID);
	}

	@Override
	public void registerErrorListener(int callbackHandle, int contextID) {
		addListener(errorListeners, callbackHandle, contextID);
	}

	@Override
	public void registerHideCustomViewListener(int callbackHandle, int contextID) {
		addListener(hideCustomViewListeners, callbackHandle, contextID);
	}

	@Override
	public void registerMessageListener(int callbackHandle, int contextID) {
		addListener(messageListeners, callbackHandle, contextID);
	}

	@Override
	public void registerPageBlockedListener(int callbackHandle, int contextID) {
		// Unlike the other registrations, this one adds without taking the list lock.
		pageBlockedListeners.add(new ObjectModelListener(callbackHandle, contextID));
	}

	@Override
	public void registerPageFinishedListener(int callbackHandle, int contextID) {
		addListener(pageFinishedListeners, callbackHandle, contextID);
	}

	@Override
	public void registerPageProgressListener(int callbackHandle, int contextID) {
		addListener(pageProgressListeners, callbackHandle, contextID);
	}

	@Override
	public void registerPageSecurityChangedListener(int callbackHandle, int contextID) {
		addListener(pageSecurityChangedListeners, callbackHandle, contextID);
	}

	@Override
	public void registerPageStartedListener(int callbackHandle, int contextID) {
		addListener(pageStartedListeners, callbackHandle, contextID);
	}

	@Override
	public void registerPopupViewCreatedListener(int callbackHandle, int contextID) {
		addListener(popupViewCreatedListeners, callbackHandle, contextID);
	}

	@Override
	public void registerShowCustomViewListener(int callbackHandle, int contextID) {
		addListener(showCustomViewListeners, callbackHandle, contextID);
	}

	@Override
	public void registerTouchDownListener(int callbackHandle, int contextID) {
		addListener(touchDownListeners, callbackHandle, contextID);
	}

	@Override
	public void registerTouchUpListener(int callbackHandle, int contextID) {
		addListener(touchUpListeners, callbackHandle, contextID);
	}

	@Override
	public void releaseLockdown() {
		lockedDown = false;

		webView.setSupportZoom(true);
		webView.setUseWideViewPort(true);
	}

	@Override
	public void remove() {
		// Tear-down order: blank page, unsubscribe, release the model, drop confirm callbacks,
		// remove the bridge, detach the host view, destroy the web view, then close the
		// classifier. After this, ping answers at once because the view is destroyed.
		webView.loadUrl("about:blank");

		eventBus.unregister(eventHandlers);

		releaseObjectModel();
		removeCallbacks(confirmListeners);
		webView.removeJavascriptInterface("_lanraRia");

		// remove WebView from parent
		ViewParent parent = hostView.getParent();
		if (parent != null && parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(hostView);
		}

		// destroy WebView
		webView.destroy();

		if (contentFilter != null) {
			contentFilter.close();
		}

	}

	@Override
	public void setCertificateWhitelist(List<FilterRule> rules) {
		// Replaces the whole whitelist; unmatched URLs follow the ignore-certificate-errors
		// setting.
		this.certificateWhitelist = new UrlFilter(rules, settings.getSystem().getBrowser()
			.getIgnoreCertificateErrors());
	}

	@Override
	public void setContentFilterCategories(Set<String> categories) {
		// The categories are kept even without a classifier, so the next one created uses them.
		contentFilterCategories = categories;

		if (contentFilter != null) {
			contentFilter.setCategories(categories);
		}
	}

	@Override
	public void setContentFilterMechanisms(String[] mechanisms) {
		// The current classifier is always closed before a new one is built from the stored
		// categories. With neither "domains" nor "keywords" present, the classifier and the
		// "sitecoach" interface are removed, and the interface is added only for keyword
		// filtering.
		List<String> mechanismsList = Arrays.asList(mechanisms);

		boolean filterDomains = mechanismsList.contains("domains");
		boolean filterKeywords = mechanismsList.contains("keywords");

		if (contentFilter != null) {
			contentFilter.close();
		}
		if (!filterDomains && !filterKeywords) {
			contentFilter = null;
			webView.removeJavascriptInterface("sitecoach");
			return;
		}

		contentFilter = new Classification(hostView.getContext(), filterDomains, filterKeywords,
			contentFilterCategories, log);

		if (filterKeywords) {
			webView.addJavascriptInterface(new SiteCoachBridge(), "sitecoach");
		}
	}

	@Override
	public void setFilterExternalResources(boolean value) {
		filterExternalResources = value;
	}

	@Override
	public void setMinSkLoglevel(int level) {
		minSkLoglevel = level;
	}

	@Override
	public void setPopupHandlingMode(int popupHandlingMode) {
		webView.setSupportMultipleWindows(popupHandlingMode == 0);
	}

	@Override
	public void setScriptFilter(List<FilterRule> rules) {
		// Replaced rules keep the deny-by-default rule.
		this.scriptFilter = new UrlFilter(rules, false);
	}

	@Override
	public void setStartPage(String startPage) {
		this.startPage = startPage;
	}

	@Override
	public void setUrl(String url) {
		// A blocked URL is logged and reported to listeners, and nothing is loaded.
		if (checkUrlAccess(url)) {
			webView.loadUrl(url);
		} else {
			log.warn("LanraRia", 0, String.format("According to the surf area rules the navigation to %s was canceled.", url));
			notifyPageBlockedUrl(url);
		}
	}

	@Override
	public void setUrlFilter(List<FilterRule> rules) {
		// Replaces the rules but keeps the default behavior from settings.
		this.urlFilter = new UrlFilter(rules,
			settings.getWebFilter().getUrlFilter().getDefaultBehavior() == DefaultBehavior.GRANT);
	}

	@Override
	public void unregisterConfirmListener(int callbackHandle, int contextID) {
		removeListener(confirmListeners, callbackHandle, contextID);
	}

	@Override
	public void unregisterDownloadStartListener(int callbackHandle, int contextID) {
		removeListener(downloadStartListeners, callbackHandle, contextID);
	}

	@Override
	public void unregisterErrorListener(int callbackHandle, int contextID) {
		removeListener(errorListeners, callbackHandle, contextID);
	}

	@Override
	public void unregisterHideCustomViewListener(int callbackHandle, int contextID) {
		removeListener(hideCustomViewListeners, callbackHandle, contextID);
	}

	@Override
	public void unregisterMessageListener(int callbackHandle, int contextID) {
		removeListener(messageListeners, callbackHandle, contextID);
	}

	@Override
	public void unregisterPageBlockedListener(int callbackHandle, int contextID) {
		// Not under the list lock, and it throws when no entry matches.
		pageBlockedListeners.remove(findObjectModelListener(pageBlockedListeners, callbackHandle, contextID));
	}

	@Override
	public void unregisterPageFinishedListener(int callbackHandle, int contextID) {
		removeListener(pageFinishedListeners, callbackHandle, contextID);
	}

	@Override
	public void unregisterPageProgressListener(int callbackHandle, int contextID) {
		removeListener(pageProgressListeners, callbackHandle, contextID);
	}

	@Override
	public void unregisterPageSecurityChangedListener(int callbackHandle, int contextID) {
		removeListener(pageSecurityChangedListeners, callbackHandle, contextID);
	}

	@Override
	public void unregisterPageStartedListener(int callbackHandle, int contextID) {
		removeListener(pageStartedListeners, callbackHandle, contextID);
	}

	@Override
	public void unregisterPopupViewCreatedListener(int callbackHandle, int contextID) {
		removeListener(popupViewCreatedListeners, callbackHandle, contextID);
	}

	@Override
	public void unregisterShowCustomViewListener(int callbackHandle, int contextID) {
		removeListener(showCustomViewListeners, callbackHandle, contextID);
	}

	@Override
	public void unregisterTouchDownListener(int callbackHandle, int contextID) {
		removeListener(touchDownListeners, callbackHandle, contextID);
	}

	@Override
	public void unregisterTouchUpListener(int callbackHandle, int contextID) {
		removeListener(touchUpListeners, callbackHandle, contextID);
	}

	public void applyGlobalConfiguration(Settings settings) {
	}

	/**
	 * Used by showCustomView; each created view is a fresh container on the host view's context.
	 */
	class CustomViewContainerFactory extends ViewFactory {
		CustomViewContainerFactory(ViewManager viewManager) {
			super(viewManager);
		}


		@Override
		protected View createView(int viewId) {
			return new CustomViewContainer(hostView.getContext());
		}
	}

}
