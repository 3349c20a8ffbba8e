/*
 * Holds one mutable state string starting at "Initial"; setState returns the stored value.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

public class ErrorState {
	
	protected String state = "Initial";
	
	public String getState() { return this.state; }
	public String setState(String state){
		this.state = state;
		return this.state;
	}

}
