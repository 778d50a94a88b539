package com.belmera.cloud.nvstream.av.audio;

import com.belmera.cloud.nvstream.jni.MoonBridge;

/**
 * Classes implementing this interface can be registered to handle playback
 */
public interface AudioRenderer {
    /**
     * set up
     *
     * @param audioConfiguration audio Configuration
     * @param sampleRate         sample Rate
     * @param samplesPerFrame    samples Per Frame
     * @return return code
     */
    int setup(MoonBridge.AudioConfiguration audioConfiguration, int sampleRate, int samplesPerFrame);

    /**
     * start
     */
    void start();

    /**
     * stop
     */
    void stop();

    /**
     * cleanup
     */
    void cleanup();

    /**
     * play decoded audio
     *
     * @param audioData audio data
     */
    void playDecodedAudio(short[] audioData);
}
