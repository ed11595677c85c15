/*
 * Ties one web page to the host. It builds a child Guice injector per page, registers each feature
 * module with that injector's RPC dispatcher, and exposes InternalObjectModel so page script can
 * call invokeHostRpc. Traffic from host to page goes as javascript: URLs loaded into the web view:
 * either events, including replies to global RPC, or callbacks through sendCallback, whose answers
 * return by handle through dispatchCallbackResult. Each such load first checks that the controller
 * allows scripting on the current URL. dispose tears the model down once: destroy listener, views
 * and resources, Disposable modules, then the global RPC handler.
 */
package com.lanraria.objectmodel.core;

import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import lifecycle.Disposable;

import com.google.inject.Injector;
import com.lanraria.events.JavaScriptEventObject;
import com.lanraria.json.Serializer;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.objectmodel.network.Ajax;
import com.lanraria.objectmodel.fenbeVio.Registration;
import com.lanraria.objectmodel.fenbeVio.Vnc;
import com.lanraria.objectmodel.system.Language;
import com.lanraria.objectmodel.system.android.Window;
import com.lanraria.objectmodel.text.Utf8Encoding;
import com.lanraria.objectmodel.ui.views.Browser;
import com.lanraria.rpc.GlobalRPCHandler;
import com.lanraria.rpc.GlobalRPCResponseEvent;
import com.lanraria.rpc.RPC;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.WebViewInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONTokener;

public class ObjectModel {

	private final static String TAG = "ObjectModel";

	/**
	 * Listeners waiting for the page's answer to a sendCallback, keyed by callback handle; an
	 * entry leaves on its first answer through dispatchCallbackResult, or through
	 * removeCallbackResultListener.
	 */
	private final Map<Integer, ResponseListener<?>> callbacksByHandle = new HashMap<Integer, ResponseListener<?>>();

	/**
	 * Set once by dispose and never cleared; it makes dispose run only once and stops
	 * fireJavaScriptEvent from delivering further events.
	 */
	private boolean disposing = false;

	/**
	 * Modules from registerModule that implement Disposable, disposed by dispose in the order they
	 * were registered.
	 */
	private final List<Disposable> disposableModules = new LinkedList<Disposable>();

	private final UIThread uiThread;
	private final ViewManager viewManager;
	private final Injector injector;
	private final RPC rpc;
	private final GlobalRPCHandler globalRPCHandler;
	private final ResourceManager resourceManager;
	private final ObjectModelViews views;

	private final WebViewInterface webView;

	/**
	 * Unique per model; Invoke.invokeCallbacks compares it with a given context id to pick which
	 * models get callbacks.
	 */
	private final int contextID;
	private final InternalObjectModel internalObjectModel;

