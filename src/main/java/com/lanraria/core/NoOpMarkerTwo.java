package com.lanraria.core;

/**
 * Has no members and is final, so it carries no state.
 */
public final class NoOpMarkerTwo {
}
