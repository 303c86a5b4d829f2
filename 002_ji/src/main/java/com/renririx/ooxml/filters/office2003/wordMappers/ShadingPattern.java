/*
 * Holds integer codes for background shading, named by fill percentage or by hatch pattern, as 54
 * constants numbered 0 to 0x35 with no gaps or duplicates, so every code in that range has exactly
 * one name.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

/**
 * class of predefined properties for background
 */
public class ShadingPattern {
	/**
	 * Automatic is 0 and Solid is 1, ahead of all percentage and pattern codes.
	 */
	public static final int Automatic = 0x0000;

	public static final int Solid = 0x0001;

	/**
	 * Codes 0x02 to 0x0d rise through 5, 10, 20, 25 and onward to 90 percent, so they do not
	 * follow a fixed step.
	 */
	public static final int Percent_5 = 0x0002;//   5% shading

	public static final int Percent_10 = 0x0003;//   10% shading

	public static final int Percent_20 = 0x0004;//   20% shading

	public static final int Percent_25 = 0x0005;//   25% shading

	public static final int Percent_30 = 0x0006;//   30% shading

	public static final int Percent_40 = 0x0007;//   40% shading

	public static final int Percent_50 = 0x0008;//   50% shading

	public static final int Percent_60 = 0x0009;//   60% shading

	public static final int Percent_70 = 0x000a;//   70% shading

	public static final int Percent_75 = 0x000b;//   75% shading

	public static final int Percent_80 = 0x000c;//   80% shading

	public static final int Percent_90 = 0x000d;//   90% shading

	/**
	 * The six Dark codes 0x0e to 0x13 list the same patterns in the same order as the plain codes
	 * 0x14 to 0x19, so each Dark code is its plain code minus 6, e.g. Horizontal 0x14 and
	 * DarkHorizontal 0x0e.
	 */
	public static final int DarkHorizontal = 0x000e;

	public static final int DarkVertical = 0x000f;

	public static final int DarkForwardDiagonal = 0x0010;

	public static final int DarkBackwardDiagonal = 0x0011;

	public static final int DarkCross = 0x0012;

	public static final int DarkDiagonalCross = 0x0013;

	public static final int Horizontal = 0x0014;

	public static final int Vertical = 0x0015;

	public static final int ForwardDiagonal = 0x0016;

	public static final int BackwardDiagonal = 0x0017;

	public static final int Cross = 0x0018;

	public static final int DiagonalCross = 0x0019;

	/**
	 * The finer percentages start at 0x1a after the pattern codes rather than between the earlier
	 * percentages, so numeric order does not follow shading order, e.g. Percent_2_5 at 0x1a is
	 * above Percent_90 at 0x0d.
	 */
	public static final int Percent_2_5 = 0x001a;//   2.5% shading

	public static final int Percent_7_5 = 0x001b;//   7.5% shading

	public static final int Percent_12_5 = 0x001c;//   12.5% shading

	public static final int Percent_15 = 0x001d;//   15% shading

	public static final int Percent_17_5 = 0x001e;//   17.5% shading

	public static final int Percent_22_5 = 0x001f;//   22.5% shading

	public static final int Percent_27_5 = 0x0020;//   27.5% shading

	public static final int Percent_32_5 = 0x0021;//   32.5% shading

	public static final int Percent_35 = 0x0022;//   35% shading

	public static final int Percent_37_5 = 0x0023;//   37.5% shading

	public static final int Percent_42_5 = 0x0024;//   42.5% shading

	public static final int Percent_45 = 0x0025;//   45% shading

	public static final int Percent_47_5 = 0x0026;//   47.5% shading

	public static final int Percent_52_5 = 0x0027;//   52.5% shading

	public static final int Percent_55 = 0x0028;//   55% shading

	public static final int Percent_57_5 = 0x0029;//   57.5% shading

	public static final int Percent_62_5 = 0x002a;//   62.5% shading

	public static final int Percent_65 = 0x002b;//   65% shading

	public static final int Percent_67_5 = 0x002c;//   67.5% shading

	public static final int Percent_72_5 = 0x002d;//   72.5% shading

	public static final int Percent_77_5 = 0x002e;//   77.5% shading

	public static final int Percent_82_5 = 0x002f;//   82.5% shading

	public static final int Percent_85 = 0x0030;//   85% shading

	public static final int Percent_87_5 = 0x0031;//   87.5% shading

	public static final int Percent_92_5 = 0x0032;//   92.5% shading

	public static final int Percent_95 = 0x0033;//   95% shading

	public static final int Percent_97_5 = 0x0034;//   97.5% shading

	/**
	 * Percent_97 at 0x35 comes after Percent_97_5 at 0x34, so code order and percentage order
	 * differ here too.
	 */
	public static final int Percent_97 = 0x0035;//   97% shading

}
