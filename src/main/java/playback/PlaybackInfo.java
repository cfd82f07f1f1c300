package playback;

/**
 * Where one playlist item was left: the position in milliseconds that playback resumes from.
 */
public final class PlaybackInfo {
    /**
     * Milliseconds; the default 0 resumes from the start.
     */
    public int position;
}
