/*
 * Downloads a GIF by URL and plays it in an ImageView through GifAnimationDrawable. doInBackground
 * only fetches the file into a lunchkaki folder under the cache directory of
 * AbstractActivity.gif_self and returns it. A file already named from AbstractActivity.md5 of the
 * URL is reused without downloading. onPostExecute runs on the UI thread and turns a non-null file
 * into a drawable. It starts the drawable and places it in the view. Each input is parsed as a
 * URL, so a local path fails and returns null.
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

public class ImageGifDownloader extends AsyncTask<String, Void, File> {

    /**
     * Set in onPostExecute. It stays null while the task runs, or if there is no file.
     */
    GifAnimationDrawable gif;
    ImageView bmImage;

    public ImageGifDownloader(ImageView bmImage) {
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
            // The cache name depends only on the URL text, so two identical URLs share one file.
            file = new File(dir, "" +  AbstractActivity.md5(urldisplay));
            if (!file.exists()) {
                InputStream is = url.openStream();
                try {
                    OutputStream os = new FileOutputStream(file);
                    try {
                        byte[] bytes = new byte[max];
                        int len;
                        // Copies in 1024-byte chunks until read signals end of stream with -1.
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
            file = null;
        }
        // The result is null after any exception, for example from a malformed URL or a download
        // cut short.
        return file;
    }

    @Override
    protected void onPostExecute(File result) {
        if (result != null) {
            try {
                // A Resources.NotFoundException or IOException here is printed, and the view is
                // left as it was.
                gif = new GifAnimationDrawable(result);
                // With one-shot off, the drawable is started to repeat rather than stop after one
                // pass.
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
