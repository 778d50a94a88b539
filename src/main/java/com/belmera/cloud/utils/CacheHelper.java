/*
 * Maps a root folder and path parts to a file, creating missing parent folders before writing and
 * deleting the file on request.
 */
package com.belmera.cloud.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Files under a cache folder, named by a path of parts (for example "applist", uuid). */
public abstract class CacheHelper {
    private static File cacheFile(File root, String... path) {
        File file = root;
        for (String part : path) file = new File(file, part);
        return file;
    }

    public static FileOutputStream openCacheFileForOutput(File root, String... path) throws IOException {
        File file = cacheFile(root, path);
        File parent = file.getParentFile();
        // Fails only when the parent is missing and mkdirs cannot create it; an existing file is
        // truncated when it is opened.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
        return new FileOutputStream(file);
    }

    public static boolean deleteCacheFile(File root, String... path) {
        return cacheFile(root, path).delete();
    }
}
