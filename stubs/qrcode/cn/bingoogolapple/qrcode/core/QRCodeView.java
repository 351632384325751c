// Stand-in for the unserved QR scanner library (cn.bingoogolapple.qrcode), written from
// ScanActivity's calls: it shows the back camera's preview, hands its frames to the subclass to
// decode and reports one result per spotting.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.IOException;

public abstract class QRCodeView extends RelativeLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    // Average luminance (0..255) of a preview frame below which the scene counts as dark.
    private static final int DARK_LEVEL = 60;

    protected Camera mCamera;
    private Camera.Size mPreviewSize;
    private final SurfaceView mPreview;
    private final ScanBoxView mScanBoxView;
    private Delegate mDelegate;
    private boolean mSpotting, mSurfaceReady, mDark;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPreview = new SurfaceView(context);
        mPreview.getHolder().addCallback(this);
        mScanBoxView = new ScanBoxView(context);
        addView(mPreview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mScanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public ScanBoxView getScanBoxView() {
        return mScanBoxView;
    }

    public void hiddenScanRect() {
        mScanBoxView.setVisibility(GONE);
    }

    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        // The camera's default preview size is kept and no focus mode is set, unlike the library,
        // which picks a preview size close to the screen's and keeps the camera focusing.
        mPreviewSize = mCamera.getParameters().getPreviewSize();
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        mCamera.setDisplayOrientation(portrait ? 90 : 0);
        mCamera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mPreview.getHolder());
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
        }
    }

    /** Opens the camera if needed and spots until one code is read; the next spotting needs another call. */
    public void startSpotAndShowRect() {
        startCamera();
        mScanBoxView.setVisibility(VISIBLE);
        mSpotting = true;
    }

    public void stopCamera() {
        mSpotting = false;
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
    }

    public void openFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void closeFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(mode);
        try {
            mCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            // a camera without a flash refuses the mode
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        int pixels = mPreviewSize == null ? 0 : mPreviewSize.width * mPreviewSize.height;
        if (mDelegate == null || data == null || pixels == 0 || data.length < pixels) {
            return;
        }
        long sum = 0;
        for (int i = 0; i < pixels; i += 10) {
            sum += data[i] & 0xFF;
        }
        boolean dark = sum / ((pixels + 9) / 10) < DARK_LEVEL;
        if (dark != mDark) {
            mDark = dark;
            mDelegate.onCameraAmbientBrightnessChanged(dark);
        }
        if (!mSpotting) {
            return;
        }
        // The frame is decoded right here in the preview callback, unlike the library, which hands
        // each frame to a background task before reporting the result.
        String result = processData(data, mPreviewSize.width, mPreviewSize.height);
        if (result != null) {
            mSpotting = false;
            mDelegate.onScanQRCodeSuccess(result);
        }
    }

    /** Decodes an NV21 preview frame; null when it holds no readable code. */
    protected abstract String processData(byte[] data, int width, int height);

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
