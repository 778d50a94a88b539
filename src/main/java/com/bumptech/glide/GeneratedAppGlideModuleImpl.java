/*
 * Every option, component and manifest-parsing decision is delegated to the one
 * MoonlightGlideModule built in the constructor. Beyond that delegation, this class only supplies
 * an empty exclusion set and the request-manager factory.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belmera.cloud.GlideRequests;
import com.belmera.cloud.MoonlightGlideModule;
import com.bumptech.glide.manager.RequestManagerRetriever;

import java.util.Collections;
import java.util.Set;

/**
 * The module class Glide looks up by name, which its annotation processor would write: it hands Glide the
 * app's MoonlightGlideModule and makes its request managers GlideRequests.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MoonlightGlideModule appGlideModule;

    /**
     * The context is not used; the module is built without it.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new MoonlightGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // With an empty set, no manifest-declared module is excluded.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Each request manager Glide creates is built by the GlideRequests constructor with the
        // same arguments as the factory method.
        return GlideRequests::new;
    }
}
