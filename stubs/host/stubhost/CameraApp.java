// Stand-in for the phone's camera app, which the host lacks, as an ACTION_IMAGE_CAPTURE intent reaches it: it takes a
// photo (a plain 640 x 480 picture, as the host has no camera image), writes it as a JPEG to the output the intent asks
// for, and returns OK (or CANCELED when the output cannot be written).
package stubhost;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class CameraApp extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        BufferedImage photo = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics paint = photo.getGraphics();
        paint.setColor(Color.ORANGE);
        paint.fillRect(0, 0, 640, 480);
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            ImageIO.write(photo, "jpg", out);
            setResult(RESULT_OK);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
