package com.belmera.cloud;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.AppGlideModule;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Calendar;

/**
 * Configuration for Glide image loading library.
 * Implements {@link AppGlideModule} to customize Glide's caching behavior.
 * <p>
 * Features:
 * - 250MB disk cache stored in app's internal cache directory
 * - Signature-based cache invalidation (weekly)
 * <p>
 * The disk cache is limited to 250MB to balance storage usage and performance.
 * Images are automatically evicted using LRU (Least Recently Used) policy.
 * <p>
 * Signature-based invalidation ensures images are refreshed every week,
 * preventing stale content from being displayed indefinitely.
 *
 * @see WeeklyCacheSignature for cache invalidation strategy
 */
public final class MoonlightGlideModule extends AppGlideModule {
    
    // 250MB maximum disk cache size
    private static final int DISK_CACHE_SIZE_BYTES = 250 * 1024 * 1024;
    /**
     * Subdirectory of the app cache directory. Renaming it makes Glide start with an empty cache,
     * and files under the old name are no longer used.
     */
    private static final String CACHE_DIRECTORY_NAME = "glide_cache";

    /**
     * Applies custom options to the Glide builder.
     * Sets up disk caching with a 250MB limit in the app's internal cache directory.
     *
     * @param context        Application context
     * @param builder        Glide builder to configure
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Configure disk cache factory with internal storage path
        // Automatically manages cache size and eviction
        builder.setDiskCache(
                new DiskLruCacheFactory(
                        context.getCacheDir().getPath(),
                        CACHE_DIRECTORY_NAME,
                        DISK_CACHE_SIZE_BYTES
                )
        );
    }

    /**
     * Registers custom Glide components.
     * No custom components registered by default; override if needed.
     *
     * @param context  Application context
     * @param glide    Glide instance
     * @param registry Component registry
     */
    @Override
    public void registerComponents(Context context, 
                                   Glide glide, 
                                   Registry registry) {
    }

    /**
     * Weekly cache invalidation signature.
     * Invalidates cached images when the week of the year changes.
     * <p>
     * This ensures that:
     * - Images don't remain cached indefinitely
     * - Updated images are fetched after the week boundary
     * - Cache is refreshed on a predictable schedule
     * </p>
     */
    public static class WeeklyCacheSignature implements Key {
        /**
         * Depends on the default locale's week rules. Week numbers repeat each year, so week 10 of
         * one year gives the same key as week 10 of the next.
         */
        public final int weekOfYear;

        /**
         * The week is read once, here. An instance kept across a week boundary still carries the
         * old week.
         */
        public WeeklyCacheSignature() {
            Calendar now = Calendar.getInstance();
            // Week of year changes every 7 days
            this.weekOfYear = now.get(Calendar.WEEK_OF_YEAR);
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Feeds the week as 4 big-endian bytes. Equal weeks always give equal disk-cache keys.
            messageDigest.update(ByteBuffer.allocate(Integer.BYTES).putInt(weekOfYear).array());
        }

        /**
         * Both equals and hashCode use only weekOfYear, matching updateDiskCacheKey, so memory and
         * disk keys agree.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            WeeklyCacheSignature that = (WeeklyCacheSignature) obj;
            return weekOfYear == that.weekOfYear;
        }

        @Override
        public int hashCode() {
            return weekOfYear;
        }
    }
}
