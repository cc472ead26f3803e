package com.briravik.android.gradle;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.dsl.BuildType;
import com.android.build.gradle.internal.dsl.ProductFlavor;
import com.android.builder.model.BaseConfig;

import java.util.HashMap;
import java.util.Map;

import org.gradle.api.plugins.ExtensionAware;

/**
 * Computes the instrumentation configuration for each variant given the defaultConfig, productFlavors, and
 * buildTypes configuration info under `android` in the module's `build.gradle` file.
 *
 * <p>When merging variables, the following priority of rules is applied (from highest to lowest):
 *
 * <pre>
 *   1. product flavor
 *   2. build type
 *   3. defaultConfig
 *  </pre>
 *
 * <p>For example, given
 *
 * <pre>{@code
 *
 * ConfigMerger configMerger = ConfigMerger.from(appExtension);
 *
 * for (ApplicationVariant v: appExtension.getApplicationVariants()) {
 *   Config c = configMerger.getMergedConfig(v);
 *   // Instrument variant `v` if c.enabled()
 * }
 * }</pre>
 *
 * An instance of this class should only be used for one application project.
 */
public class ConfigMerger {
  /**
   * Maps are keyed by name; a second entry with the same name replaces the first.
   */
  private Map<String, Config> buildTypeConfigs = new HashMap<>();
  private Map<String, Config> productFlavorConfigs = new HashMap<>();
  private Config defaultConfig = null;

  private ConfigMerger(Config defaultConfig) {
    this.defaultConfig = defaultConfig;
  }

  private void addBuildType(BuildType buildType) {
    buildTypeConfigs.put(
        buildType.getName(), Config.from((BaseConfig & ExtensionAware) buildType));
  }

  private void addProductFlavor(ProductFlavor productFlavor) {
    productFlavorConfigs.put(
        productFlavor.getName(), Config.from((BaseConfig & ExtensionAware) productFlavor));
  }

  /**
   * Creates a new ConfigMerger on the app project described by `appExtension`.
   */
  public static ConfigMerger from(AppExtension appExtension) {
    ConfigMerger configMerger = null;
    try {
      // Throws ClassCastException when defaultConfig is not both a BaseConfig and ExtensionAware.
      // Config.from may also throw HeapGradleException for bad values.
      configMerger =
          new ConfigMerger(Config.from((BaseConfig & ExtensionAware) Shims.getDefaultConfig(appExtension)));
    } catch (ClassCastException e) {
      throw new HeapGradleException(
          "Failed to get heap config from " + Shims.getDefaultConfigName(appExtension), e);
    }
    // Gradle's all() also runs for build types and flavors added after this call, so blocks
    // declared later are still registered.
    appExtension.getBuildTypes().all(configMerger::addBuildType);
    appExtension.getProductFlavors().all(configMerger::addProductFlavor);
    return configMerger;
  }

  /**
   * Returns the merged configuration options of `variant`.
   */
  public Config getMergedConfig(ApplicationVariant variant) {
    // Each merge overrides the result so far, which gives flavor over build type over
    // defaultConfig. Among several flavors, later ones in getProductFlavors() override earlier
    // ones.
    Config merged = defaultConfig;
    // An unknown name gives null from the map, and merge(null) returns the config unchanged.
    merged = merged.merge(buildTypeConfigs.get(variant.getBuildType().getName()));
    for (com.android.builder.model.ProductFlavor f : variant.getProductFlavors()) {
      merged = merged.merge(productFlavorConfigs.get(f.getName()));
    }
    return merged;
  }
}
