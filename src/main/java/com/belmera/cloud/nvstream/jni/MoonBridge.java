/*
 * Holds only the audio layout type, whose channel count is fixed when it is constructed.
 */
package com.belmera.cloud.nvstream.jni;

/** The streaming engine's types that the renderers name. */
public abstract class MoonBridge {
    /** The audio layout a stream plays. */
    public static final class AudioConfiguration {
        public final int channelCount;

        public AudioConfiguration(int channelCount) {
            this.channelCount = channelCount;
        }
    }
}
