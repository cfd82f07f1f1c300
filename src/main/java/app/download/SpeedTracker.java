/*
 * Tracks a download's progress figures: percent done, current and average speed, and estimated
 * time left. refresh runs under the task's lock, is skipped in states 4, 5, 6 and 7, and calls
 * updateSpeed and then updatePercent. updatePercent sets bytesDone from the task's byte ranges.
 * updateSpeed turns bytesDone into speeds, against a clock measured from startTime plus
 * elapsedBase. Callers read the public fields directly.
 */
package app.download;

import java.util.ArrayList;

public final class SpeedTracker
{
    public long elapsed;
    public long avgSpeed;
    public long etaMillis;
    public long speed;
    public double lastSpeed;
    public int percent;
    public long elapsedBase;
    public long lastSampleTime;
    public long lastBytes;
    public boolean isRecording;
    public long startTime;
    public long avgStartTime;
    public long bytesDone;
    public long lastSampleBytes;
    public long avgStartBytes;
    public long lastTime;
    public final DownloadTask2 task;
    public final StringBuilder progressBuilder;
    
    /**
     * Recording starts on, with the counters and sample times at zero.
     */
    public SpeedTracker(final DownloadTask2 task) {
        this.isRecording = true;
        this.startTime = 0L;
        this.lastSampleTime = 0L;
        this.avgStartTime = 0L;
        this.bytesDone = 0L;
        this.lastSampleBytes = 0L;
        this.avgStartBytes = 0L;
        this.progressBuilder = new StringBuilder();
        this.task = task;
    }

    /**
     * Reports whether the first live segment, or the first saved range, has passed 1 MiB (0x100000
     * bytes).
     */
    public final boolean hasLargeSegment() {
        DownloadTask segment = null;
        try {
            if (this.task.segments != null && !this.task.segments.isEmpty()) {
                segment = this.task.segments.get(0);
            }
        }
        catch (Exception ex) {}

        if (segment != null) {
            if (segment.bytesWritten > 0x100000L) return true;
        }

        if (this.task.savedRanges != null && !this.task.savedRanges.isEmpty()) {
            ByteRange range = this.task.savedRanges.get(0);
            if (range != null) {
                if (range.totalBytesRead > 0x100000L) return true;
            }
        }

        return false;
    }

    public final String getProgressText() {
        DownloadTask2 downloadTask2 = this.task;
        long totalSize = downloadTask2.info.downloadedBytes;
        // A size of zero or less, or Long.MAX_VALUE, counts as unknown and gives an empty string.
        if (totalSize <= 0L || totalSize == Long.MAX_VALUE) return "";
        return this.percent + "%";
    }

    public final void refresh() {
        DownloadTask2 task = this.task;
        synchronized (task) {
            TaskState status = this.task.status;
            if (status.state == 7 || status.state == 5 || status.state == 6 || status.state == 4) return;

            // Speed is computed before percent, so it works from the bytesDone left by the
            // previous refresh.
            this.updateSpeed();
            this.updatePercent();
        }
    }

    /**
     * Sums totalBytesRead over the non-null ranges from buildRanges(false); an exception there
     * leaves the total at whatever it had reached.
     */
    public final void updatePercent() {
        long totalRead = 0L;
        try {
            ArrayList<ByteRange> ranges = this.task.buildRanges(false);
            if (ranges != null) {
                totalRead = 0L;
                for (int i = 0; i < ranges.size(); ++i) {
                    ByteRange range = ranges.get(i);
                    if (range != null) {
                        totalRead += range.totalBytesRead;
                    }
                }
            } else {
                totalRead = 0L;
            }
        } catch (Exception e) { }

        // For data: URLs, bytesDone is not taken from the ranges here.
        if (!this.task.request.url.startsWith("data:") && this.bytesDone != totalRead) {
            this.bytesDone = totalRead;
        }

        DownloadTask2 progress = this.task;
        TaskState status = progress.status;
        if (status.byteProgress && progress.info.downloadedBytes > 0L) {
            // a size not known yet leaves the percent as it was
            this.percent = (int) (status.bytesDone * 100L / progress.info.downloadedBytes);
        }
        // When segments are present, the range total overrides the status-based figure; for
        // example, 500 of 2000 bytes gives 25.
        if (progress.segments != null) {
            long total = this.task.info.downloadedBytes;
            if (total > 0L) {
                this.percent = (int) (totalRead * 100L / total);
            }
        }
    }

