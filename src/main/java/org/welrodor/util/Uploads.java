/*
 * Copies the bytes behind a content Uri into a new file in the app cache dir, so an upload can
 * read a plain file.
 */
package org.welrodor.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Копирует выбранный файл в кэш приложения перед загрузкой. */
public final class Uploads {
    private Uploads() {}

    /** Copies the content behind uri into getCacheDir() and returns the new file. */
    public static File copyUriToCache(Context ctx, Uri uri) throws IOException {
        String mime = ctx.getContentResolver().getType(uri);
        String ext = mime != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) : null;
        // The name is "upload_" plus the current milliseconds and an extension from the MIME type,
        // with "jpg" when the type or its mapping is unknown.
        File f = new File(ctx.getCacheDir(), "upload_" + System.currentTimeMillis() + "." + (ext != null ? ext : "jpg"));
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(f)) {
            // A null stream from the resolver is turned into an IOException.
            if (in == null) throw new IOException("не удалось открыть файл");
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        return f;
    }
}
