package com.belmera.cloud.nvstream.av.video;

/**
 * Encoded video arrives through submitDecodeUnit as the bytes from inoffset for inlength in
 * indata, not the whole array. setup and submitDecodeUnit report their outcome as an int return
 * code.
 */
public abstract class VideoDecoderRenderer {
    /**
     * set up
     *
     * @param pixelFormat   pixel format
     * @param width         width
     * @param height        height
     * @param redrawRate    redraw rate
     * @return return code
     */
    public abstract int setup(int pixelFormat, int width, int height, int redrawRate);

    /**
     * start
     */
    public abstract void start();

    /**
     * stop
     */
    public abstract void stop();

    /**
     * cleanup
     */
    public abstract void cleanup();

    /**
     * submit decode unit
     *
     * @param indata            input data
     * @param inoffset          input data offset
     * @param inlength          input data length
     * @param decodeUnitType    decode unit type
     * @param frameNumber       frame number
     * @param frameType         frame type
     * @param frameHostProcessingLatency    frame host processing latency
     * @param receiveTimeMs     receive time
     * @return return code
     */
    public abstract int submitDecodeUnit(byte[] indata, int inoffset, int inlength, int decodeUnitType, int frameNumber, char frameType, long frameHostProcessingLatency, long receiveTimeMs);

    /**
     * get capabilities
     *
     * @return capabilities
     */
    public abstract int getCapabilities();
}
