/*
 * Loads one image into an ImageView off the UI thread. A string without "http" is decoded straight
 * from disk. A URL is downloaded once into a lunchkaki folder under the cache directory of
 * AbstractActivity.gif_self, and that copy is decoded on this and later runs. doInBackground
 * passes its Bitmap, or null on any failure, to onPostExecute.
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

public class ImageDownloader extends AsyncTask<String, Void, Bitmap> {
    /**
     * Target view, touched only in onPostExecute, which runs on the UI thread.
     */
    ImageView bmImage;

    public ImageDownloader(ImageView bmImage) {
        this.bmImage = bmImage;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        Bitmap mIcon11 = null;
        try {
            File file = new File(urldisplay);
            // Any string lacking "http" counts as a local path, so "/sdcard/a.jpg" is decoded in
            // place and never cached.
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

            // The cache name comes from AbstractActivity.md5 of the full URL, so a repeated URL
            // finds its file and skips the network.
            file = new File(dir, "" + AbstractActivity.md5(urldisplay));
            if (!file.exists()) {
                InputStream is = url.openStream();
                try {
                    OutputStream os = new FileOutputStream(file);
                    try {
                        byte[] bytes = new byte[max];
                        int len;
                        // read returns -1 only at end of stream, so chunks of up to 1024 bytes are
                        // copied until then.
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
            // decodeFile yields null for a file it cannot decode, and onPostExecute ignores that
            // null.
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            Log.e("Error",""+e.getMessage());
        }
        return mIcon11;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A null result leaves whatever image the view already showed.
        if (result != null) {
            bmImage.setImageBitmap(result);
        }
    }
}
