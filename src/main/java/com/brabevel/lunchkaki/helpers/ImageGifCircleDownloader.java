/*
 * Downloads a GIF by URL and plays it in an ImageView through GifCircleAnimationDrawable.
 * doInBackground only fetches the file into a lunchkaki cache folder under
 * AbstractActivity.gif_self's cache directory and returns it. A file already named from
 * AbstractActivity.md5 of the URL is reused without downloading. onPostExecute then builds the
 * drawable from that file on the UI thread, starts it and sets it on the view. Every input is
 * parsed as a URL, so a plain path fails in new URL and yields null.
 */
package com.brabevel.lunchkaki.helpers;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.brabevel.lunchkaki.activities.AbstractActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ImageGifCircleDownloader  extends AsyncTask<String, Void, File> {

    /**
     * Holds the drawable built in onPostExecute. It stays null until then, or for good if the
     * result is null.
     */
    GifCircleAnimationDrawable gif;
    ImageView bmImage;

    public ImageGifCircleDownloader(ImageView bmImage) {
        this.bmImage = bmImage;
    }

    @Override
    protected File doInBackground(String... urls) {
        String urldisplay = urls[0];
        File file = null;
        try {
            int max = 1024;
            String path = AbstractActivity.gif_self.getCacheDir().getPath() + "/lunchkaki";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            URL url = new URL(urldisplay);
            // Same URL, same cache file, so an existing file skips the network.
            file = new File(dir, "" +  AbstractActivity.md5(urldisplay));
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
        } catch (Exception e) {
            e.printStackTrace();
            // The stack trace is printed and the null result tells onPostExecute to do nothing.
            file = null;
        }
        // The result is null after any exception, so onPostExecute decodes only a whole download.
        return file;
    }

    @Override
    protected void onPostExecute(File result) {
        if (result != null) {
            try {
                // If building or starting the drawable throws, the exception is printed and the
                // view keeps its previous content.
                gif = new GifCircleAnimationDrawable(result);
                // One-shot is turned off before start, so the drawable is set up to keep looping.
                gif.setOneShot(false);
                gif.start();
                bmImage.setImageDrawable(gif);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
