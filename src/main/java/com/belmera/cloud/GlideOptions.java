/*
 * Subclass of Glide's RequestOptions whose overrides each call the parent method and cast the
 * result to GlideOptions. A chain such as new GlideOptions().override(100, 100).dontAnimate()
 * therefore stays typed as GlideOptions. No override adds behavior. The cast relies on the parent
 * returning this object or a clone of it, and a clone made through Object.clone keeps the
 * GlideOptions class. @CheckResult marks methods whose returned object must be used, since with
 * autoClone enabled the change lands on a copy.
 */
package com.belmera.cloud;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Extension of {@link com.bumptech.glide.request.RequestOptions} whose option methods
 * return {@code GlideOptions}.
 */
@SuppressWarnings({"unused", "deprecation"})
public final class GlideOptions extends RequestOptions implements Cloneable {
	
  // Scales the loaded size by the multiplier; for example, 0.5 on a 200 by 100 target asks for 100
  // by 50.
  @CheckResult
  @Override
  @NonNull
  public GlideOptions sizeMultiplier(float multiplier) {
    return ((GlideOptions) super.sizeMultiplier(multiplier));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions useAnimationPool(boolean flag) {
    return ((GlideOptions) super.useAnimationPool(flag));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
    return ((GlideOptions) super.diskCacheStrategy(strategy));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions priority(@NonNull Priority priority) {
    return ((GlideOptions) super.priority(priority));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions placeholder(@DrawableRes int resourceId) {
    return ((GlideOptions) super.placeholder(resourceId));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions error(@DrawableRes int resourceId) {
    return ((GlideOptions) super.error(resourceId));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions skipMemoryCache(boolean skip) {
    return ((GlideOptions) super.skipMemoryCache(skip));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions override(int width, int height) {
    return ((GlideOptions) super.override(width, height));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions signature(@NonNull Key signature) {
    return ((GlideOptions) super.signature(signature));
  }

  // Returns a GlideOptions because the copy is made through Object.clone, which keeps the runtime
  // class. The copy is unlocked, so it can be changed after the original is locked.
  @CheckResult
  @Override
  @NonNull
  public GlideOptions clone() {
    return ((GlideOptions) super.clone());
  }

  // Generic over the option's value type T, so the compiler checks that the value matches the
  // Option it is stored under.
  @CheckResult
  @Override
  @NonNull
  public <T> GlideOptions set(@NonNull Option<T> option, @NonNull T value) {
    return ((GlideOptions) super.set(option, value));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions decode(@NonNull Class<?> resourceClass) {
    return ((GlideOptions) super.decode(resourceClass));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions format(@NonNull DecodeFormat format) {
    return ((GlideOptions) super.format(format));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions disallowHardwareConfig() {
    return ((GlideOptions) super.disallowHardwareConfig());
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions downsample(@NonNull DownsampleStrategy strategy) {
    return ((GlideOptions) super.downsample(strategy));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions optionalCenterCrop() {
    return ((GlideOptions) super.optionalCenterCrop());
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions optionalFitCenter() {
    return ((GlideOptions) super.optionalFitCenter());
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions optionalCenterInside() {
    return ((GlideOptions) super.optionalCenterInside());
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions transform(@NonNull Transformation<Bitmap> transformation) {
    return ((GlideOptions) super.transform(transformation));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideOptions dontAnimate() {
    return ((GlideOptions) super.dontAnimate());
  }

  // Copies the settings made on the given options into this one, so a plain RequestOptions can be
  // folded into a GlideOptions; GlideRequests relies on this when wrapping options.
  @CheckResult
  @Override
  @NonNull
  public GlideOptions apply(@NonNull BaseRequestOptions<?> options) {
    return ((GlideOptions) super.apply(options));
  }

  // Has no @CheckResult, so ignoring its return value raises no lint warning. After locking,
  // changing this object throws unless autoClone is on.
  @Override
  public GlideOptions lock() {
    return ((GlideOptions) super.lock());
  }

  // After this, each option call works on a fresh copy, which is why the chained calls carry
  // @CheckResult.
  @Override
  public GlideOptions autoClone() {
    return ((GlideOptions) super.autoClone());
  }
}
