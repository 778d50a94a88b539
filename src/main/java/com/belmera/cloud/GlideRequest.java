/*
 * Subclass of Glide's RequestBuilder, typed by the resource it delivers, whose overrides call the
 * parent method and cast the result back to GlideRequest. Chained calls such as
 * load(url).override(100, 100).placeholder(id) therefore keep this type. The constructor is called
 * by GlideRequests.as, which is how builders from GlideRequests become GlideRequest objects. The
 * casts rely on the parent returning this builder or a clone of it, and cloning through
 * Object.clone keeps the runtime class.
 */
package com.belmera.cloud;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Extension of {@link com.bumptech.glide.RequestBuilder} whose builder methods
 * return {@code GlideRequest}.
 */
@SuppressWarnings({"unused", "unchecked"})
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
  // Passes the transcode class on so the finished request delivers that type, for example Bitmap
  // for asBitmap.
  public GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
      @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  // The FloatRange annotation limits the multiplier to 0 through 1 for lint; 0.25 asks for a
  // quarter of the target size.
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> sizeMultiplier(@FloatRange(
      from = 0.0,
      to = 1.0
  ) float multiplier) {
    return ((GlideRequest<TranscodeType>) super.sizeMultiplier(multiplier));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
    return ((GlideRequest<TranscodeType>) super.useAnimationPool(flag));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
    return ((GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> priority(@NonNull Priority priority) {
    return ((GlideRequest<TranscodeType>) super.priority(priority));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
    return ((GlideRequest<TranscodeType>) super.placeholder(resourceId));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> error(@DrawableRes int resourceId) {
    return ((GlideRequest<TranscodeType>) super.error(resourceId));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
    return ((GlideRequest<TranscodeType>) super.skipMemoryCache(skip));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> override(int width, int height) {
    return ((GlideRequest<TranscodeType>) super.override(width, height));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> signature(@NonNull Key signature) {
    return ((GlideRequest<TranscodeType>) super.signature(signature));
  }

  // Stores a typed decoding option on this request; the generic T keeps the value matched to its
  // Option.
  @CheckResult
  @Override
  @NonNull
  public <T> GlideRequest<TranscodeType> set(@NonNull Option<T> option, @NonNull T value) {
    return ((GlideRequest<TranscodeType>) super.set(option, value));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> decode(@NonNull Class<?> resourceClass) {
    return ((GlideRequest<TranscodeType>) super.decode(resourceClass));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) {
    return ((GlideRequest<TranscodeType>) super.downsample(strategy));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> optionalCenterCrop() {
    return ((GlideRequest<TranscodeType>) super.optionalCenterCrop());
  }

  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> optionalFitCenter() {
    return ((GlideRequest<TranscodeType>) super.optionalFitCenter());
  }

  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> optionalCenterInside() {
    return ((GlideRequest<TranscodeType>) super.optionalCenterInside());
  }

  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
    return ((GlideRequest<TranscodeType>) super.transform(transformation));
  }

  // Unlike the rest, it lacks @CheckResult, so its return value may be dropped with no lint
  // warning.
  @Override
  public GlideRequest<TranscodeType> lock() {
    return ((GlideRequest<TranscodeType>) super.lock());
  }

  // Merges the given option set into this request's options, letting a shared GlideOptions be
  // reused across requests.
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> apply(@NonNull BaseRequestOptions<?> options) {
    return ((GlideRequest<TranscodeType>) super.apply(options));
  }

  // Adds to, rather than replaces, any listeners already set on this request.
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> addListener(
      @Nullable RequestListener<TranscodeType> listener) {
    return ((GlideRequest<TranscodeType>) super.addListener(listener));
  }

  // Requests a thumbnail of the same model at the given fraction of this request's size; for
  // example, 0.1 on a 500 pixel target loads about 50 pixels.
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> thumbnail(
      @FloatRange(from = 0.0,to = 1.0) float sizeMultiplier) {
    return ((GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier));
  }

  // Accepts any model Glide can resolve, such as a Uri, File or resource id. The String overload
  // below is overridden as well so string loads also keep this return type.
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> load(@Nullable Object model) {
    return ((GlideRequest<TranscodeType>) super.load(model));
  }

  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> load(@Nullable String string) {
    return ((GlideRequest<TranscodeType>) super.load(string));
  }

  // Gives a copy whose later changes do not affect this builder, which is useful for reusing a
  // configured request.
  @CheckResult
  @Override
  @NonNull
  public GlideRequest<TranscodeType> clone() {
    return ((GlideRequest<TranscodeType>) super.clone());
  }


}
