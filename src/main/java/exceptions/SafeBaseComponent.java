/*
 * Abstract main-thread coroutine dispatcher that also supports delays; its public constructor
 * takes a DefaultConstructorMarker and simply delegates to the private no-argument one.
 */
package exceptions;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

public abstract class SafeBaseComponent
        extends MainCoroutineDispatcher implements Delay {
    private SafeBaseComponent() {
    }

    public SafeBaseComponent(DefaultConstructorMarker constructorMarker) {
        this();
    }
}
