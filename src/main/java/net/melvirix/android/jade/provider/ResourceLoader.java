/*
 * Maps each resource URL to a stable file, named by the name-based UUID of the URL's bytes, inside
 * a resources folder under either permanent files or cache storage. The same URL therefore always
 * resolves to the same file.
 */
package net.melvirix.android.jade.provider;

import android.content.Context;

import java.io.File;
import java.util.UUID;

import net.melvirix.android.jade.models.Resource;

/** Where the resources of experiences come from and where they are kept, one file per URL. */
public class ResourceLoader {
    public static String getBestAvailableResource(Context context, Resource resource) {
        // Returns the resource's remote URL as is; the context is not used.
        return resource.url;
    }

    public static File getResourceFile(Context context, String url) {
        return getFile(context.getFilesDir(), url);
    }

    public static File getResourceCacheFile(Context context, String url) {
        return getFile(context.getCacheDir(), url);
    }

    private static File getFile(File dir, String url) {
        File folder = new File(dir, "resources");
        // Runs on every lookup so callers can write to the returned file at once; it does nothing
        // when the folder exists.
        folder.mkdirs();
        return new File(folder, UUID.nameUUIDFromBytes(url.getBytes()).toString());
    }
}
