package task;

import java.util.List;

import model.VideoModel;

/**
 * The clips to decode, in the order they play.
 */
public class DecodeRequest {
    private final List<VideoModel> clips;

    public DecodeRequest(List<VideoModel> clips) {
        this.clips = clips;
    }

    public List<VideoModel> getClips() {
        return clips;
    }
}
