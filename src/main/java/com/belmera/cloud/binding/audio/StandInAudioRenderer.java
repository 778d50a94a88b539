/*
 * Accepts an audio format but plays nothing: setup only checks the layout, sample rate and frame
 * size, start and stop flip a flag, and decoded samples are discarded.
 */
package com.belmera.cloud.binding.audio;

import com.belmera.cloud.nvstream.av.audio.AudioRenderer;
import com.belmera.cloud.nvstream.jni.MoonBridge;

/** Stand-in for the stream's audio renderer, which is not rebuilt here: it takes the layout and drops the samples. */
public class StandInAudioRenderer implements AudioRenderer {
    public boolean playing;

    @Override
    public int setup(MoonBridge.AudioConfiguration audioConfiguration, int sampleRate, int samplesPerFrame) {
        // 0 means accepted; a zero or negative channel count, rate or frame size yields -1.
        return audioConfiguration.channelCount > 0 && sampleRate > 0 && samplesPerFrame > 0 ? 0 : -1;
    }

    @Override
    public void start() {
        playing = true;
    }

    @Override
    public void stop() {
        playing = false;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void playDecodedAudio(short[] audioData) {
    }
}
