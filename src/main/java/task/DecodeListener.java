package task;

/**
 * What a decoder reports, on its own thread.
 */
public interface DecodeListener {
    /** The decoder's EGL surface is current; frames follow. */
    void onPrepared();

    /** The size of the frames that follow, rotation applied. */
    void onSizeChanged(int width, int height);

    /** A frame is in the shared external texture, at ptsUs on the joined timeline. */
    void onFrameAvailable(int textureId, long ptsUs);
}
