/* The classic object model script: it loads the same runtime as the unified bundle. */
(function (window) {
    'use strict';
    if (window._lanraRia && !window._lanraRia.isObjectModelRuntime) {
        window.eval(window._lanraRia.getUnifiedObjectModelCode());
    }
}(window));
