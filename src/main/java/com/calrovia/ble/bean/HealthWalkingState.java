package com.calrovia.ble.bean;

/**
 *Save sports states
 */
public class HealthWalkingState {

    /**
     * Resting state
     */
    public static final int RESTING = 0;

    /**
     * Health walking state
     */
    public static final int HEALTH_WALKING = 1;

    /**
     * start UTC
     */
    private long startUTC = 0;

    /**
     * end UTC
     */
    private long endUTC = 0;

    /**
     * sports state
     */
    private int state = HEALTH_WALKING;

    /**
     * Two states are equal when startUTC, endUTC and state all match. hashCode uses the same three
     * fields and must stay in step with this.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match is required, so a subclass instance is never equal to a plain
        // HealthWalkingState.
        if (getClass() != obj.getClass()) {
            return false;
        }
        HealthWalkingState other = (HealthWalkingState) obj;
        if (endUTC != other.endUTC) {
            return false;
        }
        if (startUTC != other.startUTC) {
            return false;
        }
        if (state != other.state) {
            return false;
        }
        return true;
    }

    /**
     * get duration.
     *
     * @return endUTC - startUTC;
     */
    public long getDuration() {
        // No ordering is enforced. Start 100 and end 160 gives 60, the defaults give 0, and end
        // before start gives a negative value.
        return endUTC - startUTC;
    }

    /**
     * get end UTC time.
     *
     * @return
     */
    public long getEndUTC() {
        return endUTC;
    }

    /**
     * get start UTC time.
     *
     * @return
     */
    public long getStartUTC() {
        return startUTC;
    }

    /**
     * get stage state.
     *
     * @return
     */
    public int getState() {
        return state;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds each 64-bit time into an int by XOR of its high and low halves, so both halves
        // affect the hash.
        result = prime * result + (int) (endUTC ^ (endUTC >>> 32));
        result = prime * result + (int) (startUTC ^ (startUTC >>> 32));
        result = prime * result + state;
        return result;
    }

    /**
     * set end UTC time.
     *
     * @param endUTC
     */
    public void setEndUTC(long endUTC) {
        this.endUTC = endUTC;
    }

    /**
     * set start UTC time.
     *
     * @param startUTC
     */
    public void setStartUTC(long startUTC) {
        this.startUTC = startUTC;
    }

    /**
     * set stage state.
     *
     * @param state
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return "SportsState [startUTC=" + startUTC + ", endUTC=" + endUTC + ", state=" + state + "]";
    }
}
