/*
 * getInstance makes one shared loader whose constructor keeps only the context's cache directory
 * and starts daemon workers that block on a shared task deque. loadImage runs on the caller's
 * thread: it tags the view with the path, shows a hit or the default at once, and queues a task on
 * a miss. The task finds or downloads the file, decodes it scaled to the view, caches it and posts
 * it to the main thread.
 */
package com.elnezo.account.floating.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Loads images from the net into ImageViews off the main thread: a memory cache, a disk cache of
 * downloaded files, and threadCount workers taking the newest request first (LIFO). A view shows
 * defaultBitmap until its image arrives, and only the image of the path it was last given.
 */
public class ImageLoader {

    public enum Type {
        LIFO
    }

    private static ImageLoader sInstance;

    private final LruCache<String, Bitmap> mMemoryCache;
    /**
     * Tasks go in at the tail and workers take from the tail, so the newest request runs first.
     */
    private final LinkedBlockingDeque<Runnable> mTasks = new LinkedBlockingDeque<Runnable>();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final File mCacheDir;

    private ImageLoader(int threadCount, Context context) {
        mCacheDir = context.getCacheDir();
        // The budget is in bytes, matching sizeOf: an eighth of the heap limit, e.g. 32 MB of a
        // 256 MB heap.
        mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Bytes the pixels take: a 100×100 ARGB_8888 bitmap has 400-byte rows, so 40,000.
                return value.getRowBytes() * value.getHeight();
            }
        };
        for (int i = 0; i < threadCount; i++) {
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            // takeLast blocks while the deque is empty, and an interrupt ends the
                            // loop.
                            mTasks.takeLast().run();
                        }
                    } catch (InterruptedException e) {
                        // the worker ends
                    }
                }
            }, "ImageLoader-" + i);
            worker.setDaemon(true);
            worker.start();
        }
    }

    public static ImageLoader getInstance(int threadCount, Type type, Context context) {
        if (sInstance == null) {
            synchronized (ImageLoader.class) {
                if (sInstance == null) {
                    sInstance = new ImageLoader(threadCount, context);
                }
            }
        }
        return sInstance;
    }

    /** isFromNet: the one caller always loads from the net. */
    public void loadImage(final String path, final ImageView imageView, boolean isFromNet,
                          Bitmap defaultBitmap) {
        // Tagging first makes any older pending task for this view see another path and skip its
        // post.
        imageView.setTag(path);
        Bitmap cached = TextUtils.isEmpty(path) ? null : mMemoryCache.get(path);
        imageView.setImageBitmap(cached != null ? cached : defaultBitmap);
        if (cached != null || TextUtils.isEmpty(path)) {
            return;
        }
        mTasks.add(new Runnable() {
            @Override
            public void run() {
                // The same path always maps to the same file: the name is the path's hashCode in
                // hex, e.g. -1 gives img_ffffffff.
                File file = new File(mCacheDir, "img_" + Integer.toHexString(path.hashCode()));
                // An existing file skips the download, because the short-circuit runs
                // downloadImgByUrl only on a miss.
                boolean ok = file.exists() || DownloadImgUtils.downloadImgByUrl(path, file);
                final Bitmap bitmap = ok ? decodeSampled(file, imageView) : null;
                if (bitmap == null) {
                    file.delete(); // a failed or undecodable download is not kept
                    return;
                }
                mMemoryCache.put(path, bitmap);
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A recycled view that is now tagged with another path keeps its newer
                        // image.
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap decodeSampled(File file, ImageView imageView) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        ImageSizeUtil.ImageSize size = ImageSizeUtil.getImageViewSize(imageView);
        // For example, a 2000×1500 file for a 500×500 view gives max(round 4.0, round 3.0) = 4.
        options.inSampleSize = ImageSizeUtil.caculateInSampleSize(options, size.width, size.height);
        options.inJustDecodeBounds = false;
        // This returns null when the file cannot be decoded, which makes the task delete the file.
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
