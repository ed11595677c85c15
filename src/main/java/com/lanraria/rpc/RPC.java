/*
 * Maps JSON requests onto reflected Java methods. Registering a class or instance reflects its
 * public methods once per class into a shared static cache, then adds per-RPC entries keyed by
 * call name and argument count. invoke(String) parses a Request and looks up its entry. It
 * converts each JSON argument to the declared parameter type, calls the method (on the UI thread
 * when marked) and serializes a Response with the same id and either a result or an error.
 */
package com.lanraria.rpc;

import android.util.Log;
import android.util.Pair;

import com.google.inject.Inject;
import com.lanraria.json.Deserializer;
import com.lanraria.json.Serializer;
import com.lanraria.ui.UIThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class RPC {

	protected class CallableMethod {

		final MethodInfo methodInfo;
		public final Object instance;

		CallableMethod(MethodInfo methodInfo, Object instance) {
			this.methodInfo = methodInfo;
			this.instance = instance;
		}

		public Object invoke(final Object[] parameters) throws Exception {
			return methodInfo.invoke(parameters, instance);
		}
	}

	protected class MethodInfo {
		final String callName;
		public final Method method;
		final boolean invokeOnUiThread;
		final Class<?>[] parameterTypes;
		final boolean accessibleUnlicensed;

		MethodInfo(String callName, Method method, boolean invokeOnUiThread, boolean accessibleUnlicensed,
				Class<?>[] parameterTypes) {
			this.callName = callName;
			this.method = method;
			this.invokeOnUiThread = invokeOnUiThread;
			this.parameterTypes = parameterTypes;
			this.accessibleUnlicensed = accessibleUnlicensed;
		}

		public Object invoke(final Object[] parameters, final Object instance) throws Exception {
			// Marked methods are handed to the UI thread helper, whose return value becomes the
			// result.
			if (invokeOnUiThread)
				return uiThread.invokeMethod(() -> method.invoke(instance, parameters));
			else
				return method.invoke(instance, parameters);
		}
	}

	/**
	 * Reflection cache shared by every RPC instance and guarded by its own monitor; unregistering
	 * leaves its entries in place.
	 */
	private static final Map<Class<?>, List<MethodInfo>> classes = new HashMap<>();

	/**
	 * Key is (call name, parameter count), so overloads that differ only in parameter types share
	 * one key, and the first one registered keeps it.
	 */
	private final Map<Pair<String, Integer>, CallableMethod> registeredMethods = new HashMap<>();
	private final UIThread uiThread;

	@Inject
	RPC(UIThread uiThread) {
		this.uiThread = uiThread;
	}

	private List<MethodInfo> createMethods(Class<?> iface) {
		// For a class, getMethods also returns inherited public methods, such as those declared by
		// Object.
		final Method[] methods = iface.getMethods();

		final String interfaceCallName = getCallName(iface);
		final List<MethodInfo> result = new ArrayList<>(methods.length);
		for (Method method : methods) {
			if (method.getAnnotation(RPCHideMethod.class) != null) {
				continue;
			}
			final boolean invokeOnUiThread = method.getAnnotation(MethodRunOnUIThread.class) != null;
			final boolean accessibleUnlicensed = method.getAnnotation(MethodAccessibleUnlicensed.class) != null;
			// E.g. interface call name "Files" and method "read" give "Files.read"; either part
			// can be replaced by an annotation value.
			final String callName = interfaceCallName + "." + getCallName(method);
			result.add(new MethodInfo(callName, method, invokeOnUiThread, accessibleUnlicensed, method.getParameterTypes()));
		}
		return result;
	}

	private String getCallName(Class<?> c) {
		String result = c.getName();
		RPCInterface info = c.getAnnotation(RPCInterface.class);
		if (info != null) {
			result = info.value();
		}
		return result;
	}

	private List<MethodInfo> getMethods(Class<?> iface) {
		synchronized (RPC.classes) {
			if (!classes.containsKey(iface)) {
				classes.put(iface, createMethods(iface));
			}
			return classes.get(iface);
		}
	}

	private void registerMethods(Class<?> iface, Object instance) {
		List<MethodInfo> methods = getMethods(iface);
		synchronized (registeredMethods) {
			for (MethodInfo method : methods) {
				Pair<String, Integer> key = new Pair<>(method.callName, method.parameterTypes.length);
				// Existing keys win, so registering a second instance of the same class leaves
				// calls bound to the first.
				if (!registeredMethods.containsKey(key)) {
					registeredMethods.put(key, new CallableMethod(method, instance));
				}
			}
		}
	}
	
	private void unregisterMethods(Class<?> iface) {
		String callName = getCallName(iface);
		List<Pair<String, Integer>> toBeRemoved = new ArrayList<>();
		synchronized (registeredMethods) {
			// E.g. prefix "Files." removes "Files.read" but leaves "FilesExtra.read".
			for (Pair<String, Integer> key : this.registeredMethods.keySet()) {
				// Keys are matched on the interface call name followed by a dot.
				if (key.first.startsWith(callName + "."))
					toBeRemoved.add(key);
			}
			for (Pair<String, Integer> key : toBeRemoved) {
				registeredMethods.remove(key);
			}
		}
	}

	/**
	 * Reparses the request only to copy its id into the error response.
	 */
	public String createErrorResponse(String jsonRequest, Object exception) throws InvocationTargetException, NoSuchMethodException,
			InstantiationException, JSONException, IllegalAccessException {
		Request request = (Request) Deserializer.Deserialize(Request.class, jsonRequest);
		Response response = new Response();
		response.id = request.id;
		response.error = exception;
		response.result = null;
		return Serializer.Serialize(response);
	}

	public String invoke(String jsonRequest) throws InvocationTargetException, NoSuchMethodException, InstantiationException, JSONException,
			IllegalAccessException {
		Request request = (Request) Deserializer.Deserialize(Request.class, jsonRequest);
		Response response = new Response();

		response.id = request.id;
		try {
			Object result = invoke(request.method, request.params);
			response.result = result;
		} catch (InvocationTargetException e) {
			Log.e("RPC", "invocation of method failed: " + request.method + ", with params: " + Arrays.toString(request.params));
			response.error = "ex: " + e.getCause().getClass();
		} catch (Exception e) {
			Log.e("RPC", "invocation of method failed: " + request.method + ", with params: " + Arrays.toString(request.params));
			response.error = "ex: " + e.getClass();
		}
		return Serializer.Serialize(response);
	}

	public void registerCallableClass(Class<?> c) {
		// Null instance: Method.invoke accepts it only for static methods.
		registerMethods(c, null);
	}

	public void registerCallableInstance(Object instance) {
		registerMethods(instance.getClass(), instance);
	}
	
	public void unregisterCallableClass(Class<?> c) {
		unregisterMethods(c);
	}

	public void unregisterCallableInstance(Object instance) {
		unregisterMethods(instance.getClass());
	}

	private String getCallName(Method method) {
		String result = method.getName();
		RPCMethod info = method.getAnnotation(RPCMethod.class);
		if (info != null) {
			result = info.value();
		}
		return result;
	}

	public Object invoke(String callName, Object[] parameters) throws Exception {
		CallableMethod method;
		synchronized (registeredMethods) {
			// Only the lookup holds the lock; the call runs outside it, so a long method does not
			// block registration.
			method = registeredMethods.get(new Pair<>(callName, parameters.length));
		}
		if (method == null) {
			final String errorMessage = String.format("Could not find method %s with %s parameters.", callName, parameters.length);
			Log.e("RPC", errorMessage);
			throw new IllegalArgumentException(errorMessage);
		}

		// Converts arguments in place, overwriting the caller's array with typed values.
		for (int i = 0; i < parameters.length; i++) {
			final Object object = parameters[i];
			parameters[i] = Deserializer.Deserialize(method.methodInfo.parameterTypes[i], object);
		}

		return method.invoke(parameters);
	}

}
