/*
 * Event that carries only its source and can be created only within this package.
 */
package com.lanraria.browser;

import java.util.EventObject;

public class BrowserDeactivatedEvent extends EventObject {
  BrowserDeactivatedEvent(Object source) {
    super(source);
  }
}
