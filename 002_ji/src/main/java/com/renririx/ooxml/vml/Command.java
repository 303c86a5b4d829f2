package com.renririx.ooxml.vml;

import java.util.ArrayList;

/**
 * 
 * use it to calculate path in a shape
 * includes: 
 * 		comm : a command like M,L, etc...
 * 		parameters : value parameter of the command like the final value of path and control points
 *
 */
public class Command {

	private String comm;
	private ArrayList<Float> parameters;
	
	public Command() {
		
		// An empty command with no parameters.
		this.comm = "";
		this.parameters = new ArrayList<Float>();
	}
	
	public Command(String comm, ArrayList<Float> parameters) {
		
		this.comm = comm;
		// The constructor copies the list, so later changes to the caller's list do not affect it;
		// null gives an empty list.
		this.parameters = new ArrayList<Float>();
		if(parameters != null) this.parameters.addAll(parameters);
		
	}
	
	public void setComm(String comm) {
		this.comm = comm;
	}

	/**
	 * Unlike the constructor, the caller's list is stored as it is, not copied.
	 */
	public void setParameters(ArrayList<Float> parameters) {
		this.parameters = parameters;
	}
	
	public String getCommand() {
		return this.comm;
	}

	public ArrayList<Float> getParameters() {
		return parameters;
	}
	
	
	
	
}