	public ObjectModel(UIThread uiThread, ViewManager viewManager, Injector injector,
					   UniqueId uniqueId, WebViewInterface webViewInterface) {
		this.uiThread = uiThread;
		this.viewManager = viewManager;
		// The child injector binds RPC, GlobalRPCHandler and ResourceManager as singletons of this
		// model, so these four lookups and every module registered below share one set of them. It
		// must exist before any registerModule call.
		this.injector = injector.createChildInjector(new ObjectModelModule(this));
		rpc = this.injector.getInstance(RPC.class);
		globalRPCHandler = this.injector.getInstance(GlobalRPCHandler.class);
		resourceManager = this.injector.getInstance(ResourceManager.class);
		views = this.injector.getInstance(ObjectModelViews.class);

		webView = webViewInterface;
		contextID = uniqueId.next();

		// Each module is built by the child injector, so it can receive this ObjectModel or its
		// shared RPC and ResourceManager in its constructor, and is then added to rpc as a
		// callable instance.
		registerModule(com.lanraria.objectmodel.LanraRia.class);
		registerModule(com.lanraria.objectmodel.Viewer.class);
		registerModule(com.lanraria.objectmodel.system.android.Broadcast.class);
		registerModule(Window.class);
		registerModule(com.lanraria.objectmodel.apps.Apps.class);
		registerModule(com.lanraria.objectmodel.apps.current.Current.class);
		registerModule(com.lanraria.objectmodel.apps.current.Status.class);
		registerModule(com.lanraria.objectmodel.system.Battery.class);
		registerModule(com.lanraria.objectmodel.system.Power.class);
		registerModule(com.lanraria.objectmodel.system.Progress.class);
		registerModule(com.lanraria.objectmodel.system.Keyboard.class);
		registerModule(com.lanraria.objectmodel.system.Network.class);
		registerModule(com.lanraria.objectmodel.Printing.class);
		registerModule(Invoke.class);
		registerModule(Utf8Encoding.class);
		registerModule(com.lanraria.objectmodel.ActivityTracker.class);
		registerModule(com.lanraria.objectmodel.Log.class);
		registerModule(UniqueId.class);
		registerModule(com.lanraria.objectmodel.Maintenance.class);
		registerModule(com.lanraria.objectmodel.io.FileSystem.class);
		registerModule(com.lanraria.objectmodel.io.Zip.class);

		registerModule(Ajax.class);
		registerModule(com.lanraria.objectmodel.system.Apps.class);
		registerModule(com.lanraria.objectmodel.system.Audio.class);
		registerModule(com.lanraria.objectmodel.system.Environment.class);
		registerModule(com.lanraria.objectmodel.ui.View.class);
		registerModule(com.lanraria.objectmodel.ui.SystemDialog.class);
		registerModule(com.lanraria.objectmodel.ui.views.Video.class);
		registerModule(com.lanraria.objectmodel.ui.views.TextInput.class);
		registerModule(com.lanraria.objectmodel.ui.views.Web.class);

		registerModule(com.lanraria.objectmodel.system.System.class);
		registerModule(Registration.class);
		registerModule(com.lanraria.objectmodel.fenbeVio.Blackboard.class);
		registerModule(com.lanraria.objectmodel.fenbeVio.Events.class);
		registerModule(com.lanraria.objectmodel.fenbeVio.ScriptJob.class);
		registerModule(Vnc.class);
		registerModule(com.lanraria.objectmodel.License.class);
		registerModule(com.lanraria.objectmodel.network.FileDownload.class);
		registerModule(com.lanraria.objectmodel.fenbeVio.FileSync.class);
		registerModule(com.lanraria.objectmodel.system.Process.class);
		registerModule(com.lanraria.objectmodel.services.Node.class);
		registerModule(com.lanraria.objectmodel.Version.class);
		registerModule(com.lanraria.objectmodel.SiteCaster.class);
		registerModule(Browser.class);
		registerModule(com.lanraria.objectmodel.devices.Devices.class);
		registerModule(com.lanraria.objectmodel.devices.SerialPort.class);
		registerModule(com.lanraria.objectmodel.devices.Gecco.class);

		registerModule(com.lanraria.objectmodel.Timers.class);
		registerModule(com.lanraria.objectmodel.event.EventHub.class);
		registerModule(Language.class);
		registerModule(com.lanraria.objectmodel.system.Accessibility.class);

		internalObjectModel = new InternalObjectModel();

		// Replies to globalRpc requests sent through Invoke arrive here and reach the page as
		// GlobalRPCResponseEvent; once disposing is set they are dropped by fireJavaScriptEvent.
		globalRPCHandler.setOnResponseReceivedListener((callId, response)
				-> fireJavaScriptEvent(new GlobalRPCResponseEvent(ObjectModel.this, callId, response)));
	}

	/**
	 * Emits a call of objectModelCallback with _lanraRia as this and the encoded array spread as
	 * its arguments, the handle first.
	 */
	private void appendCallback(String encodedStringParams, StringBuilder code) {
		code.append("_lanraRia.objectModelCallback.apply(_lanraRia, ");
		code.append(encodedStringParams);
		code.append(");");
	}

	/**
	 * Result or error slot that waitForResponse reads after waiting on this object's monitor.
	 */
	public class Response<T> {
		T result;
		Exception error;
	}

	public interface ResponseListener<T> {
		void onResult(T result);

		void onError(Exception e);
	}

