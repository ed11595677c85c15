/*
 * The page side of the LanraRia object model. It wraps the Java bridge _lanraRia:
 *   var om = _lanraRia.createObjectModel();                      // once per page
 *   _lanraRia.invoke('version.versionString', []);                // a host RPC call
 *   _lanraRia.invoke('timers.setTimeout', [_lanraRia.registerCallback(fn), 100]);
 *   _lanraRia.invoke('invoke.globalRpc', [targetId, JSON.stringify({ id: _lanraRia.registerCallback(fn), method: m, params: [] })]);
 * and holds the functions the host calls back: objectModelCallback, dispatchHostCallbackResult,
 * unregisterCallback, pingCallback, invokeCallback and onInterfaceRegistered, and the page event
 * handler LanraRia: LanraRia.onGlobalRPCResponseEvent(id, json) hands request id's callback the
 * answer's JSON text.
 */
(function (window) {
    'use strict';

    var host = window._lanraRia;
    if (!host || host.isObjectModelRuntime) {
        return;
    }

    var callbacks = {}, nextCallbackId = 1, nextRequestId = 1, accessToken = null;

    var runtime = {
        isObjectModelRuntime: true,
        interface: {},
        interfaces: {},

        createObjectModel: function () {
            accessToken = host.createObjectModel();
            return accessToken;
        },
        getContextID: function () {
            return host.getContextID();
        },
        getLanraRiaObjectModelCode: function () {
            return host.getLanraRiaObjectModelCode();
        },
        getUnifiedObjectModelCode: function () {
            return host.getUnifiedObjectModelCode();
        },
        invokeHostRpc: function (token, request) {
            return host.invokeHostRpc(token, request);
        },
        invoke: function (method, params) {
            if (accessToken === null) {
                runtime.createObjectModel();
            }
            var request = { id: nextRequestId++, method: method, params: params || [] };
            var response = JSON.parse(host.invokeHostRpc(accessToken, JSON.stringify(request)));
            if (response.error) {
                throw new Error(response.error);
            }
            return response.result;
        },

        registerCallback: function (fn) {
            var id = nextCallbackId++;
            callbacks[id] = fn;
            return id;
        },
        unregisterCallback: function (id) {
            delete callbacks[id];
        },
        objectModelCallback: function (id) {
            var fn = callbacks[id];
            return fn ? fn.apply(window, Array.prototype.slice.call(arguments, 1)) : undefined;
        },
        dispatchHostCallbackResult: function (id, resultString, errorString) {
            host.dispatchHostCallbackResult(id, resultString === undefined ? null : resultString, errorString || '');
        },
        pingCallback: function (id) {
            host.pingCallback(id);
        },
        invokeCallback: function (contextId, callbackId) {
            runtime.invoke('invoke.callbacks', [contextId, [callbackId], Array.prototype.slice.call(arguments, 2)]);
        },
        onInterfaceRegistered: function (viewId, definition) {
            runtime.interfaces[viewId] = definition;
        }
    };

    window._lanraRia = runtime;
    window.LanraRia = { onGlobalRPCResponseEvent: runtime.objectModelCallback };
}(window));
