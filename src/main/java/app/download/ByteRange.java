/*
 * A value holder for one byte span of a download: its start and end, the bytes read so far, and an
 * original start byte kept beside the current one. Every field but lastReadPosition is final.
 */
package app.download;

public final class ByteRange {

    public long lastReadPosition; 
    public final long startBytes; 
    public final long endBytes; 
    public final long totalBytesRead;
    public final long origByteStart; // original start byte

    public ByteRange(long startBytes, long endBytes, long totalBytesRead, long origByteStart) {
        this.startBytes = startBytes;
        this.endBytes = endBytes;
        this.totalBytesRead = totalBytesRead;
        this.origByteStart = origByteStart;
    }

    /**
     * Only this form sets lastReadPosition; the four-argument constructor leaves it at 0.
     */
    public ByteRange(long startBytes, long endBytes, long totalBytesRead, long origByteStart, long lastReadPosition) {
        this(startBytes, endBytes, totalBytesRead, origByteStart);
        this.lastReadPosition = lastReadPosition; 
    }

    @Override
    public String toString() {

        // lastReadPosition is left out; fields go one per line, with no trailing newline after the
        // last.
        StringBuilder sb = new StringBuilder();
        sb.append("startBytes: ").append(startBytes).append('\n');
        sb.append("endBytes: ").append(endBytes).append('\n');
        sb.append("totalBytesRead: ").append(totalBytesRead).append('\n');
        sb.append("origByteStart: ").append(origByteStart);
        return sb.toString();
    }
}
