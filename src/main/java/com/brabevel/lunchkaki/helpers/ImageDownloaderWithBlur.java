/*
 * Loads one image off the UI thread and shows it blurred in an ImageView. A string without "http"
 * is decoded from disk. A URL is downloaded once into a lunchkaki folder under the cache directory
 * of AbstractActivity.gif_self, and later runs reuse that copy. doInBackground returns a Bitmap,
 * or null after any exception or undecodable file. onPostExecute sets a non-null result on the
 * view and then blurs it.
 */
package com.brabevel.lunchkaki.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.brabevel.lunchkaki.activities.AbstractActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import jp.wasabeef.blurry.Blurry;

public class ImageDownloaderWithBlur extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;

    public ImageDownloaderWithBlur(ImageView bmImage) {
        this.bmImage = bmImage;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        Bitmap mIcon11 = null;
        try {
            File file = new File(urldisplay);
            // A string without "http" is treated as a local file path and bypasses the cache
            // entirely.
            if (urldisplay.indexOf("http") < 0){
                return BitmapFactory.decodeFile(file.getPath());
            }
            int max = 1024;
            String path = AbstractActivity.gif_self.getCacheDir().getPath() + "/lunchkaki";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            URL url = new URL(urldisplay);

            // The file name is AbstractActivity.md5 of the URL, so an existing file means the
            // download is skipped.
            file = new File(dir, "" + AbstractActivity.md5(urldisplay));
            if (!file.exists()) {
                InputStream is = url.openStream();
                try {
                    OutputStream os = new FileOutputStream(file);
                    try {
                        byte[] bytes = new byte[max];
                        int len;
                        // Copies 1024-byte chunks until read reports -1 at end of stream.
                        while ((len = is.read(bytes, 0, max)) >= 0) {
                            os.write(bytes, 0, len);
                        }
                    } finally {
                        os.close();
                    }
                } catch (Exception e) {
                    // A download cut short leaves no partial file for later loads to decode.
                    file.delete();
                    throw e;
                } finally {
                    is.close();
                }
            }
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            // Only the message is logged, and the task falls through to return null.
            Log.e("Error",""+e.getMessage());
        }
        return mIcon11;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            bmImage.setImageBitmap(result);
            // The plain bitmap is set first, then Blurry draws a radius-10 blurred rendering of it
            // into the same view, replacing the plain one.
            Blurry.with(AbstractActivity.gif_self).radius(10).from(result).into(bmImage);
        }
    }
}
