// Stand-in for the host music app's image loading (its volley fork): loads images over HTTP off
// the main thread, keeps them on disk and in memory, and decodes and answers on the main thread.
package com.zaltatro.common.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.zaltatro.common.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ImageLoader {

    public interface ImageListener {
        void onResponse(ImageContainer response, boolean isImmediate);

        void onErrorResponse(VolleyError error);
    }

    public static class ImageContainer {
        private final Bitmap bitmap;

        ImageContainer(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(32);

    private final File cacheDir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    private final List<Future<?>> running = new ArrayList<Future<?>>();
    private final List<Runnable> paused = new ArrayList<Runnable>();
    private boolean isPaused;

    public ImageLoader(Context context, String cacheDirName) {
        cacheDir = new File(context.getCacheDir(), cacheDirName);
    }

    /** Answers at once from memory, otherwise loads from disk or the network. */
    public synchronized void loadImage(final String url, final ImageListener listener) {
        Bitmap cached = url == null ? null : memory.get(url);
        if (cached != null) {
            listener.onResponse(new ImageContainer(cached), true);
            return;
        }
        Runnable load = new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = fetch(url);
                    // Decoding runs on the main thread, with the answer.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                            if (bitmap == null) {
                                file.delete();
                                listener.onErrorResponse(new VolleyError(new IOException("not an image: " + url)));
                                return;
                            }
                            memory.put(url, bitmap);
                            listener.onResponse(new ImageContainer(bitmap), false);
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onErrorResponse(new VolleyError(e));
                        }
                    });
                }
            }
        };
        if (isPaused) {
            paused.add(load);
        } else if (!executor.isShutdown()) {
            running.add(executor.submit(load));
        }
    }

    private File fetch(String url) throws IOException {
        if (url == null) {
            throw new IOException("no image url");
        }
        File file = new File(cacheDir, md5(url));
        if (!file.isFile()) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                cacheDir.mkdirs();
                File part = new File(cacheDir, file.getName() + ".part");
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                }
                part.renameTo(file);
            } finally {
                conn.disconnect();
            }
        }
        return file;
    }

    private static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
        } catch (Exception e) {
            return Integer.toHexString(s.hashCode());
        }
    }

    /** Holds new loads back until resume. */
    public synchronized void pause() {
        isPaused = true;
    }

    public synchronized void resume() {
        isPaused = false;
        for (Runnable load : paused) {
            if (!executor.isShutdown()) {
                running.add(executor.submit(load));
            }
        }
        paused.clear();
    }

    /** Cancels the loads not yet answered. */
    public synchronized void stop() {
        for (Future<?> f : running) {
            f.cancel(true);
        }
        running.clear();
        paused.clear();
    }

    /** Stops the loader's threads; later loads are dropped. */
    public synchronized void release() {
        stop();
        executor.shutdownNow();
    }
}
