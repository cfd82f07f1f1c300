/*
 * Run by VideoBuffer to enable its play button: type 0 enables it, and any other type, including
 * the 1 posted after each downloaded chunk, does nothing.
 */
package app.video;

public final class VideoAction implements Runnable {
    public final int type;
    public final VideoBuffer buffer;

    public VideoAction(VideoBuffer buffer, int type) {
        this.type = type;
        this.buffer = buffer;
    }

    @Override
    public final void run() {
        int type = this.type;
        VideoBuffer buffer = this.buffer;
        switch (type) {
            case 0 -> buffer.playButton.setEnabled(true);
            default -> { }
        }
    }
}
