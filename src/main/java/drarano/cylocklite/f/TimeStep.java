package drarano.cylocklite.f;

/**
 * Represents the time step size and computes time step counter.
 * This is thread safe and immutable.
 */
public class TimeStep {

    /**
     * Size of one time step.
     */
    private final long timeStep;

    /**
     * The time from which to begin counting steps.
     */
    private final long epoch;

    /**
     * An epoch of 0 counts steps from time zero.
     */
    public TimeStep(long timeStep) {
        this(timeStep, 0);
    }

    public TimeStep(long timeStep, long epoch) {
        // A zero step would divide by zero in getCounter.
        if (timeStep < 1) {
            throw new IllegalArgumentException(
                    "Time step must be positive: " + timeStep);
        }
        checkNonNegative(epoch);
        this.timeStep = timeStep;
        this.epoch = epoch;
    }

    private static void checkNonNegative(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("Negative time: " + value);
        }
    }

    public long getTimeStep() {
        return timeStep;
    }

    /**
     * Returns the current number of time steps for the given timestamp.
     * Negative timestamps are rejected; timestamps before the epoch give
     * negative step counts.
     *
     * @param time timestamp.
     * @return number of time steps
     */
    public long getCounter(long time) {
        checkNonNegative(time);
        long correctedTime = time - epoch;

        // For example, time 95 with step 30 and epoch 0 gives 3. The branch below floors instead
        // of truncating: -1 gives (-1 - 29) / 30 = -1, not 0.
        if (correctedTime >= 0) {
            return correctedTime / timeStep;
        }

        // We adjust negative numbers behavior to make sure we are counting
        // rightwards in the timeline.
        return (correctedTime - (timeStep - 1)) / timeStep;
    }

    /**
     * Computes the timestamp at which the given number of steps occurred. This
     * is the inverse of getCounter().
     *
     * @return timestamp at which the step occurred
     */
    public long getTimeAt(long step) {
        // For example, step 3 with size 30 and epoch 0 gives 90, the start of that step.
        return epoch + timeStep * step;
    }

}
