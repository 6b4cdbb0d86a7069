package org.welrodor.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Загрузка картинок по URL с небольшим кэшем в памяти. */
public final class ImageLoader {
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String k, Bitmap b) { return b.getByteCount(); }
    };
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);

    private ImageLoader() {}

    public static void load(String url, ImageView iv) { load(url, iv, 0); }

    /**
     * Shows the placeholder (nothing for 0) at once, then the image once loaded, but only while the
     * view's tag is still this url. A null or empty url leaves the placeholder.
     */
    public static void load(String url, ImageView iv, int placeholderRes) {
        iv.setTag(url);
        if (placeholderRes != 0) iv.setImageResource(placeholderRes);
        else iv.setImageDrawable(null);
        if (url == null || url.isEmpty()) return;
        Bitmap cached = CACHE.get(url);
        if (cached != null) { iv.setImageBitmap(cached); return; }
        POOL.execute(() -> {
            Bitmap bm = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                try (InputStream in = c.getInputStream()) { bm = BitmapFactory.decodeStream(in); }
                finally { c.disconnect(); }
            } catch (Exception ignored) {}
            if (bm == null) return;
            CACHE.put(url, bm);
            final Bitmap b = bm;
            new Handler(Looper.getMainLooper()).post(() -> { if (url.equals(iv.getTag())) iv.setImageBitmap(b); });
        });
    }
}
