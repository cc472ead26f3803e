package com.briravik.android.gradle;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.tasks.GenerateBuildConfig;

import java.lang.reflect.Method;

import org.gradle.api.Task;

/**
 * Keeps calls that differ between Android Gradle plugin versions in one place.
 */
public class Shims {
    /**
     * Returns a reference to the assemble task, whether or not the plugin offers task providers.
     *
     * @param variant The application variant to fetch the task for
     * @return Provider for the assemble task of the variant
     */
    static HeapTaskProvider<Task> getAssemble(final ApplicationVariant variant) {
        // NoSuchMethodError comes at run time when the plugin on the classpath has no provider
        // method. The fallback then uses the eager task getter.
        try {
            // provider API
            return HeapTaskProvider.providerFor(variant.getAssembleProvider());
        } catch (NoSuchMethodError e) {
            // older API without providers
            return HeapTaskProvider.providerFor(variant.getAssemble());
        }
    }

    /**
     * Uses the same provider-then-eager fallback as getAssemble.
     */
    static HeapTaskProvider<GenerateBuildConfig> getGenerateBuildConfig(
            final ApplicationVariant variant
    ) {
        try {
            // provider API
            return HeapTaskProvider.providerFor(variant.getGenerateBuildConfigProvider());
        } catch (NoSuchMethodError e) {
            // older API without providers
            return HeapTaskProvider.providerFor(variant.getGenerateBuildConfig());
        }
    }

    /**
     * Looked up by reflection, so the call is not bound at compile time to a declared return type.
     * Callers get a plain Object.
     */
    static Object /* DefaultConfig */ getDefaultConfig(AppExtension appExtension) {
        try {
            final Method getDefaultConfig =
                    AppExtension.class.getMethod("getDefaultConfig");
            return getDefaultConfig.invoke(appExtension);
        } catch (ReflectiveOperationException e) {
            throw new HeapGradleException(
                    "Failed to get default config from app extension", e);
        }
    }

    /**
     * A non-String name causes a ClassCastException. It is reported the same way as a reflective
     * failure.
     */
    static String getDefaultConfigName(AppExtension appExtension) {
        try {
            final Object /* DefaultConfig */ defaultConfig = getDefaultConfig(appExtension);
            final Method getName = defaultConfig.getClass().getMethod("getName");
            return (String) getName.invoke(defaultConfig);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new HeapGradleException(
                    "Failed to get default config name from app extension", e);
        }
    }
}
