/*
 * Exposes web-view operations to an RPC layer and routes each call to a child web view looked up
 * by its integer id. New views come from the nested ChildWebViewFactory. It builds
 * AndroidChildWebViewImpl instances that reuse this object's shared services, and the returned id
 * is added to the creator object model's views. Nearly every per-view method follows one pattern:
 * find the view in viewManager, cast it to the expected interface, return a fixed fallback if
 * nothing is found, and otherwise forward to the view or its controller. Static helpers convert
 * filter rules and category sets to and from org.json arrays. Other methods build JavaScript
 * strings and run them in a child view or in the creator's context.
 */
package com.lanraria.objectmodel.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.configuration.data.Settings;
import com.lanraria.core.ActivityHolder;
import com.lanraria.core.CoreServices;
import com.lanraria.core.ContextProvider2;
import com.lanraria.core.WebViewVersionChecker;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.ViewFactory;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.AndroidWebViewImpl;
import com.lanraria.ui.view.web.ChildWebViewInterface;
import com.lanraria.ui.view.web.WebViewInterface;
import com.lanraria.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import com.google.common.eventbus.EventBus;
import filterrules.FilterRule;
import app.print.PrintService;
import app.print.PrintServiceSupplier;
import systemapps.SystemAppManager;
import validation.ArgumentChecks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All per-view methods cast the result of viewManager.findView directly. An id that belongs to a
 * view of another type therefore raises ClassCastException instead of taking the null fallback, so
 * callers must pass ids returned by create.
 */
@RPCInterface("ui.views.web")
public class Web {

    private final Log srLogger;
    final EventBus eventBus;
    final SystemAppManager systemAppManager;
    final ViewManager viewManager;
    /**
     * Taken from creatorObjectModel once in the constructor. create adds each new child id here,
     * and the same object is handed to every AndroidChildWebViewImpl through its super
     * constructor.
     */
    final ObjectModelViews views;
    final App app;
    final CoreServices authStore;
    final UIThread uiThread;
    /**
     * Read once from contextProvider at construction. ChildWebViewFactory.createView asks
     * contextProvider again each time instead of using this value.
     */
    final Context context;
    final ActivityHolder activityProvider;
    final ContextProvider2 contextProvider;
    final PrintService printManager;
    final WebViewVersionChecker cromeVersionHelper;
    final ObjectModel creatorObjectModel;
    final ScheduledExecutorService executorService;

    /**
     * Built once in the constructor with private browsing and custom view both off. These act as
     * the factory's resting defaults, which its synchronized create temporarily overrides per
     * call.
     */
    ChildWebViewFactory childWebViewFactory;

    /**
     * Only srLogger is checked explicitly. creatorObjectModel, contextProvider and printProvider
     * are dereferenced right away, so a null among them fails here with NullPointerException
     * instead of later during a call.
     */
    @Inject
    public Web(EventBus eventBus, Log srLogger, SystemAppManager systemAppManager, ContextProvider2 contextProvider, ActivityHolder activityProvider, App app,
               CoreServices authStore, ViewManager viewManager, ObjectModel creatorObjectModel, UIThread uiThread, PrintServiceSupplier printProvider,
               WebViewVersionChecker cromeVersionHelper, ScheduledExecutorService executorService, Settings settings) {

        ArgumentChecks.checkNotNull(srLogger, "srLogger");

        this.srLogger = srLogger;
        this.eventBus = eventBus;
        this.systemAppManager = systemAppManager;
        this.viewManager = viewManager;
        this.creatorObjectModel = creatorObjectModel;
        this.views = creatorObjectModel.getViews();
        this.app = app;
        this.authStore = authStore;
        this.context = contextProvider.getContext();
        this.uiThread = uiThread;
        this.activityProvider = activityProvider;
        this.contextProvider = contextProvider;
        this.printManager = printProvider.getPrintService();
        this.cromeVersionHelper = cromeVersionHelper;
        this.executorService = executorService;

        // The two false arguments are the factory's default privateBrowsing and enableCustomView.
        // The settings and executorService passed here reach every child view the factory builds.
        this.childWebViewFactory = new ChildWebViewFactory(eventBus, srLogger, systemAppManager, viewManager, contextProvider, false, settings, false, executorService);
    }

