/*
 * A final class with no members, so it holds nothing and cannot be subclassed.
 */
package com.lanraria.ui.view.web;

public final class WebViewDefaults {
}
