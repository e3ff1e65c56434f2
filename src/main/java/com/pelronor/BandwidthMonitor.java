/*
 * Estimates download bandwidth from byte counts and durations by averaging valid samples in
 * batches of five, or two while quality is still unknown, and maps the average to a SignalLevel.
 * recordSample updates the shared running state under the object lock. When the level changes, the
 * registered listener is told through the app store's executor.
 */
package com.pelronor;

public class BandwidthMonitor {
    public static final int SAMPLE_COUNT = 5;
    public static final int EARLY_SAMPLE_COUNT = 2;

    public SignalLevel quality = SignalLevel.UNKNOWN;
    public int totalSpeed = 0;
    public int sampleCount = 0;
    public int averageSpeed = 0;

    public IndexSelectListener listener;

    public static final int BITS_PER_BYTE = 8;
    public static final int POOR_THRESHOLD = 150;
    public static final int MODERATE_THRESHOLD = 550;
    public static final int GOOD_THRESHOLD = 2000;
    /**
     * getInstance creates this lazily with double-checked locking. reset clears it, so the next
     * getInstance builds a monitor with zeroed state.
     */
    public static BandwidthMonitor instance = null;
    public static final long MIN_VALID_KBPS = 10;

    public static BandwidthMonitor getInstance() {
        if (instance == null) {
            synchronized (BandwidthMonitor.class) {
                if (instance == null) {
                    instance = new BandwidthMonitor();
                }
            }
        }
        return instance;
    }

    public static void reset() {
        if (instance != null) {
            instance = null;
        }
    }

    public int getAverageSpeed() {
        return averageSpeed;
    }

    public synchronized void recordSample(long bytesReceived, long durationMillis) {

        // Drops samples under 20,000 bytes or with zero duration, which also keeps the division
        // below from dividing by zero.
        if (durationMillis == 0 || bytesReceived < 20*1000)
            return;


        // Bytes per millisecond times 8 gives kilobits per second; for example, 100,000 bytes in
        // 400 ms gives 250 * 8 = 2000.
        double currentSpeed = (1.0 * bytesReceived /durationMillis) * BITS_PER_BYTE;

        if(currentSpeed < MIN_VALID_KBPS)
            return;
        // This is an incremental mean, truncated to int at each step: with totalSpeed 100 after
        // one sample, a new 300 gives (100 * 1 + 300) / 2 = 200.
        totalSpeed = (int) ((totalSpeed * sampleCount + currentSpeed) / ++sampleCount);
        if (sampleCount == SAMPLE_COUNT || (quality == SignalLevel.UNKNOWN && sampleCount == EARLY_SAMPLE_COUNT)) {
            SignalLevel previousQuality = quality;
            averageSpeed = totalSpeed;
            if (averageSpeed <= 0) {
                quality = SignalLevel.UNKNOWN;
            } else if (averageSpeed < POOR_THRESHOLD) {
                quality = SignalLevel.POOR;
            } else if (averageSpeed < MODERATE_THRESHOLD) {
                quality = SignalLevel.MODERATE;
            } else if (averageSpeed < GOOD_THRESHOLD) {
                quality = SignalLevel.GOOD;
            } else if (averageSpeed > GOOD_THRESHOLD) {
                quality = SignalLevel.EXCELLENT;
            }

            // Only a full batch resets the accumulators; after the early two-sample check,
            // counting continues toward five.
            if (sampleCount == SAMPLE_COUNT) {
                totalSpeed = 0;
                sampleCount = 0;
            }
            if (quality != previousQuality && listener != null) {

                AppContainer.getInstance().getStore().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSelected(quality, averageSpeed);
                    }
                });


            }
        }
    }

    public SignalLevel getQuality() {
        return quality;
    }

    public void clearListener() {
        listener = null;
    }

    public void setListener(IndexSelectListener listener) {
        this.listener = listener;
    }
}