    /**
     * Shortest overload. For example, create("a", 5) calls create("a", false, true, "", 5), which
     * calls the full overload with enableCustomView false. The factory therefore receives (false,
     * "", false).
     */
    @RPCMethod("create")
    @MethodRunOnUIThread
    public int create(String id, int parentViewId) {
        return create(id, false, true, "", parentViewId);
    }

    /**
     * Delegates with enableCustomView set to false. The other arguments pass through unchanged.
     */
    @RPCMethod("create")
    @MethodRunOnUIThread
    public int create(String id, boolean privateBrowsing, boolean disableExtendedWebEngineSupport, String engine, int creatorViewId) {
        return create(id, privateBrowsing, disableExtendedWebEngineSupport, engine, creatorViewId, false);
    }

    @RPCMethod("create")
    @MethodRunOnUIThread
    public int create(String id, boolean privateBrowsing, boolean disableExtendedWebEngineSupport, String engine, int creatorViewId, boolean enableCustomView) {

        // Returns the factory's new view id, or 0 when anything throws. A 0 result therefore means
        // creation failed, and in that case views is not updated.
        try {
            int childViewId = childWebViewFactory.create(privateBrowsing, engine, enableCustomView);

            // The id is added only after the factory returns. If creation throws, views never
            // gains an entry.
            views.add(childViewId);

            return childViewId;

        } catch (Exception e) {
            // The exception class name is used as the log tag so the failure cause is visible in
            // logcat. The exception is swallowed, and the caller only sees the 0 result below.
            android.util.Log.e(e.getClass().getName(), e.getMessage(), e);
        }

        return 0;
    }

    /**
     * Maps each element, in order, to a FilterRule built from its JSON object. An empty array
     * yields an empty list. An element that is not an object makes getJSONObject throw
     * JSONException, which propagates out of the setters below. The list is wrapped with
     * Collections.synchronizedList and presized to the array length.
     */
    public static List<FilterRule> convertUrlFilter(JSONArray urlFilterArray) throws JSONException {
        List<FilterRule> filterRules = Collections.synchronizedList(new ArrayList<FilterRule>(urlFilterArray.length()));

        for (int idx = 0; idx < urlFilterArray.length(); idx++) {
            JSONObject ruleObject = urlFilterArray.getJSONObject(idx);
            filterRules.add(new FilterRule(ruleObject));
        }

        return filterRules;
    }

    /**
     * Inverse of the overload above. It keeps list order and emits each rule's toJson() output, so
     * an empty list gives an empty array. Any JSONException from toJson propagates to the RPC
     * getter.
     */
    public static JSONArray convertUrlFilter(List<FilterRule> urlFilterList) throws JSONException {
        JSONArray urlFilterArray = new JSONArray();

        for (FilterRule rule : urlFilterList) {
            urlFilterArray.put(rule.toJson());
        }

        return urlFilterArray;
    }

    /**
     * Element order in the resulting array follows the set's iteration order. For a HashSet that
     * order is unspecified, so callers should not rely on the order of categories.
     */
    private JSONArray convertContentFilterCategories(Set<String> categories) {
        JSONArray categoryArray = new JSONArray();

        for (String category : categories) {
            categoryArray.put(category);
        }

        return categoryArray;
    }

    /**
     * Reads every element with getString into a HashSet, so duplicates collapse. For example,
     * ["news","games","news"] becomes a set of two entries. Any JSONException from getString
     * propagates to setContentFilterCategories.
     */
    private Set<String> convertContentFilterCategories(JSONArray categoryArray) throws JSONException {
        Set<String> categories = new HashSet<>(categoryArray.length());

        for (int idx = 0; idx < categoryArray.length(); idx++) {
            categories.add(categoryArray.getString(idx));
        }

        return categories;
    }

    /**
     * Produces child web views for this Web. Per-creation options live in mutable fields because
     * createView(int) takes only an id. The public create(boolean, String, boolean) stages those
     * fields around the inherited id-returning create().
     */
    class ChildWebViewFactory extends ViewFactory {

        private final Log srLogger;
        private final EventBus eventBus;
        private final ContextProvider2 contextProvider;
        private boolean privateBrowsing;
        private boolean enableCustomView;
        private final SystemAppManager systemAppManager;
        private final ScheduledExecutorService executorService;
        private String engine;
        private final Settings settings;

