/*
 * Coroutine exception handler that, only on API levels 26 and 27, forwards an uncaught coroutine
 * exception to the thread pre-handler returned by Thread.getUncaughtExceptionPreHandler, reached
 * by reflection. getPreHandler looks the method up once and caches the result in a volatile field.
 * On any other API level handleException does nothing.
 */
package exceptions;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

public final class LegacyUncaughtHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

    /**
     * Holding this means the lookup has not run yet; afterwards the field holds the Method, or
     * null when the lookup failed or the method is not public static.
     */
    private volatile Object _preHandler = this; // this === volatile "invalid cache" value

    private final Method getPreHandler() {
        Object cached = this._preHandler;
        // Concurrent first calls may each do the lookup, but each stores the same outcome, so the
        // race only repeats the reflection.
        if (cached != LegacyUncaughtHandler.this)
            return (Method) cached;
        try {
            Method gh = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            gh = Modifier.isPublic(gh.getModifiers()) && Modifier.isStatic(gh.getModifiers())
                    ? gh : null;
            this._preHandler = gh;
            return gh;
        } catch (Throwable th) {
            this._preHandler = null;
            return null;
        }
    }

    public LegacyUncaughtHandler() {
        // Registers under CoroutineExceptionHandler.Key so the coroutine context finds this
        // element as its exception handler.
        super(CoroutineExceptionHandler.Key);
    }

    @Override
    public void handleException(CoroutineContext context, Throwable throwable) {
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28) {
            Method method = getPreHandler();
            Object object;
            try {
                // The method is static, so it is invoked with a null receiver; when no method was
                // found, object stays null and no handler is called.
                object = method == null ? null : method.invoke((Object) null);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            Thread.UncaughtExceptionHandler handler = null;
            if (object instanceof Thread.UncaughtExceptionHandler) {
                handler = (Thread.UncaughtExceptionHandler) object;
            }

            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), throwable);
            }

        }
    }

}
