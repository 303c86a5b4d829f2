/*
 * Int constants for animation build types: 0 for no build, 1 to 6 for whole and per-level builds,
 * 7 to 10 for chart builds, and 254 for following the master.
 */
package com.renririx.ooxml.filters.office2003.ppt;

public class AnimBuildTypeEnum {
	public final static int FollowMaster = 254;
	public final static int NoBuild = 0;
	public final static int OneBuild = 1;
	public final static int Level1Build = 2;
	public final static int Level2Build = 3;
	public final static int Level3Build = 4;
	public final static int Level4Build = 5;
	public final static int Level5Build = 6;
	public final static int GraphBySeries = 7;
	public final static int GraphByCategory = 8;
	public final static int GraphByElementInSeries = 9;
	public final static int GraphByElementInCategory = 10;
}