        public ChildWebViewFactory(EventBus eventBus, Log srLogger, SystemAppManager systemAppManager, ViewManager viewManager,
                                   ContextProvider2 contextProvider, boolean privateBrowsing, Settings settings, boolean enableCustomView, ScheduledExecutorService executorService) {
            super(viewManager);

            ArgumentChecks.checkNotNull(srLogger, "srLogger");

            this.srLogger = srLogger;
            this.eventBus = eventBus;
            this.contextProvider = contextProvider;
            this.privateBrowsing = privateBrowsing;
            this.systemAppManager = systemAppManager;
            this.enableCustomView = enableCustomView;
            this.executorService = executorService;
            this.settings = settings;
        }

        /**
         * Synchronized so that two concurrent creations cannot see each other's staged engine or
         * flag values. The previous values are put back afterwards, so each call leaves the
         * factory defaults from the constructor in place for the next caller.
         */
        public synchronized int create(boolean privateBrowsing, String engine, boolean enableCustomView) {

            // createView() reads these fields, so they are swapped in for this one creation only
            String oldEngine = this.engine;
            boolean oldPrivateBrowsing = this.privateBrowsing;
            boolean oldEnableCustomView = this.enableCustomView;

            this.engine = engine;
            this.privateBrowsing = privateBrowsing;
            this.enableCustomView = enableCustomView;
            // Inherited from ViewFactory and returns the id used by Web.create. The staged fields
            // must already hold this call's values when it runs.
            int viewId = create();

            this.engine = oldEngine;
            this.privateBrowsing = oldPrivateBrowsing;
            this.enableCustomView = oldEnableCustomView;

            return viewId;
        }

        /**
         * Builds a new child view from the current field values. It fetches the Context from
         * contextProvider at this moment, so a context change after Web was constructed is picked
         * up here.
         */
        @Override
        protected View createView(int id) {
            return new AndroidChildWebViewImpl(eventBus, srLogger, systemAppManager, contextProvider.getContext(), privateBrowsing, settings, enableCustomView, executorService);
        }

    }

    /**
     * A non-static inner class, so its super call can use the enclosing Web's app, authStore,
     * viewManager, views, uiThread and printManager. Every child therefore shares those instances
     * with the Web that created it.
     */
    class AndroidChildWebViewImpl extends AndroidWebViewImpl implements ChildWebViewInterface {

        public AndroidChildWebViewImpl(EventBus eventBus, Log srLogger, SystemAppManager systemAppManager, Context context, boolean privateBrowsing, Settings settings,
                                       boolean enableCustomView, ScheduledExecutorService executorService) {
            super(eventBus, srLogger, systemAppManager, context, app, authStore, viewManager, views, uiThread, printManager, privateBrowsing, settings, enableCustomView, executorService);
        }

        @Override
        public void executeScript(final String script) {
            // Scripts are evaluated through the controller's object model, not directly on the
            // view. callInterfaceFunction relies on this when it sends generated JavaScript to a
            // child.
            getController().getObjectModel().executeScript(script);
        }

        @Override
        public ObjectModel getCreator() {
            // Reports the enclosing Web's creatorObjectModel. executeScriptInCreatorContext reads
            // this to choose where a script is evaluated.
            return creatorObjectModel;
        }
    }

