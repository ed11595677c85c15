package exceptions;

import kotlin.jvm.internal.DefaultConstructorMarker;

import T1.N_2;
import T1.y0_2;

/**
 * Only constructible through the public constructor taking a DefaultConstructorMarker.
 */
public abstract class SafeBaseComponent
        extends y0_2 implements N_2 {
    private SafeBaseComponent() {
    }

    public SafeBaseComponent(DefaultConstructorMarker constructorMarker) {
        this();
    }
}
