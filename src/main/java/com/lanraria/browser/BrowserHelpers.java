/*
 * Final class that declares no members.
 */
package com.lanraria.browser;

public final class BrowserHelpers {
}
