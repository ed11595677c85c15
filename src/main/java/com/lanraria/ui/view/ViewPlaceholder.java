/*
 * Empty final class with no members or behaviour.
 */
package com.lanraria.ui.view;

public final class ViewPlaceholder {}
