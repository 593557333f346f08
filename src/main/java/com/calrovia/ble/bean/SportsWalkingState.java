/*
 * Represents one interval of a walking session: start and end timestamps and a state code. The
 * code starts as HEALTH_WALKING and can be set to RESTING. PingPongData.add collects these
 * intervals, and equality and hashing cover both timestamps and the state.
 */
package com.calrovia.ble.bean;

public class SportsWalkingState {
    public static final int HEALTH_WALKING=1;
    public static final int RESTING=0;
	private long startUTC=0; 
	private long endUTC=0;
    private int state;
    
  
    
    public SportsWalkingState(){
    	this.state=HEALTH_WALKING;
    }
    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SportsWalkingState other = (SportsWalkingState) obj;
		if (endUTC != other.endUTC)
			return false;
		if (startUTC != other.startUTC)
			return false;
		if (state != other.state)
			return false;
		return true;
	}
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
		// Folds each long into an int by XOR-ing its high and low 32 bits, then combines the parts
		// with multiplier 31. All three fields are mutable, so changing one after the object is
		// placed in a HashSet or used as a HashMap key leaves it in the wrong bucket.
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
		return "SportsState [startUTC=" + startUTC + ", endUTC=" + endUTC + ", state=" + state + "]";
	}
   
}
