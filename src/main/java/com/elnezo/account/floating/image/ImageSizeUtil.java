package com.elnezo.account.floating.image;

import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Works out the size an image needs for an ImageView and the sample size that decodes it at
 * about that size.
 */
public class ImageSizeUtil {

    public static class ImageSize {
        public int width;
        public int height;
    }

    /** The view's laid-out size, else its layout params, else the screen size. */
    public static ImageSize getImageViewSize(ImageView imageView) {
        ImageSize size = new ImageSize();
        DisplayMetrics metrics = imageView.getContext().getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        size.width = imageView.getWidth();
        if (size.width <= 0 && lp != null) {
            size.width = lp.width;
        }
        if (size.width <= 0) {
            size.width = metrics.widthPixels;
        }
        size.height = imageView.getHeight();
        if (size.height <= 0 && lp != null) {
            size.height = lp.height;
        }
        if (size.height <= 0) {
            size.height = metrics.heightPixels;
        }
        return size;
    }

    public static int caculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (options.outWidth > reqWidth || options.outHeight > reqHeight) {
            inSampleSize = Math.max(Math.round(options.outWidth * 1.0f / reqWidth),
                    Math.round(options.outHeight * 1.0f / reqHeight));
        }
        return inSampleSize;
    }
}
