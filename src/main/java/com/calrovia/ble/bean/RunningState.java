/*
 * Represents one interval of a run as start and end timestamps plus a state code. The code is
 * RUNNING by default and can be set to RESTING. Equality and hashing use all three fields, so two
 * intervals with identical bounds and state count as the same.
 */
package com.calrovia.ble.bean;

public class RunningState {
    public static final int RUNNING=1;
    public static final int RESTING=0;
	private long startUTC=0; 
	private long endUTC=0;
    private int state;
    
  
    
    public RunningState(){
    	this.state=RUNNING;
    }
    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RunningState other = (RunningState) obj;
		if (endUTC != other.endUTC)
			return false;
		if (startUTC != other.startUTC)
			return false;
		if (state != other.state)
			return false;
		return true;
	}
    /**
     * Returns endUTC minus startUTC in whatever unit the caller stored. For example, start 1000
     * and end 4000 give 3000. If the start is set while the end is still at its default 0, the
     * result is negative.
     */
    public long getDuration(){
    	return this.endUTC-this.startUTC;
    }
	public long getEndUTC() {
		return endUTC;
	}
	public long getStartUTC() {
		return startUTC;
	}
	public int getState() {
		return state;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (endUTC ^ (endUTC >>> 32));
		result = prime * result + (int) (startUTC ^ (startUTC >>> 32));
		result = prime * result + state;
		return result;
	}
	public void setEndUTC(long endUTC) {
		this.endUTC = endUTC;
	}
	
	public void setStartUTC(long startUTC) {
		this.startUTC = startUTC;
	}
	public void setState(int state) {
		this.state = state;
	}
	@Override
	public String toString() {
		return "RunningState [startUTC=" + startUTC + ", endUTC=" + endUTC + ", state=" + state + "]";
	}
   
}
