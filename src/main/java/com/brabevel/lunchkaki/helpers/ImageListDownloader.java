/*
 * Downloads an image by URL for an ImageView that may be reused for other requests. The bitmap is
 * cached in a lunchkaki folder under AbstractActivity.gif_self's cache directory, named from
 * AbstractActivity.md5 of the URL. doInBackground records its URL in url_origin, downloads the
 * bitmap or reuses the cached copy, and decodes it. onPostExecute shows the result only if the
 * view's tag is still that very String object. If the tag was switched to another URL meanwhile,
 * the stale bitmap is dropped.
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

public class ImageListDownloader extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    /**
     * The URL this task was started with, written in doInBackground and read in onPostExecute.
     */
    private String url_origin = null;

    public ImageListDownloader(ImageView bmImage) {
        this.bmImage = bmImage;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        url_origin = urldisplay;
        Bitmap mIcon11 = null;
        try {
            int max = 1024;
            // The URL is parsed before any directory work, so a malformed string fails at once and
            // null is returned. There is no local-path branch here.
            URL url = new URL(urldisplay);
            String path = AbstractActivity.gif_self.getCacheDir().getPath() + "/lunchkaki";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, "" + AbstractActivity.md5(urldisplay));
            // An existing cache file skips the network entirely.
            if (!file.exists()) {
                InputStream is = url.openStream();
                try {
                    OutputStream os = new FileOutputStream(file);
                    try {
                        byte[] bytes = new byte[max];
                        int len;
                        // Copies 1024-byte chunks until read returns -1 at end of stream.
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
            // On any failure only the message is logged, and null reaches onPostExecute.
            Log.e("Error",""+e.getMessage());
        }
        return mIcon11;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            // Only apply if the view still shows the same request (identity check on the tag)
            if(url_origin == bmImage.getTag()) {
                bmImage.setImageBitmap(result);
            }
        }
    }
}
