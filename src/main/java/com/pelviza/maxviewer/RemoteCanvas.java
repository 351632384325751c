package com.pelviza.maxviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The remote desktop's display: a SurfaceView the stream is decoded onto, stretched over
 * displayWidth x displayHeight (display coordinates, which the pointer uses) and zoomed and
 * panned inside the frame, plus the soft cursor drawn over it.
 */
public class RemoteCanvas implements SurfaceHolder.Callback {
    private static final String TAG = "RemoteCanvas";

    public SurfaceView view;
    public StreamDecoder streamDecoder;
    public MaxviewerCommunicator communicator;
    public Handler handler;
    public View softCursor;

    public int displayWidth, displayHeight;
    // height of the display hidden at the bottom by a keyboard
    public int softinput_height = 0;
    // screen pixels of the zoomed display scrolled off to the left and top
    public int panX, panY;

    private final FrameLayout frame;
    private float zoom = 1f;
    private boolean laidOut = false;
    private int cursorX, cursorY;

    public RemoteCanvas(FrameLayout frame, Handler handler, MaxviewerCommunicator communicator) {
        this.frame = frame;
        this.handler = handler;
        this.communicator = communicator;
        Context context = frame.getContext();

        streamDecoder = new StreamDecoder();
        communicator.streamDecoderSet(streamDecoder);

        view = new SurfaceView(context);
        view.getHolder().addCallback(this);
        frame.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        float density = context.getResources().getDisplayMetrics().density;
        softCursor = new SoftCursor(context);
        softCursor.setVisibility(View.GONE);
        frame.addView(softCursor, new FrameLayout.LayoutParams((int) (12 * density), (int) (18 * density)));

        // Size changes of the frame (rotation, a keyboard) come back as message 21.
        frame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (r - l != or - ol || b - t != ob - ot) {
                    RemoteCanvas.this.handler.obtainMessage(21, r - l, b - t).sendToTarget();
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        streamDecoder.setSurface(holder.getSurface());
        handler.sendEmptyMessage(3);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        streamDecoder.setSurface(null);
    }

    /**
     * Stretches the remote size over the display and sets the remote pixels per display pixel.
     * Before the frame is laid out the screen size stands in for it.
     */
    public void calcRemoteGeometry() {
        if (displayWidth <= 0 || displayHeight <= 0) {
            displayWidth = frame.getWidth();
            displayHeight = frame.getHeight();
            if (displayWidth <= 0 || displayHeight <= 0) {
                DisplayMetrics dm = frame.getResources().getDisplayMetrics();
                displayWidth = dm.widthPixels;
                displayHeight = dm.heightPixels;
            } else {
                laidOut = true;
            }
        }
        if (communicator.remoteWidth > 0 && communicator.remoteHeight > 0) {
            communicator.adjustScaleX = (float) communicator.remoteWidth / displayWidth;
            communicator.adjustScaleY = (float) communicator.remoteHeight / displayHeight;
        }
        Log.i(TAG, "remote " + communicator.remoteWidth + "x" + communicator.remoteHeight + " on "
                + displayWidth + "x" + displayHeight + " scale " + communicator.adjustScaleX + "," + communicator.adjustScaleY);
        applyZoom();
    }

    /**
     * Message 21: the frame is now width x height. The same width with less height means the
     * bottom is covered; anything else is a new display size.
     */
    public void updateLayoutSizeProc(int width, int height) {
        if (width <= 0 || height <= 0) return;
        if (!laidOut || width != displayWidth || height > displayHeight) {
            laidOut = true;
            displayWidth = width;
            displayHeight = height;
            softinput_height = 0;
            calcRemoteGeometry();
        } else {
            softinput_height = displayHeight - height;
            setPan(panX, panY);
        }
    }

    public float getZoomFactor() {
        return zoom;
    }

    /**
     * Multiplies the zoom (kept within 1..4) around the screen point focusX, focusY, which stays
     * over the same part of the display.
     */
    public void zoom(float factor, float focusX, float focusY) {
        float x = (focusX + panX) / zoom, y = (focusY + panY) / zoom;
        zoom = Math.max(1f, Math.min(4f, zoom * factor));
        applyZoom();
        setPan((int) (x * zoom - focusX), (int) (y * zoom - focusY));
    }

    public void relativePan(int dx, int dy) {
        setPan(panX + dx, panY + dy);
    }

    /**
     * Pans just enough that the display point x, y is on the visible part of the screen.
     */
    public void movePanToMakePointerVisible(int x, int y) {
        int sx = (int) (x * zoom) - panX, sy = (int) (y * zoom) - panY;
        int visibleHeight = displayHeight - softinput_height;
        int px = panX, py = panY;
        if (sx < 0) px += sx;
        else if (sx >= displayWidth) px += sx - displayWidth + 1;
        if (sy < 0) py += sy;
        else if (sy >= visibleHeight) py += sy - visibleHeight + 1;
        if (px != panX || py != panY) setPan(px, py);
    }

    /**
     * Shows the soft cursor with its tip at the display point x, y.
     */
    public void updateSoftCursorPosition(int x, int y) {
        cursorX = x;
        cursorY = y;
        softCursor.setTranslationX(x * zoom - panX);
        softCursor.setTranslationY(y * zoom - panY);
        softCursor.setVisibility(View.VISIBLE);
    }

    private void applyZoom() {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = (int) (displayWidth * zoom);
        lp.height = (int) (displayHeight * zoom);
        view.setLayoutParams(lp);
        setPan(panX, panY);
    }

    private void setPan(int x, int y) {
        int maxX = (int) (displayWidth * zoom) - displayWidth;
        int maxY = (int) (displayHeight * zoom) - displayHeight + softinput_height;
        panX = Math.max(0, Math.min(x, maxX));
        panY = Math.max(0, Math.min(y, maxY));
        view.setTranslationX(-panX);
        view.setTranslationY(-panY);
        if (softCursor.getVisibility() == View.VISIBLE) {
            updateSoftCursorPosition(cursorX, cursorY);
        }
    }

    private static class SoftCursor extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path arrow = new Path();

        SoftCursor(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            arrow.reset();
            arrow.moveTo(1, 1);
            arrow.lineTo(1, h - 1);
            arrow.lineTo(w * 0.35f, h * 0.7f);
            arrow.lineTo(w - 1, h * 0.7f);
            arrow.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawPath(arrow, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawPath(arrow, paint);
        }
    }
}
