/*
 * Reads Heap instrumentation settings from the extra properties of one Android build container
 * into three optional values, then layers such objects so that unset values fall back to another
 * object's values. The from method reads heapEnabled, heapAutoInit and heapEnvId, plus the
 * deprecated "enabled" key of an ext.heap map. It rejects a container that sets both forms of
 * enabled, or that turns on auto-init without an env ID. The getters report unset values as false
 * or null.
 */
package com.briravik.android.gradle;

import com.android.builder.model.BaseConfig;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.Map;

import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.plugins.ExtensionAware;
import org.gradle.api.plugins.ExtraPropertiesExtension;

/**
 * Instrumentation configuration options as specified in the module's `build.gradle` files.
 */
public class Config {
  private static final Logger logger = Logging.getLogger(Config.class);

  private static final String HEAP_KEY = "heap";

  private static final String HEAP_AUTO_INIT_KEY = "heapAutoInit";
  private static final String HEAP_ENV_ID_KEY = "heapEnvId";
  private static final String HEAP_ENABLED_KEY = "heapEnabled";

  // TODO: Remove this deprecated "ext.heap" Map config option
  private static final String ENABLED_MAP_KEY = "enabled";

  /**
   * An absent value means the container did not set it, which differs from false; merge needs that
   * difference to know when to fall back.
   */
  private final Optional<Boolean> enabled;
  private final Optional<Boolean> autoInit;
  private final Optional<String> envId;

  private Config(Optional<Boolean> enabled, Optional<Boolean> autoInit, Optional<String> envId) {
    this.enabled = enabled;
    this.autoInit = autoInit;
    this.envId = envId;
  }

  /**
   * Returns true if and only if Heap instrumentation is enabled.
   */
  public boolean enabled() {
    return enabled.or(false);
  }

  /**
   * Returns true if and only if Heap auto-initialization is enabled.
   */
  public boolean autoInit() {
    return autoInit.or(false);
  }

  /**
   * Returns the env ID to use in automatic initialization or null if not set.
   */
  public String envId() {
    return envId.orNull();
  }

  /**
   * Computes the configuration options based on `other`'s options and fall-back to `this` values.
   */
  Config merge(Config other) {
    if (other == null) {
      return this;
    }
    // The other config's value wins whenever it is present. For example, if other.enabled is
    // absent and this.enabled is true, the result is true; if other.enabled is false, the result
    // is false.
    Optional<Boolean> enabled = other.enabled.or(this.enabled);
    Optional<Boolean> autoInit = other.autoInit.or(this.autoInit);
    Optional<String> envId = other.envId.or(this.envId);
    // A new object is built, and neither input is changed.
    return new Config(enabled, autoInit, envId);
  }

  @Override
  public String toString() {
    // Only the enabled value is printed.
    return MoreObjects.toStringHelper(this).add(ENABLED_MAP_KEY, enabled).toString();
  }

  /**
   * Reads instrumentation configuration options from the container.
   */
  static <T extends BaseConfig & ExtensionAware> Config from(T container) {
    // TODO: Remove support for this deprecated "ext.heap" Map config option
    Map<String, Object> heapMap =
        getExtensionProperty(Map.class, container, HEAP_KEY).or(Collections.<String, Object>emptyMap());
    // Builds the text ext.heap["enabled"] used in the error and warning messages below.
    String mapEnabledContext = String.format("ext.%s[\"%s\"]", HEAP_KEY, ENABLED_MAP_KEY);
    Optional<Boolean> mapEnabled =
        getValueAs(
            Boolean.class,
            heapMap,
            ENABLED_MAP_KEY,
            String.format("%s.ext.%s[\"%s\"]", container.getName(), HEAP_KEY, ENABLED_MAP_KEY));
    Optional<Boolean> extEnabled =
        getExtensionProperty(Boolean.class, container, HEAP_ENABLED_KEY);
    // Setting both forms is an error even when the two values agree.
    if (mapEnabled.isPresent() && extEnabled.isPresent()) {
      throw new HeapGradleException(
          "in "
              + container.getName()
              + ": at most one of "
              + HEAP_ENABLED_KEY
              + " and "
              + mapEnabledContext
              + " can be set; remove "
              + mapEnabledContext);
    } else if (mapEnabled.isPresent()) {
      logger.warn(
          String.format(
              "WARNING: Enabling Heap via %s is deprecated and will be removed in a future version; use %s instead",
              mapEnabledContext, "ext." + HEAP_ENABLED_KEY));
    }
    // At most one of the two is present at this point, so the order of the fallback does not
    // change the result.
    Optional<Boolean> enabled = mapEnabled.or(extEnabled);

    Optional<Boolean> autoInit =
        getExtensionProperty(Boolean.class, container, HEAP_AUTO_INIT_KEY);
    Optional<String> envId = getExtensionProperty(String.class, container, HEAP_ENV_ID_KEY);
    Config config = new Config(enabled, autoInit, envId);

    // The check runs on this container's own values before any merge, so heapEnvId must be set in
    // the same container as heapAutoInit.
    if (config.autoInit() && config.envId() == null) {
      throw new HeapGradleException(
          "in "
              + container.getName()
              + ": "
              + HEAP_AUTO_INIT_KEY
              + " requires "
              + HEAP_ENV_ID_KEY
              + " to be set");
    }

    return config;
  }

  private static <T extends BaseConfig & ExtensionAware, V> Optional<V> getExtensionProperty(
      Class<V> klass, T container, String key) {
    ExtraPropertiesExtension extraProps =
        container.getExtensions().getExtraProperties();
    // The context names the container and key, for example "release.ext.heapEnabled", for use in
    // type errors.
    return getValueAs(
        klass, extraProps.getProperties(), key, String.format("%s.ext.%s", container.getName(), key));
  }

  private static <V> Optional<V> getValueAs(
      Class<V> klass, Map<String, Object> map, String key, String context) {
    try {
      // A missing key gives null and so an absent Optional. A value of the wrong type, such as the
      // string "true" for heapEnabled, makes klass.cast throw.
      return Optional.fromNullable(klass.cast(map.get(key)));
    } catch (ClassCastException ignored) {
      // Reported below
    }

    String className = klass.getSimpleName();
    // This produces messages such as "Expected release.ext.heapEnabled to be a Boolean".
    throw new HeapGradleException(String.format("Expected %s to be a %s", context, className));
  }
}