	/**
	 * Builds the event URL, then loads it on the UI thread if the current page may run script;
	 * nothing happens once disposing is set. A JSONException from building the URL and a
	 * NullPointerException from scheduling or loading are logged, not thrown to the caller.
	 */
	private void fireJavaScriptEvent(JavaScriptEventObject eventObject) {
		try {
			if (!disposing) {
				final String eventURL = eventObject.getEventUrl("LanraRia");
				try {
					uiThread.run(() -> {
						try {
							if (!webView.getController().isScriptingAllowed(webView.getUrl())) {
								return;
							}
							webView.loadUrl(eventURL);
						} catch (NullPointerException ex) {
							Log.e(TAG, "Delivering event failed badly: " + eventURL);
						}
					});
				} catch (NullPointerException ex) {
					Log.e(TAG, "Delivering event failed badly: " + eventURL);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, String.format("Script event failed: %s", e.getMessage()), e);
		}
	}

	/**
	 * Serializes each param to its own JSON string; a null array gives an empty list rather than
	 * an error.
	 */
	private List<String> getJSONParams(Object[] params) throws JSONException,
			IllegalAccessException {
		List<String> encodedParams = new ArrayList<String>();
		if (params != null) {
			for (Object arg : params) {
				encodedParams.add(Serializer.Serialize(arg));
			}
		}
		return encodedParams;
	}

	/**
	 * Waits up to waitTime milliseconds on the response's monitor (0 waits until notified), then
	 * returns the result, throws the stored error, or throws TimeoutException when neither was
	 * set. A present result wins even if error is also set.
	 */
	private static <T> T waitForResponse(Response<T> response, int waitTime) throws Exception {
		synchronized (response) {
			response.wait(waitTime);
		}

		if (response.result != null) {
			return response.result;
		}
		else if (response.error != null) {
			throw response.error;
		}
		else {
			throw new TimeoutException();
		}
	}

	/**
	 * Removes each owned view from the view manager, then destroys every registered resource.
	 */
	public void clearResources() {
		for (int id : views.getAll()) {
			viewManager.remove(id);
		}

		resourceManager.destroyAll();
	}

	public void dispose() {
		if (!disposing) {
			disposing = true;

			// The destroy listener runs before views and resources are removed, so it still sees
			// them.
			if (onDestroyListener != null) {
				onDestroyListener.run();
			}

			clearResources();

			for (Disposable disposable : disposableModules) {
				disposable.dispose();
			}

			globalRPCHandler.dispose();
		}
	}

	/**
	 * Runs raw script from the view's message queue; unlike sendCallback the code is not
	 * percent-encoded, and nothing runs if the page loaded by then may not script.
	 */
	public void executeScript(final String code) {
		webView.getView().post(() -> {
			if (!webView.getController().isScriptingAllowed(webView.getUrl())) {
				return;
			}
			webView.loadUrl(String.format("javascript:%s", code));
		});
	}

	public int getContextID() {
		return contextID;
	}

	public ObjectModelInterface getJavascriptInterface() {
		return internalObjectModel;
	}

	public WebViewInterface getWebView() {
		return webView;
	}

	/**
	 * The ids of the views this model's modules create; clearResources removes them.
	 */
	public ObjectModelViews getViews() {
		return views;
	}

	<T> T registerModule(Class<T> clazz) {
		T instance = injector.getInstance(clazz);

		if (instance instanceof Disposable) {
			disposableModules.add((Disposable)instance);
		}

		rpc.registerCallableInstance(instance);

		return instance;
	}

	/**
	 * Unregisters the handle in the page only when scripting is allowed, loading directly rather
	 * than through uiThread, and always drops the local listener, so a later answer for this
	 * handle is ignored by dispatchCallbackResult.
	 */
	public void removeCallbackResultListener(int callbackHandle) {
		if (webView.getController().isScriptingAllowed(webView.getUrl())) {
			webView.loadUrl(String.format("javascript:_lanraRia.unregisterCallback(%s);",
					callbackHandle));
		}

		callbacksByHandle.remove(callbackHandle);
	}

	/**
	 * Calls _lanraRia.objectModelCallback with the handle first and params after it. For example,
	 * handle 7 with ("a", 1) serializes as [7,"a",1]. With a listener, the call is wrapped so its
	 * return value or thrown exception comes back through _lanraRia.dispatchHostCallbackResult.
	 */
	public void sendCallback(int callbackHandle, ResponseListener<?> callback, Object... params) {
		// Stored before the script is built so the answer can be matched by handle; a second send
		// with the same handle replaces the earlier listener.
		if (callback != null) {
			callbacksByHandle.put(callbackHandle, callback);
		}

		List<Object> paramList = new ArrayList<>(params.length + 1);
		paramList.add(callbackHandle);
		paramList.addAll(Arrays.asList(params));

		String encodedStringParam;
		try {
			// Uri.encode percent-escapes the JSON so it can sit inside the javascript: URL.
			encodedStringParam = Uri.encode(Serializer.Serialize(paramList));
		} catch (JSONException | IllegalAccessException e) {
			Log.e("ObjecModel", "e");
			// On serialization failure the listener hears the error and nothing is sent to the
			// page.
			if (callback != null) {
				callback.onError(e);
			}
			return;
		}

		final StringBuilder code = new StringBuilder();
		code.append("javascript:");
		// With a listener the call is wrapped: on success resultString holds the JSON of the
		// return value and errorString stays empty; on a throw errorString holds the thrown
		// value's JSON, for example '{}' for a plain Error, and resultString stays undefined.
		if (callback != null) {
			code.append("(function () {");
			code.append("var errorString = '';");
			code.append("try {");
			code.append(" var retObj = ");
			appendCallback(encodedStringParam, code);
			code.append(";");
			code.append(" var resultString = JSON.stringify(retObj);");

			code.append("} catch (ex) {");
			code.append(" errorString = JSON.stringify(ex);");
			code.append("}");
			code.append("_lanraRia.dispatchHostCallbackResult(");
			code.append(callbackHandle);
			code.append(" , resultString, errorString)}());");
		}
		else {
			appendCallback(encodedStringParam, code);
		}

		final String codeString = code.toString();
		// Loading is deferred to the UI thread, so the scripting check applies to whatever page is
		// loaded when it runs; a NullPointerException there is logged.
		uiThread.run(() -> {
			try {
				if (!webView.getController().isScriptingAllowed(webView.getUrl())) {
					return;
				}
				webView.loadUrl(codeString);
			} catch (NullPointerException ex) {
				Log.e("LanraRia", "javascript callback failed: " + codeString + ", exception: " + ex.toString());
			}
		});

	}

	/**
	 * Takes what the page's callback gave back for a sendCallback with a listener: the result as
	 * JSON, or the JSON of the exception it threw. The listener is dropped after one answer.
	 */
	@SuppressWarnings("unchecked")
	public void dispatchCallbackResult(int callbackHandle, String result, String error) {
		// Removing first makes each handle answer at most once; an unknown or already removed
		// handle is ignored.
		ResponseListener<Object> listener = (ResponseListener<Object>) callbacksByHandle.remove(callbackHandle);
		if (listener == null) {
			return;
		}
		// Any non-empty error wins, and a null result also counts as failure, with the error
		// string as the message. For example result "42" with error "" reaches onResult as Integer
		// 42, while error "{}" goes to onError.
		if ((error != null && !error.isEmpty()) || result == null) {
			listener.onError(new Exception(error));
			return;
		}
		try {
			// nextValue parses the first JSON value, giving JSONObject for objects, JSONArray for
			// arrays and JSONObject.NULL for the text null; a ClassCastException comes from a
			// listener declared for a narrower type than the value it is handed.
			listener.onResult(new JSONTokener(result).nextValue());
		} catch (JSONException | ClassCastException e) {
			listener.onError(e);
		}
	}

	/**
	 * Single listener run by dispose; setting it again replaces the previous one.
	 */
	private Runnable onDestroyListener;

	public void setOnDestroyListener(Runnable onDestroyListener) {
		this.onDestroyListener = onDestroyListener;
	}

	/**
	 * Public mutable string holder whose Value starts as the empty string.
	 */
	public class StringWrapper {
		public String Value = "";
	}

	private class InternalObjectModel implements ObjectModelInterface {

		@Override
		@JavascriptInterface
		public int getContextID() {
			return contextID;
		}

		@Override
		@JavascriptInterface
		public String invokeHostRpc(String jsonRpcString) {
			try {
				WebViewInterface view = ObjectModel.this.webView;
				if (!view.getController().isScriptingAllowed(view.getUrl())) {
					return null;
				}
				return rpc.invoke(jsonRpcString);
			}
			catch (Exception ex) {
				Log.e("LanraRia", String.format("RPC failed: %s\n\n%s", jsonRpcString,
						ex.getMessage()), ex);
				return null;
			}
		}

	}
}
