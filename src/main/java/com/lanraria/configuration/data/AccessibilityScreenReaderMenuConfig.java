package com.lanraria.configuration.data;

/**
 * Settings section that the app maps but does not read yet.
 */
public class AccessibilityScreenReaderMenuConfig {
}
