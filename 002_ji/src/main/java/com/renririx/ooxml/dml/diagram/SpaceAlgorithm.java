/*
 * Only marks its algorithm type as the space algorithm; there are no parameters or layout logic.
 */
package com.renririx.ooxml.dml.diagram;

public class SpaceAlgorithm extends Algorithm
{
	public SpaceAlgorithm()
	{
		super();
		this.type = SP_ALG;
	}
}
