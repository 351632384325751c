/*
 * Wraps one MediaCodec video decoder. init builds it for H.264 or, with mediaFormat 1, for HEVC,
 * and starts a thread that drains decoded frames to the current surface. Input comes in two calls
 * on the same index, getInputBuffer and then queueInputBuffer, which copy from a private direct
 * buffer into a codec buffer. init first calls uninit, which stops the thread and releases the
 * codec, so it can be called again to rebuild. Frame and input times are kept for one second to
 * report the frame rate and bit rate.
 */
package com.pelviza.maxviewer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Decodes the stream with MediaCodec onto the display surface. The native library fills the
 * buffer of a slot (getInputBuffer, bytes put from position 0) and hands it over with
 * queueInputBuffer; a thread releases the decoded frames to the surface.
 */
public class StreamDecoder {
    private static final String TAG = "StreamDecoder";

    /**
     * 1 when the decoder is HEVC, 0 for H.264; set only after a successful init.
     */
    public int mediaFormat = 0;

    /**
     * Volatile because the output thread reads it for every frame while setSurface may change it
     * from another thread.
     */
    private volatile Surface surface;
    private MediaCodec codec;
    private ByteBuffer[] slots;
    private int slotSize;
    private Thread outputThread;
    /**
     * Cleared by uninit to end the drain loop; volatile so the output thread sees it.
     */
    private volatile boolean running;
    // times of decoded frames, and times and sizes of queued input, kept for one second
    private final ArrayDeque<Long> frameTimes = new ArrayDeque<>();
    private final ArrayDeque<long[]> inputBytes = new ArrayDeque<>();

    /**
     * A running decoder moves to a new surface (the view was shown again); with none it keeps
     * decoding without drawing.
     */
    public synchronized void setSurface(Surface surface) {
        this.surface = surface;
        if (codec != null && surface != null) {
            try {
                codec.setOutputSurface(surface);
            } catch (RuntimeException e) {
                Log.e(TAG, "setOutputSurface", e);
            }
        }
    }

    public int checkH265() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            // Only decoders count; returns 1 if any of them lists the HEVC type, else 0.
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) return 1;
            }
        }
        return 0;
    }

    public synchronized int init(int width, int height, int mediaFormat, int numBuffers, Context ctx) {
        uninit();
        String mime = mediaFormat == 1 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        // Each slot is the size of one uncompressed 4:2:0 frame, e.g. 1920x1080 gives 3,110,400
        // bytes, and is also the largest input size given to the codec.
        slotSize = width * height * 3 / 2;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, slotSize);
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, surface, null, 0);
            codec.start();
        } catch (Exception e) {
            Log.e(TAG, "init " + mime + " " + width + "x" + height + " failed", e);
            if (codec != null) codec.release();
            codec = null;
            return -1;
        }
        this.mediaFormat = mediaFormat;
        // At least one slot, even for a numBuffers of 0 or less; slots are allocated on first use
        // in getInputBuffer.
        slots = new ByteBuffer[Math.max(numBuffers, 1)];
        running = true;
        // The thread drains this instance rather than the field, so a later init does not hand it
        // the new codec.
        final MediaCodec c = codec;
        outputThread = new Thread(() -> drain(c), "StreamDecoderOutput");
        outputThread.start();
        Log.i(TAG, "init " + mime + " " + width + "x" + height + " buffers " + slots.length);
        return 0;
    }

    private void drain(MediaCodec c) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (running) {
                // The 10000 µs timeout makes the loop recheck running at least every 10 ms.
                int index = c.dequeueOutputBuffer(info, 10000);
                if (index >= 0) {
                    // Renders only when a surface is set; otherwise the frame is released undrawn,
                    // so decoding goes on.
                    c.releaseOutputBuffer(index, surface != null);
                    synchronized (frameTimes) {
                        frameTimes.add(SystemClock.elapsedRealtime());
                    }
                }
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "output stopped", e);
        }
    }

    public synchronized ByteBuffer getInputBuffer(int index) {
        if (slots == null || index < 0 || index >= slots.length) return null;
        // Allocated once and reused; clear puts the position at 0, so the caller writes from the
        // start, and queueInputBuffer reads the written length from the position.
        if (slots[index] == null) slots[index] = ByteBuffer.allocateDirect(slotSize);
        slots[index].clear();
        return slots[index];
    }

    public synchronized void queueInputBuffer(int index) {
        if (codec == null || slots == null || index < 0 || index >= slots.length || slots[index] == null) return;
        ByteBuffer src = slots[index];
        int size = src.position();
        // Nothing was written, so nothing is queued.
        if (size == 0) return;
        // Waits up to 10 ms for a free codec buffer; if none frees up, this frame is dropped.
        int in = codec.dequeueInputBuffer(10000);
        if (in < 0) {
            Log.w(TAG, "no input buffer, frame dropped");
            return;
        }
        ByteBuffer dst = codec.getInputBuffer(in);
        dst.clear();
        src.flip();
        dst.put(src);
        // Elapsed milliseconds times 1000 gives the presentation time in microseconds.
        codec.queueInputBuffer(in, 0, size, SystemClock.elapsedRealtime() * 1000, 0);
        synchronized (frameTimes) {
            // Guarded by the frameTimes lock, like the frame times, because getBitRate reads it
            // from other threads.
            inputBytes.add(new long[]{SystemClock.elapsedRealtime(), size});
        }
    }

    public synchronized void uninit() {
        if (codec == null) return;
        running = false;
        try {
            // Waits at most one second for the drain loop to see running cleared.
            outputThread.join(1000);
        } catch (InterruptedException ignored) {
        }
        try {
            codec.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, "stop", e);
        }
        codec.release();
        codec = null;
        // With the slots gone, getInputBuffer returns null until the next init.
        slots = null;
        Log.i(TAG, "uninit");
    }

    private void dropOld() {
        // Entries one second old or older are removed; callers hold the frameTimes lock.
        long since = SystemClock.elapsedRealtime() - 1000;
        while (!frameTimes.isEmpty() && frameTimes.peek() <= since) frameTimes.poll();
        while (!inputBytes.isEmpty() && inputBytes.peek()[0] <= since) inputBytes.poll();
    }

    public int getFrameRate() {
        synchronized (frameTimes) {
            dropOld();
            // Frames released in the last second, i.e. frames per second.
            return frameTimes.size();
        }
    }

    public int getBitRate() {
        synchronized (frameTimes) {
            dropOld();
            long bytes = 0;
            for (long[] b : inputBytes) bytes += b[1];
            // Bytes from the last second times 8 over 1000 gives kilobits per second; e.g. 250,000
            // bytes gives 2000.
            return (int) (bytes * 8 / 1000);
        }
    }

    public void initFrameInfo() {
        synchronized (frameTimes) {
            // Empties both histories, so both rates start again from zero.
            frameTimes.clear();
            inputBytes.clear();
        }
    }
}
