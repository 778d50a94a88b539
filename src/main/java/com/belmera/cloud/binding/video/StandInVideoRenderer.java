/*
 * Accepts a video format and shows a text view in place of decoded frames. setup checks the size
 * and rate and writes the game title and the format into the view, and start and stop switch the
 * view's colours. Every decode unit is reported as handled and is dropped.
 */
package com.belmera.cloud.binding.video;

import android.graphics.Color;
import android.widget.TextView;

import com.belmera.cloud.nvstream.av.video.VideoDecoderRenderer;

/**
 * Stand-in for the stream's video decoder and renderer, which are not rebuilt here: it takes the stream's
 * format and shows a plain surface naming the game instead of decoded frames. Decode units are dropped.
 */
public class StandInVideoRenderer extends VideoDecoderRenderer {
    public static final int MAX_WIDTH = 3840, MAX_HEIGHT = 2160;
    private final TextView surface;
    private final String title;

    public StandInVideoRenderer(TextView surface, String title) {
        this.surface = surface;
        this.title = title;
    }

    /** 0 when the format can be shown; -1 for a size no decoder of this device would take. */
    @Override
    public int setup(int pixelFormat, int width, int height, int redrawRate) {
        // Bounds are inclusive: 3840×2160 passes, while 4096×2160 or a rate of 0 returns -1
        // without touching the view.
        if (surface == null || width <= 0 || height <= 0 || width > MAX_WIDTH || height > MAX_HEIGHT || redrawRate <= 0) {
            return -1;
        }
        // For 1920, 1080 and 60 the view shows the title, then "1920×1080 · 60 fps" on the next
        // line.
        surface.setText(title + "\n" + width + "×" + height + " · " + redrawRate + " fps");
        return 0;
    }

    @Override
    public void start() {
        surface.setBackgroundColor(Color.rgb(0x1b, 0x3a, 0x4b));
        surface.setTextColor(Color.WHITE);
    }

    @Override
    public void stop() {
        surface.setBackgroundColor(Color.BLACK);
    }

    @Override
    public void cleanup() {
    }

    @Override
    public int submitDecodeUnit(byte[] indata, int inoffset, int inlength, int decodeUnitType, int frameNumber,
                                char frameType, long frameHostProcessingLatency, long receiveTimeMs) {
        // Every unit gets 0, and its bytes are never read.
        return 0;
    }

    @Override
    public int getCapabilities() {
        return 0;
    }
}
