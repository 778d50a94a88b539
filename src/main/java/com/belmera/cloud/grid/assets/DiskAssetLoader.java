/*
 * Maps each host uuid to its own folder under the cache directory and empties and removes that
 * folder on request.
 */
package com.belmera.cloud.grid.assets;

import android.content.Context;

import java.io.File;

/** The app images kept on disk, one folder per host under the cache's "boxart" folder. */
public class DiskAssetLoader {
    private final File cacheDir;

    public DiskAssetLoader(Context context) {
        this.cacheDir = context.getCacheDir();
    }

    public File getAssetFolder(String computerUuid) {
        return new File(new File(cacheDir, "boxart"), computerUuid);
    }

    public void deleteAssetsForComputer(String computerUuid) {
        // listFiles returns null when the folder does not exist, and then nothing is deleted.
        File[] files = getAssetFolder(computerUuid).listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
        // Only top-level files are removed, and File.delete fails on a non-empty directory, so the
        // folder goes only if it had no subfolders.
        getAssetFolder(computerUuid).delete();
    }
}
