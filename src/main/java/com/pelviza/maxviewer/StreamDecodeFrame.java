package com.pelviza.maxviewer;

/**
 * A decoded frame handed to RenderStreamFrame; frames are drawn by StreamDecoder, so it holds nothing.
 */
public class StreamDecodeFrame {
}
