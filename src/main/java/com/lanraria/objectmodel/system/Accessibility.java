/*
 * Exposes device accessibility settings over RPC by passing each get and set straight to an
 * AccessibilityController, with the getter and setter for one setting sharing the same RPC name.
 * Reset notifications work through Runnables: registerResetListener wraps a callback ID in a
 * Runnable, adds it to the controller and remembers it by ID. That lets unregisterResetListener
 * and dispose hand the controller the very same instance to remove.
 */
package com.lanraria.objectmodel.system;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodAccessibleUnlicensed;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import java.util.HashMap;

@RPCInterface( "system.accessibility" )

public class Accessibility implements Disposable {

  ObjectModel objectModel;
  /**
   * Keyed by callback ID. The stored Runnable must be the identical object given to
   * addResetListener, since that is the object removal has to match.
   */
  HashMap<Integer, Runnable> resetListeners = new HashMap<>();

  accessibility.AccessibilityController accessibilityManager;

  @Inject
  public Accessibility(ObjectModel objectModel, accessibility.AccessibilityController accessibilityManager) {
    this.accessibilityManager = accessibilityManager;
    this.objectModel = objectModel;
  }

  @Override
  @RPCHideMethod
  public void dispose() {
    // Removes every Runnable still registered before clearing the map, so the controller stops
    // calling back once this object is disposed.
    for (Runnable runnable : resetListeners.values()) {
      accessibilityManager.removeResetListener(runnable);
    }
    resetListeners.clear();
  }

  /**
   * The value is passed to the controller unchanged; its meaning and range are defined there.
   */
  @RPCMethod( "daltonzier" )
  public void setDaltonizer(int daltonizer) {
    accessibilityManager.setDaltonizer(daltonizer);
  }

  @RPCMethod( "daltonzier" )
  public int getDaltonizer() {
    return accessibilityManager.getDaltonizer();
  }

  @RPCMethod( "daltonzierEnabled" )
  public void setDaltonizerEnabled(boolean daltonzierEnabled) {
    accessibilityManager.setDaltonizerEnabled(daltonzierEnabled);
  }

  @RPCMethod( "daltonzierEnabled" )
  public boolean getDaltonizerEnabled() {
    return accessibilityManager.getDaltonizerEnabled();
  }

  @RPCMethod( "displayInversion" )
  public void setDisplayInversion(boolean displayInversion) {
    accessibilityManager.setDisplayInversion(displayInversion);
  }

  @RPCMethod( "displayInversion" )
  public boolean getDisplayInversion() {
    return accessibilityManager.getDisplayInversion();
  }

  /**
   * Font scale and magnification are floats forwarded unchanged, with no range check done here.
   */
  @RPCMethod( "fontScale" )
  public void setFontScale(float fontScale) {
    accessibilityManager.setFontScale(fontScale);
  }

  @RPCMethod( "fontScale" )
  public float getFontScale() {
    return accessibilityManager.getFontScale();
  }

  @RPCMethod( "highContrastText" )
  public void setHighContrastText(boolean highContrastText) {
    accessibilityManager.setHighContrastText(highContrastText);
  }

  @RPCMethod( "highContrastText" )
  public boolean getHighContrastText() {
    return accessibilityManager.getHighContrastText();
  }

  @RPCMethod( "magnification" )
  public void setMagnification(float magnification) {
    accessibilityManager.setMagnification(magnification);
  }

  @RPCMethod( "magnification" )
  public float getMagnification() {
    return accessibilityManager.getMagnification();
  }

  @RPCMethod( "magnificationEnabled" )
  public void setMagnificationEnabled(boolean magnificationEnabled) {
    accessibilityManager.setMagnificationEnabled(magnificationEnabled);
  }

  @RPCMethod( "magnificationEnabled" )
  public boolean getMagnificationEnabled() {
    return accessibilityManager.getMagnificationEnabled();
  }

  @RPCMethod( "pointerLocation" )
  public void setPointerLocation(boolean pointerLocation) {
    accessibilityManager.setPointerLocation(pointerLocation);
  }

  @RPCMethod( "pointerLocation" )
  public boolean getPointerLocation() {
    return accessibilityManager.getPointerLocation();
  }

  /**
   * The screen reader setting is read-only over RPC; only its enabled flag has a setter.
   */
  @RPCMethod( "screenReader" )
  public String getScreenReader() {
    return accessibilityManager.getScreenReader();
  }

  @RPCMethod( "screenReaderEnabled" )
  public void setScreenReaderEnabled(boolean screenReaderEnabled) {
    accessibilityManager.setScreenReaderEnabled(screenReaderEnabled);
  }

  @RPCMethod( "screenReaderEnabled" )
  public boolean getScreenReaderEnabled() {
    return accessibilityManager.getScreenReaderEnabled();
  }

  @RPCMethod( "showTouches" )
  public void setShowTouches(boolean showTouches) {
    accessibilityManager.setShowTouches(showTouches);
  }

  @RPCMethod( "showTouches" )
  public boolean getShowTouches() {
    return accessibilityManager.getShowTouches();
  }

  @MethodAccessibleUnlicensed
  public void registerResetListener(final int id) {
    // The lambda captures the callback ID and sends it with no arguments whenever the controller
    // reports a reset.
    Runnable fn = () -> {
      objectModel.sendCallback(id, null );
    };
    accessibilityManager.addResetListener(fn);
    resetListeners.put(id, fn);
  }

  @MethodAccessibleUnlicensed
  public void unregisterResetListener(final int id) {
    // The Runnable is looked up rather than rebuilt, because a new lambda would be a different
    // object and would not match the registered one.
    Runnable fn = resetListeners.get(id);
    accessibilityManager.removeResetListener(fn);
    resetListeners.remove(id);
  }
}
