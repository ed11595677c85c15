package accessibility;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.lanraria.events.ResetEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads and writes the device's accessibility settings through Android's secure and system
 * settings. Settings changed here are set back when the kiosk session is reset, then the reset
 * listeners run.
 */
@Singleton
public class AccessibilityController {
  private static final String DALTONIZER = "accessibility_display_daltonizer";
  private static final String DALTONIZER_ENABLED = "accessibility_display_daltonizer_enabled";
  private static final String INVERSION_ENABLED = "accessibility_display_inversion_enabled";
  private static final String HIGH_TEXT_CONTRAST_ENABLED = "high_text_contrast_enabled";
  private static final String MAGNIFICATION_SCALE = "accessibility_display_magnification_scale";
  private static final String MAGNIFICATION_ENABLED = "accessibility_display_magnification_enabled";
  private static final List<String> SYSTEM_SETTINGS = Arrays.asList(Settings.System.FONT_SCALE, "pointer_location", "show_touches");

  private final Context context;
  private final ContentResolver resolver;
  private final Map<String, String> originalValues = new HashMap<>();
  private final List<Runnable> resetListeners = new CopyOnWriteArrayList<>();

  @Inject
  public AccessibilityController(Context context, EventBus eventBus) {
    this.context = context;
    this.resolver = context.getContentResolver();
    eventBus.register(this);
  }

  public void addResetListener(Runnable listener) {
    resetListeners.add(listener);
  }

  public void removeResetListener(Runnable listener) {
    resetListeners.remove(listener);
  }

  @Subscribe
  public void handleResetEvent(ResetEvent event) {
    synchronized (originalValues) {
      for (Map.Entry<String, String> entry : originalValues.entrySet()) {
        put(entry.getKey(), entry.getValue());
      }
      originalValues.clear();
    }
    for (Runnable listener : resetListeners) {
      listener.run();
    }
  }

  public int getDaltonizer() {
    return (int) getFloat(DALTONIZER, 12);
  }

  public void setDaltonizer(int daltonizer) {
    set(DALTONIZER, Integer.toString(daltonizer));
  }

  public boolean getDaltonizerEnabled() {
    return getBoolean(DALTONIZER_ENABLED);
  }

  public void setDaltonizerEnabled(boolean enabled) {
    setBoolean(DALTONIZER_ENABLED, enabled);
  }

  public boolean getDisplayInversion() {
    return getBoolean(INVERSION_ENABLED);
  }

  public void setDisplayInversion(boolean enabled) {
    setBoolean(INVERSION_ENABLED, enabled);
  }

  public float getFontScale() {
    return getFloat(Settings.System.FONT_SCALE, 1f);
  }

  public void setFontScale(float fontScale) {
    set(Settings.System.FONT_SCALE, Float.toString(fontScale));
  }

  public boolean getHighContrastText() {
    return getBoolean(HIGH_TEXT_CONTRAST_ENABLED);
  }

  public void setHighContrastText(boolean enabled) {
    setBoolean(HIGH_TEXT_CONTRAST_ENABLED, enabled);
  }

  public float getMagnification() {
    return getFloat(MAGNIFICATION_SCALE, 2f);
  }

  public void setMagnification(float magnification) {
    set(MAGNIFICATION_SCALE, Float.toString(magnification));
  }

  public boolean getMagnificationEnabled() {
    return getBoolean(MAGNIFICATION_ENABLED);
  }

  public void setMagnificationEnabled(boolean enabled) {
    setBoolean(MAGNIFICATION_ENABLED, enabled);
  }

  public boolean getPointerLocation() {
    return getBoolean("pointer_location");
  }

  public void setPointerLocation(boolean enabled) {
    setBoolean("pointer_location", enabled);
  }

  public boolean getShowTouches() {
    return getBoolean("show_touches");
  }

  public void setShowTouches(boolean enabled) {
    setBoolean("show_touches", enabled);
  }

  /**
   * Returns the id of the installed service giving spoken feedback, or null when there is none.
   */
  public String getScreenReader() {
    AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    for (AccessibilityServiceInfo info : manager.getInstalledAccessibilityServiceList()) {
      if ((info.feedbackType & AccessibilityServiceInfo.FEEDBACK_SPOKEN) != 0) {
        return info.getId();
      }
    }
    return null;
  }

  public boolean getScreenReaderEnabled() {
    String reader = getScreenReader();
    return reader != null && enabledServices().contains(reader);
  }

  public void setScreenReaderEnabled(boolean enabled) {
    String reader = getScreenReader();
    if (reader == null) {
      throw new IllegalStateException("No screen reader is installed.");
    }
    List<String> services = enabledServices();
    services.remove(reader);
    if (enabled) {
      services.add(reader);
    }
    set(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, String.join(":", services));
    setBoolean(Settings.Secure.ACCESSIBILITY_ENABLED, !services.isEmpty());
  }

  private List<String> enabledServices() {
    String value = get(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    List<String> services = new ArrayList<>();
    if (value != null && !value.isEmpty()) {
      services.addAll(Arrays.asList(value.split(":")));
    }
    return services;
  }

  private boolean getBoolean(String name) {
    return getFloat(name, 0) != 0;
  }

  private void setBoolean(String name, boolean value) {
    set(name, value ? "1" : "0");
  }

  private float getFloat(String name, float defaultValue) {
    String value = get(name);
    try {
      return value == null ? defaultValue : Float.parseFloat(value);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  private void set(String name, String value) {
    synchronized (originalValues) {
      if (!originalValues.containsKey(name)) {
        originalValues.put(name, get(name));
      }
    }
    put(name, value);
  }

  private String get(String name) {
    return SYSTEM_SETTINGS.contains(name) ? Settings.System.getString(resolver, name) : Settings.Secure.getString(resolver, name);
  }

  private void put(String name, String value) {
    if (SYSTEM_SETTINGS.contains(name)) {
      Settings.System.putString(resolver, name, value);
    } else {
      Settings.Secure.putString(resolver, name, value);
    }
  }
}
