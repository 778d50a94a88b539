/*
 * Subclass of Glide's RequestManager that builds GlideRequest objects instead of plain builders
 * and keeps its default options as GlideOptions.
 */
package com.belmera.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Extension of {@link com.bumptech.glide.RequestManager} that creates {@code GlideRequest}s
 * and keeps its request options as {@code GlideOptions}.
 */
@SuppressWarnings({"unused", "unchecked"})
public class GlideRequests extends RequestManager {
  public GlideRequests(
      @NonNull Glide glide,
      @NonNull Lifecycle lifecycle,
      @NonNull RequestManagerTreeNode treeNode,
      @NonNull Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  // Builders are made here. asBitmap, asDrawable and load in the parent build through as, so their
  // results are GlideRequest and the casts below hold.
  @NonNull
  @Override
  @CheckResult
  public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
    // this.glide and this.context are the parent's fields, filled by the constructor above.
    return new GlideRequest<>(this.glide, this, resourceClass, this.context);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Bitmap> asBitmap() {
    return ((GlideRequest<Bitmap>) super.asBitmap());
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> asDrawable() {
    return ((GlideRequest<Drawable>) super.asDrawable());
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable String string) {
    return ((GlideRequest<Drawable>) super.load(string));
  }

  // Non-GlideOptions input is copied into a fresh GlideOptions through apply, so the stored
  // options are GlideOptions in both branches. A GlideOptions argument is passed on as is.
  @Override
  public void setRequestOptions(@NonNull RequestOptions options) {
    if (options instanceof GlideOptions) {
      super.setRequestOptions(options);
    } else {
      super.setRequestOptions(new GlideOptions().apply(options));
    }
  }
}
