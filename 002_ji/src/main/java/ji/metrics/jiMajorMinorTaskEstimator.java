/*
 * Tracks progress as major task counts plus minor percentages, and estimates remaining time.
 */
package ji.metrics;

public interface jiMajorMinorTaskEstimator {
    void setProgressMax(int majorTaskCount, int minorTaskPercentMax);

    void setMinorProgress(int i);

    long estimateRemainingTime();

    void setMajorProgress(int i);
}
