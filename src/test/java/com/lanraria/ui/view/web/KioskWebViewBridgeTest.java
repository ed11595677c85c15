package com.lanraria.ui.view.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

import com.google.inject.Injector;
import com.lanraria.AndroidHost;
import com.lanraria.R;
import com.lanraria.apps.App;
import com.lanraria.apps.AppConfig;
import com.lanraria.apps.AppFactory;
import com.lanraria.apps.AppManifest;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.data.Settings;
import com.lanraria.core.ActivityHolder;
import com.lanraria.objectmodel.Page;
import com.lanraria.objectmodel.core.LanraRiaInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

/**
 * Calls the _lanraRia bridge of an app's KioskWebView the way the page script does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.ShadowAssetFolders.class)
public class KioskWebViewBridgeTest {

	private static final String SETTINGS = "{webFilter: {contentFilter: {enabled: false},"
			+ " urlFilter: {defaultBehavior: 'Deny', grantedUrls: [], deniedUrls: [], resourceTypesToFilter: {subFrame: true}}},"
			+ " security: {allowInsecureHttpAuth: true, objectModelAccess: {urlsWithPermissions: []}},"
			+ " system: {browser: {allowZoomGesture: true, userAgent: {modificationType: 'Default'}, permissions: {}}},"
			+ " debug: {}, accessibility: {accessibilityMenu: {}}}";

	static class StartPage extends AppManifest {
		StartPage() {
			guid = "5E1A4F0A-0000-4000-8000-000000000001";
			name = "start page";
			baseUri = Uri.parse("file:///android_asset/apps/test/");
			startupUrl = "index.html";
		}
	}

	private static final Object ANY = new Object();

	private AndroidWebViewImpl webView;
	private LanraRiaInterface bridge;

	@Before
	public void appShowsStartPage() {
		Injector injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
		injector.getInstance(ActivityHolder.class).setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		Settings settings = Configurations.createGson().fromJson(SETTINGS, Settings.class);
		App app = injector.getInstance(AppFactory.class).create(new StartPage(), new AppConfig("", "app", false, null), settings, null);
		ViewGroup container = app.getView().findViewById(R.id.app_main_view_container);
		webView = (AndroidWebViewImpl) container.getChildAt(0);
		bridge = (LanraRiaInterface) shadowOf(webView).getJavascriptInterface("_lanraRia");
	}

	private static String request(String method, Object... params) throws Exception {
		return new JSONObject().put("id", 1).put("method", method).put("params", new JSONArray(params)).toString();
	}

	private JSONObject call(int token, String method, Object... params) throws Exception {
		return new JSONObject(bridge.invokeHostRpc(token, request(method, params)));
	}

	private static String read(InputStream stream) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		stream.transferTo(out);
		return out.toString("UTF-8");
	}

	@Test
	public void pageCreatesObjectModelAndCallsAModule() throws Exception {
		int token = bridge.createObjectModel();

		assertEquals("1.8 build 109", call(token, "version.versionString").getString("result"));
		assertEquals("[104,105]", call(token, "text.utf8Encoding.getBytes", "hi").getJSONArray("result").toString());
	}

	@Test
	public void unknownMethodWrongTokenAndForeignPageAreRefused() throws Exception {
		int token = bridge.createObjectModel();

		assertEquals("ex: class java.lang.IllegalArgumentException", call(token, "version.noSuchMethod").getString("error"));
		assertThrows(InterruptedException.class, () -> bridge.invokeHostRpc(token + 1, request("version.versionString")));
		webView.loadUrl("https://elsewhere.example/");
		assertThrows(Exception.class, () -> bridge.createObjectModel());
	}

	@Test
	public void uiThreadMethodWaitsForTheMainLooper() throws Exception {
		int token = bridge.createObjectModel();
		FutureTask<String> call = new FutureTask<>(() -> bridge.invokeHostRpc(token, request("ui.views.video.canSeekBackward", 1)));
		new Thread(call).start();

		Thread.sleep(200);
		assertFalse(call.isDone());
		Page.waitUntil(call::isDone);
		assertFalse(new JSONObject(call.get()).getBoolean("result"));
	}

	@Test
	public void asyncModuleAnswersThroughThePageCallback() throws Exception {
		int token = bridge.createObjectModel();
		call(token, "timers.setTimeout", 7, 1);

		String expected = "javascript:_lanraRia.objectModelCallback.apply(_lanraRia, %5B7%5D);";
		Page.waitUntil(() -> expected.equals(shadowOf(webView).getLastLoadedUrl()));
		assertEquals(expected, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void globalRpcAnswerGoesToTheHandlerTheBundleDefines() throws Exception {
		int token = bridge.createObjectModel();
		call(token, "invoke.globalRpc", call(token, "invoke.globalRpcId").getString("result"), request("version.versionString"));

		Page.waitUntil(() -> shadowOf(webView).getLastLoadedUrl().contains("LanraRia.onGlobalRPCResponseEvent(1, "));
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("\\\"result\\\":\\\"1.8 build 109\\\""));
		assertTrue(bridge.getUnifiedObjectModelCode().contains("window.LanraRia = { onGlobalRPCResponseEvent: "));
	}

	@Test
	public void blockedUrlIsRefusedAndGetsTheBlockedPage() throws Exception {
		android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(webView, "https://blocked.example/"));
		WebResourceResponse response = client.shouldInterceptRequest(webView, "https://blocked.example/frame.html");
		assertEquals("text/html", response.getMimeType());
		assertTrue(read(response.getData()).contains("Access denied"));
	}

	@Test
	public void eachModuleAnswersACall() throws Exception {
		int token = bridge.createObjectModel();
		Object[][] calls = {
			{ "lanraRia.hasPerfomedEscGesture", false },
			{ "activityTracker.isIdle", ANY },
			{ "license.licenseStatus", "Unlicensed" },
			{ "log.info", ANY, "LanraRia", 1, "from the page" },
			{ "maintenance.isActive", false },
			{ "printing.printJobs", ANY },
			{ "timers.clearTimeout", JSONObject.NULL, 99 },
			{ "uniqueId.next", ANY },
			{ "version.majorVersion", 1 },
			{ "event.eventHub.trigger", JSONObject.NULL, "page.ready", new JSONArray() },
			{ "invoke.callbacks", JSONObject.NULL, 0, new JSONArray(), new JSONArray() },
			{ "viewer.canOpen", true, "/sdcard/manual.pdf", "" },
			{ "ui.view.isViewReady", true, 1 },
			{ "ui.systemDialog.hideBlock", JSONObject.NULL },
			{ "ui.views.web.create", ANY, "child", 0 },
			{ "ui.views.browser.create", ANY, "" },
			{ "ui.views.textInput.create", ANY },
			{ "ui.views.video.create", ANY },
		};
		for (Object[] c : calls) {
			JSONObject reply = call(token, (String) c[0], Arrays.copyOfRange(c, 2, c.length));
			assertTrue(c[0] + " " + reply, reply.isNull("error") && reply.has("result"));
			if (c[1] != ANY) {
				assertEquals((String) c[0], c[1], reply.get("result"));
			}
		}
	}

	@Test
	public void httpAuthAndSslErrorDialogsShowTheirTexts() throws Exception {
		android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();

		client.onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {}, "intranet.example", "Staff");
		AlertDialog auth = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Sign in to Staff on intranet.example", shadowOf(auth).getTitle().toString());

		SslCertificate certificate = new SslCertificate("CN=intranet.example", "CN=Own CA", new Date(), new Date());
		client.onReceivedSslError(webView, new SslErrorHandler() {}, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://intranet.example/"));
		AlertDialog ssl = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Untrusted connection", shadowOf(ssl).getTitle().toString());
		assertTrue(shadowOf(ssl).getMessage().toString().startsWith("The certificate of this site is not from a trusted authority."));
		// the user goes back from both, before the app's 30 s timeout would close them
		auth.cancel();
		ssl.cancel();
	}
}
