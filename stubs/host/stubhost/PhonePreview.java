// Stand-in for the phone's display as a TextureView meets it (registered in robolectric.properties): the host draws no
// hardware layers, so a TextureView never gets the SurfaceTexture a phone gives it once it is laid out. Here it gets one
// when it takes its size, and its listener is told, as on a phone; getBitmap then gives frames of the asked size (blank,
// as the host's camera draws no image).
package stubhost;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class PhonePreview extends ShadowTextureView {
    @RealObject
    private TextureView view;

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        reflector(TextureViewReflector.class, view).onSizeChanged(width, height, oldWidth, oldHeight);
        if (view.getSurfaceTexture() == null && width > 0 && height > 0) {
            SurfaceTexture surface = new SurfaceTexture(false);
            view.setSurfaceTexture(surface);
            if (view.getSurfaceTextureListener() != null)
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }
}
