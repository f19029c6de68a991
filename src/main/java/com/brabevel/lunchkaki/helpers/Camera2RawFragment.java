/*
 * Opens the front camera, or the first listed one if none faces front, and streams a preview into
 * an AutoFitTextureView. The record button grabs five bitmaps from that view into
 * MyProfileActivity.list_images, 200 ms apart, then sets MyProfileActivity.saveAnimation and
 * finishes the activity. A preview needs both an open CameraDevice and an available
 * SurfaceTexture, so startPreview is called from both callbacks and returns until both exist.
 * Camera callbacks and frame timing run on one main-looper Handler, which onPause clears while
 * closing the camera. A failure to open or configure finishes the hosting activity.
 */
package com.brabevel.lunchkaki.helpers;

import android.app.Fragment;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.brabevel.lunchkaki.R;
import com.brabevel.lunchkaki.activities.MyProfileActivity;

import java.util.Collections;

/**
 * Front-camera preview; the record button (enabled once the camera is open) takes five frames of it for the animated
 * avatar (MyProfileActivity uploads them). The camera opens at once; the preview starts when the view's surface is there too.
 */
public class Camera2RawFragment extends Fragment implements TextureView.SurfaceTextureListener {

    /**
     * With a frame taken on each try, frames fall at 0, 200, 400, 600 and 800 ms, each 480 px
     * wide.
     */
    private static final int FRAMES = 5, FRAME_INTERVAL_MS = 200, FRAME_WIDTH = 480;

    /**
     * Main looper, so the camera callbacks and frame grabs may touch views directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AutoFitTextureView mTextureView;
    private View mRecordButton;
    private CameraDevice mCameraDevice;
    private Size mPreviewSize;

    public static Camera2RawFragment newInstance() {
        return new Camera2RawFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera2_raw, container, false);
        mTextureView = view.findViewById(R.id.texture);
        mRecordButton = view.findViewById(R.id.record);
        mRecordButton.setOnClickListener(button -> {
            // Disabled so a second tap cannot restart the capture; frames from an earlier take are
            // cleared.
            button.setEnabled(false);
            MyProfileActivity.list_images.clear();
            captureFrame();
        });
        return view;
    }

    /** Until the preview shows a frame there is none to take: the recording waits for five. */
    private void captureFrame() {
        if (mTextureView.isAvailable())
            MyProfileActivity.list_images.add(mTextureView.getBitmap(FRAME_WIDTH, FRAME_WIDTH * mTextureView.getHeight() / mTextureView.getWidth()));
        // A try with no surface adds nothing, so the loop keeps going until five frames exist.
        if (MyProfileActivity.list_images.size() < FRAMES) {
            mHandler.postDelayed(this::captureFrame, FRAME_INTERVAL_MS);
        } else {
            MyProfileActivity.saveAnimation = 1;
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stays disabled until onOpened, so capture never starts without a camera.
        mRecordButton.setEnabled(false);
        // Set on each resume, so startPreview runs once the surface appears.
        mTextureView.setSurfaceTextureListener(this);
        openCamera();
    }

    @Override
    public void onPause() {
        // Drops pending frame grabs, so none run after the pause.
        mHandler.removeCallbacksAndMessages(null);
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        super.onPause();
    }

    private void openCamera() {
        try {
            CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            String cameraId = null;
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // The first id is taken as a fallback and any front-facing one replaces it, so
                // among several front cameras the last one listed wins. An empty list leaves
                // cameraId null, and the lookup below throws into the catch.
                if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT)) cameraId = id;
            }
            StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            mPreviewSize = null;
            for (Size size : map.getOutputSizes(SurfaceTexture.class)) {
                // Keeps the largest area with width at most 1280: 1920×1080 is skipped, and
                // 1280×720 beats 640×480. If no size qualifies, mPreviewSize stays null and the
                // next line throws into the catch.
                if (size.getWidth() <= 1280 && (mPreviewSize == null || size.getWidth() * size.getHeight() > mPreviewSize.getWidth() * mPreviewSize.getHeight())) mPreviewSize = size;
            }
            // Sensor sizes are landscape; the screen is portrait.
            mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    mCameraDevice = camera;
                    mRecordButton.setEnabled(true);
                    // Starts the preview at once if the surface is already there; otherwise
                    // onSurfaceTextureAvailable does.
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    mCameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    // An error closes the camera as a disconnect does, then ends the screen.
                    onDisconnected(camera);
                    getActivity().finish();
                }
            }, mHandler);
        } catch (Exception e) {
            // No usable camera (or no permission): nothing to record with.
            e.printStackTrace();
            getActivity().finish();
        }
    }

    private void startPreview() {
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        // Whichever of the two arrives second makes this call succeed.
        if (mCameraDevice == null || texture == null) return;
        try {
            // Matches the buffer to the chosen preview size instead of the texture's default.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            Surface surface = new Surface(texture);
            final CaptureRequest.Builder request = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(surface);
            mCameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        // The camera may have been closed by onPause between the session request
                        // and this callback.
                        if (mCameraDevice != null) session.setRepeatingRequest(request.build(), null, mHandler);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    getActivity().finish();
                }
            }, mHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        startPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