    public final void updateSpeed() {
        long currentTime = System.currentTimeMillis();
        StringBuilder sb = this.progressBuilder;
        sb.setLength(0);
        if (this.task.segments != null) {
            for (int i = 0; i < this.task.segments.size(); i++) {
                if (this.task.segments != null && this.task.segments.get(i) != null) {
                    long bytes = this.task.segments.get(i).bytesWritten;
                } else if (this.task.segments.get(i) == null) {
                    ArrayList<ByteRange> ranges = this.task.savedRanges;
                    if (ranges != null && i < ranges.size() && this.task.savedRanges.get(i) != null) {
                        long saved = this.task.savedRanges.get(i).totalBytesRead;
                    }
                }
            }
        }
        this.elapsed = currentTime - this.startTime + this.elapsedBase;
        // speed since the last sample, in bytes per second
        long bytesSinceSample = this.bytesDone - this.lastSampleBytes;
        long timeSinceSample = this.elapsed - this.lastSampleTime;
        // Example: 2,000,000 bytes over 2,000 ms gives 1,000,000 bytes per second.
        double bps = (double) bytesSinceSample / (double) timeSinceSample * 1000.0;
        long newSpeed = (long) bps;
        if (this.speed != newSpeed) {
            this.speed = newSpeed;
        }
        if (timeSinceSample > 1000L) {
            if (newSpeed < 51200L) {
                this.task.options.getClass();
            } else if (newSpeed > 524288L) {
                this.task.options.getClass();
            } else {
                this.task.options.getClass();
            }
        }
        // the average speed is measured over windows of up to 20 seconds
        long avgElapsed = this.elapsed - this.avgStartTime;
        // A negative span, as when the clock goes back, also restarts the window.
        if ((avgElapsed > 20000L) || (avgElapsed < 0L)) {
            this.avgStartTime = this.elapsed;
            this.avgStartBytes = this.bytesDone;
        }
        long avgBytes = this.bytesDone - this.avgStartBytes;
        double avgBps = (double) avgBytes / (double) (this.elapsed - this.avgStartTime) * 1000.0;
        long newAvgSpeed = (long) avgBps;
        // The sample point moves only after more than 3 seconds have passed, or when the clock
        // went backwards, so the current speed spans the time since that last move.
        if ((timeSinceSample > 3000L) || (timeSinceSample < 0L)) {
            this.lastSampleTime = this.elapsed;
            this.lastSampleBytes = this.bytesDone;
        }
        DownloadTask2 task = this.task;
        long totalSize = task.info.downloadedBytes;
        if (newAvgSpeed > 0L) {
            long remaining = totalSize - this.bytesDone;
            if (remaining > 0L) {
                if (totalSize == Long.MAX_VALUE) {
                    // an unknown size has no remaining time
                    this.etaMillis = 0L;
                } else {
                    // Division runs before multiplication, so the estimate comes in whole seconds:
                    // 1,500,000 bytes left at 1,000,000 bytes per second gives 1000 ms.
                    this.etaMillis = remaining / newAvgSpeed * 1000L;
                }
            } else {
                this.etaMillis = 0L;
            }
        } else {
            this.etaMillis = 0L;
        }
        if (this.lastSpeed != (double) this.speed) {
            this.lastSpeed = (double) this.speed;
        }
        this.avgSpeed = newAvgSpeed;
    }
}
