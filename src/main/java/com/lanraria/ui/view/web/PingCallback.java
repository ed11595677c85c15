/*
 * A single-method callback that ping reports back to by calling pong.
 */
package com.lanraria.ui.view.web;

public interface PingCallback {

	void pong();
}