    /**
     * Stores the start page on the view's controller. An unknown viewId makes this a silent no-op.
     */
    @RPCMethod("startPage")
    public void setStartPage(int viewId, String startPage) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().setStartPage(startPage);
    }

    /**
     * Returns "" when no view has this id. Otherwise it returns whatever the controller holds,
     * including any value set through setStartPage.
     */
    @RPCMethod("startPage")
    public String getStartPage(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return "";
        }

        return webView.getController().getStartPage();
    }

    /**
     * Silently ignores unknown ids, like the other navigation commands below.
     */
    @MethodRunOnUIThread
    @RPCMethod("back")
    public void back(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        // Delegates history navigation to the view itself. canGoBack can be used first to check
        // that a back step exists.
        webView.goBack();
    }

    @MethodRunOnUIThread
    @RPCMethod("forward")
    public void forward(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.goForward();
    }

    @MethodRunOnUIThread
    @RPCMethod("stop")
    public void stop(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        // Stops the current page load on the view. It does nothing for an unknown id.
        webView.stopLoading();
    }

    @MethodRunOnUIThread
    @RPCMethod("reload")
    public void reload(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        // Reloads the current page through the view itself, not through the controller.
        webView.reload();
    }

    /**
     * Unlike back, forward and reload, navigation goes through the controller, which also receives
     * the forceStart flag unchanged.
     */
    @MethodRunOnUIThread
    @RPCMethod("navigate")
    public void navigate(int viewId, String url, boolean forceStart) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().navigate(url, forceStart);
    }

    /**
     * With no matching view the input comes back unchanged. For example, guessUrl(99, "cats")
     * returns "cats" when id 99 is unknown. Otherwise the controller decides how to turn the text
     * into a URL.
     */
    @RPCMethod("guessUrl")
    public String guessUrl(int viewId, String search) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return search;
        }

        return webView.getController().guessUrl(search);
    }

    /**
     * An unknown id reports no error, so false is returned both for a missing view and for an
     * error-free page.
     */
    @RPCMethod("hasError")
    public boolean hasError(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return false;
        }

        return webView.getController().hasError();
    }

    /**
     * Returns true when no view has this id. A missing view therefore never blocks a URL here;
     * only an existing controller can refuse access.
     */
    @MethodRunOnUIThread
    @RPCMethod("isUrlAccessAllowed")
    public boolean isUrlAccessAllowed(int viewId, String url, boolean initiatedByUser) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return true;
        }

        return webView.getController().isUrlAccessAllowed(url, initiatedByUser);
    }

    /**
     * The incoming JSON array is converted into a list of FilterRule via convertUrlFilter before
     * it reaches the controller. A malformed element throws JSONException before anything is set.
     */
    @MethodRunOnUIThread
    @RPCMethod("certificateWhitelist")
    public void setCertificateWhitelist(int viewId, JSONArray urlFilterArray) throws JSONException {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().setCertificateWhitelist(convertUrlFilter(urlFilterArray));
    }

    /**
     * Returns null for an unknown id but an empty array for a view with no rules. Callers can use
     * this to tell the two cases apart.
     */
    @MethodRunOnUIThread
    @RPCMethod("certificateWhitelist")
    public JSONArray getCertificateWhitelist(int viewId) throws JSONException {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return null;
        }

        return convertUrlFilter(webView.getController().getCertificateWhitelist());
    }

    /**
     * Same conversion path as the certificate whitelist, applied to the controller's script
     * filter.
     */
    @MethodRunOnUIThread
    @RPCMethod("scriptFilter")
    public void setScriptFilter(int viewId, JSONArray urlFilterArray) throws JSONException {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().setScriptFilter(convertUrlFilter(urlFilterArray));
    }

    /**
     * Returns null for an unknown id, otherwise the controller's rules serialized back to a JSON
     * array.
     */
    @MethodRunOnUIThread
    @RPCMethod("scriptFilter")
    public JSONArray getScriptFilter(int viewId) throws JSONException {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return null;
        }

        return convertUrlFilter(webView.getController().getScriptFilter());
    }

    /**
     * Converts the rules with convertUrlFilter and hands them to the controller's URL filter. A
     * malformed entry aborts the call with JSONException.
     */
    @MethodRunOnUIThread
    @RPCMethod("urlFilter")
    public void setUrlFilter(int viewId, JSONArray urlFilterArray) throws JSONException {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().setUrlFilter(convertUrlFilter(urlFilterArray));
    }

    /**
     * Returns null when no view is found. The null fallback is shared with the other filter
     * getters.
     */
    @MethodRunOnUIThread
    @RPCMethod("urlFilter")
    public JSONArray getUrlFilter(int viewId) throws JSONException {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return null;
        }

        return convertUrlFilter(webView.getController().getUrlFilter());
    }

    @RPCMethod("interfaceDefinition")
    public JSONObject getInterfaceDefinition(int viewId) {
        return null;
    }

    /**
     * Passes the JSON parameters to the view, not to its controller, and ignores unknown ids.
     */
    @MethodRunOnUIThread
    @RPCMethod("applyParams")
    public void applyParams(int viewId, JSONObject parameters) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.applyParams(parameters);
    }

    @MethodRunOnUIThread
    @RPCMethod("getIsPrimary")
    public boolean getIsPrimary(int viewId) {
        return true;
    }

    @MethodRunOnUIThread
    @RPCMethod("userAgent")
    public int getUserAgent(int viewId) {
        return 0;
    }

    @MethodRunOnUIThread
    @RPCMethod("userAgent")
    public void setUserAgent(int viewId, int userAgent) {
    }

    @MethodRunOnUIThread
    @RPCMethod("getScreenNumber")
    public int getScreenNumber(int viewId) {
        return 1;
    }

    /**
     * The setter goes through the controller while getUrl reads from the view. A value read right
     * after setUrl comes from a different object than the one that was written.
     */
    @MethodRunOnUIThread
    @RPCMethod("url")
    public void setUrl(int viewId, String url) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().setUrl(url);
    }

    @MethodRunOnUIThread
    @RPCMethod("url")
    public String getUrl(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return "";
        }

        return webView.getUrl();
    }

    @MethodRunOnUIThread
    @RPCMethod("useWideViewPort")
    public void setUseWideViewPort(int viewId, boolean useWideViewPort) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.setUseWideViewPort(useWideViewPort);
    }

    @MethodRunOnUIThread
    @RPCMethod("useWideViewPort")
    public boolean getUseWideViewPort(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        return webView != null && webView.getUseWideViewPort();
    }

    @MethodRunOnUIThread
    @RPCMethod("builtInZoomControls")
    public void setBuiltInZoomControls(int viewId, boolean enableZoomControls) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.setBuiltInZoomControls(enableZoomControls);
    }

    @MethodRunOnUIThread
    @RPCMethod("builtInZoomControls")
    public boolean getBuiltInZoomControls(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        return webView != null && webView.getBuiltInZoomControls();
    }

    @MethodRunOnUIThread
    @RPCMethod("userAgentString")
    public void setUserAgentString(int viewId, String userAgentString) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.setUserAgentString(userAgentString);
    }

    @MethodRunOnUIThread
    @RPCMethod("userAgentString")
    public String getUserAgentString(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return "";
        }

        return webView.getUserAgentString();
    }

    @MethodRunOnUIThread
    @RPCMethod("setDesktopUserAgentString")
    public void setDesktopUserAgentString(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.setUserAgentString(String.format("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/%s.0.0.0 Safari/537.36", cromeVersionHelper
                .getWebViewVersion()));
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a named color, and throws
     * IllegalArgumentException for anything else. That exception propagates to the caller after
     * the view has been found.
     */
    @MethodRunOnUIThread
    @RPCMethod("backgroundColor")
    public void setBackgroundColor(int viewId, String color) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.setBackgroundColor(Color.parseColor(color));
    }

    @MethodRunOnUIThread
    @RPCMethod("zoom")
    public void setZoom(int viewId, double factor) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.setDefaultZoom(factor);
    }

    @MethodRunOnUIThread
    @RPCMethod("zoom")
    public double getZoom(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return 1;
        }

        return webView.getDefaultZoom();
    }

    @MethodRunOnUIThread
    @RPCMethod("canGoBack")
    public boolean canGoBack(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        return webView != null && webView.canGoBack();
    }

    @MethodRunOnUIThread
    @RPCMethod("canGoForward")
    public boolean canGoForward(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        return webView != null && webView.canGoForward();
    }

    @MethodRunOnUIThread
    @RPCMethod("filterContent")
    public boolean getFilterContent(int viewId) {
        return true;
    }

    @MethodRunOnUIThread
    @RPCMethod("filterContent")
    public void setFilterContent(int viewId, boolean filterContent) {
    }

    @MethodRunOnUIThread
    @RPCMethod("contentFilterMechanisms")
    public void setContentFilterMechanisms(int viewId, String[] mechanisms) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().setContentFilterMechanisms(mechanisms);
    }

    @MethodRunOnUIThread
    @RPCMethod("contentFilterMechanisms")
    public String[] getContentFilterMechanisms(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return null;
        }

        return webView.getController().getContentFilterMechanisms();
    }

    @MethodRunOnUIThread
    @RPCMethod("contentFilterCategories")
    public void setContentFilterCategories(int viewId, JSONArray categories) throws JSONException {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().setContentFilterCategories(convertContentFilterCategories(categories));
    }

    @MethodRunOnUIThread
    @RPCMethod("contentFilterCategories")
    public JSONArray getContentFilterCategories(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return null;
        }

        return convertContentFilterCategories(webView.getController().getContentFilterCategories());
    }

    @MethodRunOnUIThread
    @RPCMethod("applyContentFilterSettings")
    public void applyContentFilterSettings(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().applyContentFilterSettings();
    }

    @MethodRunOnUIThread
    @RPCMethod("popupHandlingMode")
    public void setPopupHandlingMode(int viewId, int popupHandlingMode) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().setPopupHandlingMode(popupHandlingMode);
    }

    @MethodRunOnUIThread
    @RPCMethod("popupHandlingMode")
    public int getPopupHandlingMode(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return 0;
        }

        return webView.getController().getPopupHandlingMode();
    }

    @MethodRunOnUIThread
    @RPCMethod("minSkLoglevel")
    public void setMinSkLoglevel(int viewId, int webLogLevel) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().setMinSkLoglevel(webLogLevel);
    }

    @MethodRunOnUIThread
    @RPCMethod("minSkLoglevel")
    public int getMinSkLoglevel(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return 0x32;
        }

        return webView.getController().getMinSkLoglevel();
    }

    @MethodRunOnUIThread
    @RPCMethod("filterExternalResources")
    public void setFilterExternalResources(int viewId, boolean filterExternalResources) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().setFilterExternalResources(filterExternalResources);
    }

    @MethodRunOnUIThread
    @RPCMethod("filterExternalResources")
    public boolean getFilterExternalResources(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        return webView != null && webView.getController().getFilterExternalResources();
    }

    @MethodRunOnUIThread
    @RPCMethod("deletePrivateData")
    public void deletePrivateData(int viewId, boolean clearHistory, boolean clearFormData, boolean deleteCache) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().deletePrivateData(clearHistory, clearFormData, deleteCache);
    }

    @MethodRunOnUIThread
    @RPCMethod("print")
    public int print(int viewId, String jobName) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return -1;
        }

        return webView.getController().print(jobName);
    }

    /**
     * Passes the message and target view id to the controller's invokeMessageListeners. The view
     * looked up here is the sender side.
     */
    @MethodRunOnUIThread
    public void sendMessage(int viewId, String message, int targetView) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().invokeMessageListeners(message, targetView);
    }

    /**
     * Each register/unregister pair below sends the controller the listener id together with
     * creatorObjectModel.getContextID(). Registrations made through this Web are therefore tied to
     * its creator's context, and the matching unregister passes the same two values.
     */
    @MethodRunOnUIThread
    public void registerMessageListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().registerMessageListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Mirrors registerMessageListener with the same listener id and creator context id.
     */
    @MethodRunOnUIThread
    public void unregisterMessageListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().unregisterMessageListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Same pattern for confirm listeners, keyed by listener id and creator context id.
     */
    @MethodRunOnUIThread
    public void registerConfirmListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().registerConfirmListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Removal counterpart of registerConfirmListener. It does nothing for an unknown view.
     */
    @MethodRunOnUIThread
    public void unregisterConfirmListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().unregisterConfirmListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Registers an error listener under the creator's context id.
     */
    @MethodRunOnUIThread
    public void registerErrorListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().registerErrorListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Removal counterpart of registerErrorListener.
     */
    @MethodRunOnUIThread
    public void unregisterErrorListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().unregisterErrorListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Registers a page-security-changed listener under the creator's context id.
     */
    @MethodRunOnUIThread
    public void registerPageSecurityChangedListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().registerPageSecurityChangedListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Removal counterpart of registerPageSecurityChangedListener.
     */
    @MethodRunOnUIThread
    public void unregisterPageSecurityChangedListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().unregisterPageSecurityChangedListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Registers a page-finished listener under the creator's context id.
     */
    @MethodRunOnUIThread
    public void registerPageFinishedListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().registerPageFinishedListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Removal counterpart of registerPageFinishedListener.
     */
    @MethodRunOnUIThread
    public void unregisterPageFinishedListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().unregisterPageFinishedListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Registers a page-blocked listener under the creator's context id.
     */
    @MethodRunOnUIThread
    public void registerPageBlockedListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().registerPageBlockedListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Removal counterpart of registerPageBlockedListener.
     */
    @MethodRunOnUIThread
    public void unregisterPageBlockedListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().unregisterPageBlockedListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Registers a page-progress listener under the creator's context id.
     */
    @MethodRunOnUIThread
    public void registerPageProgressListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().registerPageProgressListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Removal counterpart of registerPageProgressListener.
     */
    @MethodRunOnUIThread
    public void unregisterPageProgressListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().unregisterPageProgressListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Registers a page-started listener under the creator's context id.
     */
    @MethodRunOnUIThread
    public void registerPageStartedListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().registerPageStartedListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Removal counterpart of registerPageStartedListener.
     */
    @MethodRunOnUIThread
    public void unregisterPageStartedListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().unregisterPageStartedListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Registers a touch-up listener under the creator's context id.
     */
    @MethodRunOnUIThread
    public void registerTouchUpListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().registerTouchUpListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Removal counterpart of registerTouchUpListener.
     */
    @MethodRunOnUIThread
    public void unregisterTouchUpListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().unregisterTouchUpListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Registers a touch-down listener under the creator's context id.
     */
    @MethodRunOnUIThread
    public void registerTouchDownListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().registerTouchDownListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Removal counterpart of registerTouchDownListener.
     */
    @MethodRunOnUIThread
    public void unregisterTouchDownListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().unregisterTouchDownListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Registers a download-start listener under the creator's context id.
     */
    @MethodRunOnUIThread
    public void registerDownloadStartListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().registerDownloadStartListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Removal counterpart of registerDownloadStartListener.
     */
    @MethodRunOnUIThread
    public void unregisterDownloadStartListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().unregisterDownloadStartListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Registers a show-custom-view listener under the creator's context id.
     */
    @MethodRunOnUIThread
    public void registerShowCustomViewListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().registerShowCustomViewListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Removal counterpart of registerShowCustomViewListener.
     */
    @MethodRunOnUIThread
    public void unregisterShowCustomViewListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().unregisterShowCustomViewListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Registers a hide-custom-view listener under the creator's context id.
     */
    @MethodRunOnUIThread
    public void registerHideCustomViewListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().registerHideCustomViewListener(listenerId, creatorObjectModel.getContextID());
    }

    /**
     * Removal counterpart of registerHideCustomViewListener.
     */
    @MethodRunOnUIThread
    public void unregisterHideCustomViewListener(int listenerId, int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().unregisterHideCustomViewListener(listenerId, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    @RPCMethod("registerInterface")
    public void registerInterface(Object interfaceDefinition) {
        // The typeof guard makes the script a no-op in a page without _lanraRia. The creator's own
        // view id comes first, and the definition is inserted through its toString text. For
        // example, id 7 and a JSONObject {"a":1} produce
        // _lanraRia.onInterfaceRegistered.apply(_lanraRia,[7,{"a":1}]).
        String script = "if (typeof(_lanraRia) != 'undefined') {" + "_lanraRia.onInterfaceRegistered.apply(_lanraRia,["
                + viewManager.findId(creatorObjectModel.getWebView().getView()) + "," + interfaceDefinition + "]);}";

        // Runs through executeScriptInCreatorContext, so it follows that method's view lookup and
        // its exception handling.
        executeScriptInCreatorContext(script);
    }

    @MethodRunOnUIThread
    @RPCMethod("callInterfaceFunction")
    public void callInterfaceFunction(int viewId, String functionName, Object arguments) {
        // The cast here is to ChildWebViewInterface because executeScript is needed below. A null
        // lookup returns before any script is built.
        ChildWebViewInterface childWebView = (ChildWebViewInterface) viewManager.findView(viewId);
        if (childWebView == null) {
            return;
        }

        StringBuilder scriptBuilder = new StringBuilder();

        scriptBuilder.append("if (typeof(_lanraRia) !== 'undefined') {\n");
        // The arguments object's toString text is spliced in as a JavaScript literal. A JSONArray
        // or JSONObject becomes an array or object literal that the loop below can walk.
        scriptBuilder.append("var argArray = ").append(arguments).append(";\n");
        scriptBuilder.append("for (var argName in argArray) {\n");
        // The immediately invoked function gives each iteration its own var arg. Without it, var
        // would be function-scoped, and every generated callback would see the last argument's
        // callback id.
        scriptBuilder.append("  (function () {\n");
        scriptBuilder.append("    if (argArray.hasOwnProperty(argName)) {\n");
        scriptBuilder.append("      var arg = argArray[argName];\n");
        // Each argument marked with __provisio_callback_id is replaced by a function. When called,
        // that function prepends the creator's context id and the callback id to its own
        // arguments. For example, with context 3 and callback 12, calling it with ("x") invokes
        // _lanraRia.invokeCallback(3, 12, "x").
        scriptBuilder.append("      if (arg.__provisio_callback_id !== undefined) {\n");
        scriptBuilder.append("        argArray[argName] = function () { \n");
        scriptBuilder.append("        \tvar args = Array.prototype.slice.call(arguments, 0);\n");
        scriptBuilder.append("      \t  args = [").append(creatorObjectModel.getContextID()).append(", arg.__provisio_callback_id].concat(args);\n");
        scriptBuilder.append("          _lanraRia.invokeCallback.apply(_lanraRia, args);\n");
        scriptBuilder.append("        }\n");
        scriptBuilder.append("      }\n");
        scriptBuilder.append("    }\n");
        scriptBuilder.append("  }());\n");
        scriptBuilder.append("}\n");
        scriptBuilder.append(functionName).append(".apply(_lanraRia.interface,");

        // A JSONArray is spread as the function's argument list, so [1,2] calls the function with
        // 1 and 2. Any other type is wrapped and passed as one argument, so {"k":1} calls it with
        // a single object.
        if (arguments.getClass() == JSONArray.class) {
            scriptBuilder.append("argArray");
        } else {
            scriptBuilder.append("[argArray]");
        }

        // Closes the apply call and then the typeof block opened at the start. The function call
        // therefore also runs only when _lanraRia exists.
        scriptBuilder.append(");").append("}");

        try {
            childWebView.executeScript(scriptBuilder.toString());
        } catch (Exception e) {
            // Failures during execution are logged as warnings and swallowed, so the RPC caller
            // gets no error.
            android.util.Log.w("WebView", "Exception while calling interface function: " + e.getMessage());
        }
    }

    /**
     * Executes a JavaScript snippet in the creator's object model.
     *
     * @param script JavaScript snippet to be evaluated
     */
    @MethodRunOnUIThread
    @RPCMethod("executeScriptInCreatorContext")
    public void executeScriptInCreatorContext(final String script) {
        // Resolves the creator's view id and then looks that view up again. The lookup and the
        // cast sit outside the try, so their exceptions reach the caller.
        int creatorViewId = viewManager.findId(creatorObjectModel.getWebView().getView());
        ChildWebViewInterface creatorWebView = (ChildWebViewInterface) viewManager.findView(creatorViewId);

        try {
            // The script runs in the object model returned by the creator view's getCreator(), not
            // directly in creatorObjectModel. Any exception thrown inside the try, including one
            // from a null view, is logged and swallowed.
            creatorWebView.getCreator().executeScript(script);
        } catch (Exception e) {
            android.util.Log.w("WebView", "Exception while registering interface: " + e.getMessage());
        }
    }

    /**
     * Clears the view's own history. It does nothing for an unknown id.
     */
    @MethodRunOnUIThread
    public void clearHistory(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.clearHistory();
    }

    /**
     * Calls lockdown on the controller. enableInteraction calls the matching releaseLockdown.
     */
    @MethodRunOnUIThread
    @RPCMethod("disableInteraction")
    public void disableInteraction(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().lockdown();
    }

    /**
     * Counterpart to disableInteraction. It releases the controller's lockdown.
     */
    @MethodRunOnUIThread
    @RPCMethod("enableInteraction")
    public void enableInteraction(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return;
        }

        webView.getController().releaseLockdown();
    }

    @MethodRunOnUIThread
    @RPCMethod("engine")
    public String getEngine(int viewId) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(viewId);
        if (webView == null) {
            return "default";
        }

        return webView.getEngine();
    }

    @MethodRunOnUIThread
    @RPCMethod("crosswalkChromeVersion")
    public int crosswalkChromeVersion() {
        return -1;
    }

    @MethodRunOnUIThread
    @RPCMethod("systemChromeVersion")
    public int systemChromeVersion() {
        // Gives the same version number that setDesktopUserAgentString writes into the desktop
        // user agent.
        return cromeVersionHelper.getWebViewVersion();
    }


}
