/*
 * Downloads an image over HTTP either straight into a file or into a Bitmap scaled down to fit an
 * ImageView. The file variant copies the response body in 512-byte chunks and reports the outcome
 * as a boolean. The Bitmap variant decodes twice from one buffered stream: first only the image
 * bounds, then the pixels, using a sample size that ImageSizeUtil computes from the view's size.
 * Both variants catch any exception, print its stack trace and return false or null instead of
 * throwing.
 */
package com.elnezo.account.floating.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载图片的工具类
 *
 */
public class DownloadImgUtils {

    /**
     * @param url 图片下载地址
     * @param saveFile 图片保存的文件
     */
    public static boolean downloadImgByUrl(String url, File saveFile) {
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            URL imgUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
            is = conn.getInputStream();
            fos = new FileOutputStream(saveFile);
            byte[] buf = new byte[512];
            int len = 0;
            // read returns -1 only at end of stream, and a read may fill only part of the buffer,
            // so just len bytes are written each pass.
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
            // The finally block still runs after this return, so both streams are closed on
            // success as well.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing the input does not stop
            // the output from being closed, and close errors never change the returned result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached only when an exception was caught, in which case saveFile may already hold
        // partly written bytes.
        return false;
    }

    /**
     * 根据url 下载图片，按ImageView的大小压缩后以 Bitmap 返回
     */
    public static Bitmap downloadImgByUrl(String url, ImageView view) {
        HttpURLConnection conn = null;
        InputStream is = null;
        Bitmap bm = null;
        try {
            URL imgUrl = new URL(url);
            conn = (HttpURLConnection) imgUrl.openConnection();
            is = new BufferedInputStream(conn.getInputStream());
            // Marks the start of the stream so that reset can return to it after the bounds-only
            // pass, however much of the image that pass reads.
            is.mark(Integer.MAX_VALUE);
            // 得到图片的宽，高
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call builds no bitmap and only fills the option's
            // outWidth and outHeight, which the sample-size calculation then reads.
            BitmapFactory.decodeStream(is, null, options);
            ImageSizeUtil.ImageSize imageSize = ImageSizeUtil.getImageViewSize(view);
            // 计算SampleSize
            options.inSampleSize = ImageSizeUtil.caculateInSampleSize(options, imageSize.width,
                    imageSize.height);
            // This must be cleared before the second decode, otherwise that call would again
            // return only bounds and no pixels.
            options.inJustDecodeBounds = false;
            // 重置流
            is.reset();
            bm = BitmapFactory.decodeStream(is, null, options);
            conn.disconnect();
            return bm;
        } catch (Exception e) {
            e.printStackTrace();
            // Null is returned for any exception: a bad URL, a network failure, or a reset that is
            // no longer possible.
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }

    }
}
