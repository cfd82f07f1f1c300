package progress;

/**
 * One span of a segmented progress bar: start and end measured against stride (the whole).
 */
public final class Segment {

    public final long start;
    public final long end;
    /**
     * The whole; for example, start 25, end 50 and stride 100 cover the second quarter.
     */
    public final long stride;

    public Segment(long start, long end, long stride) {
        this.start = start;
        this.end = end;
        this.stride = stride;
    }
}
