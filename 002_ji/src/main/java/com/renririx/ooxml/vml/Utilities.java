/*
 * Turns VML shapetype markup and its attribute strings into values the rest of the program can
 * use. evaluate computes a shapetype's formula list into numbers. adjust puts those numbers in
 * place of the @n references in the markup, normalizes the path commands and splits chained qx/qy
 * runs, then drops formula and handle lines and inserts a stroke element. adjustNonFormula runs
 * the same pipeline without substitution. The static helpers parse colors, lengths and gradient
 * stop lists; parseColor reads the shared name-to-hex table filled once in the static block.
 */
package com.renririx.ooxml.vml;

import com.renririx.ooxml.color.ColorManager;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Utilities {
	private static ArrayList<ColorsMap> colorsList = new ArrayList<ColorsMap>();
	/**
	 * Keys are matched against lowercased tokens in parseColor; "none" and "window" both resolve
	 * to white.
	 */
	private static HashMap<String, String> predefinedColors = new HashMap(20);
	static {
		predefinedColors.put("black", "#000000");
		predefinedColors.put("silver", "#C0C0C0");
		predefinedColors.put("gray", "#808080");
		predefinedColors.put("white", "#FFFFFF");
		predefinedColors.put("maroon", "#800000");
		predefinedColors.put("red", "#FF0000");
		predefinedColors.put("purple", "#800080");
		predefinedColors.put("fuchsia", "#FF00FF");
		predefinedColors.put("green", "#008000");
		predefinedColors.put("lime", "#00FF00");
		predefinedColors.put("olive", "#808000");
		predefinedColors.put("yellow", "#FFFF00");
		predefinedColors.put("navy", "#000080");
		predefinedColors.put("blue", "#0000FF");
		predefinedColors.put("teal", "#008080");
		predefinedColors.put("Aqua", "#00FFFF");
		predefinedColors.put("none", "#FFFFFF");
		predefinedColors.put("window", "#FFFFFF");
	}

	/**
	 * Selection sort by node name: each pass finds the smallest remaining name with
	 * String.compareTo, which is ordinal, so "Z" sorts before "a", and swaps it into place. A null
	 * map yields an empty array.
	 */
	public Attr[] sortAttributes(NamedNodeMap attrs) {
		int len = attrs != null ? attrs.getLength() : 0;
		Attr[] array = new Attr[len];
		for (int i = 0; i < len; i++) {
			array[i] = (Attr) attrs.item(i);
		}

		for (int i = 0; i < len - 1; i++) {
			String name = array[i].getNodeName();
			int index = i;
			for (int j = i + 1; j < len; j++) {
				String curName = array[j].getNodeName();
				if (curName.compareTo(name) < 0) {
					name = curName;
					index = j;
				}
			}
			if (index != i) {
				Attr temp = array[i];
				array[i] = array[index];
				array[index] = temp;
			}
		}
		return array;
	}

	/**
	 * Substring test, so "v:formulas" also counts; a null text throws.
	 */
	public boolean containFormula(String text) {
		if (text.indexOf("v:formula") != -1)
			return true;
		else
			return false;
	}

	/**
	 * Each call builds a new identity Transformer with default output settings and writes the
	 * node's serialized form to the writer.
	 */
	public void output(Writer writer, Node node)
			throws TransformerConfigurationException, TransformerException {
		Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
	}

	public String adjust(String[] formulasArray, String path, String color,
			int strokeWeight) {
		String line = new String();
		String next = new String();
		String pathxml = new String();
		String dummy = "";
		String tmp = "";

		// References of two or more digits are replaced before single digits, so "@1" cannot
		// consume the start of "@10". Each value is padded with spaces, e.g. "@3" with entry
		// "21600.0" becomes " 21600.0 ", keeping neighbors apart.
		pathxml = path.replaceAll("@10", " " + formulasArray[10] + " ");
		for (int i = 11; i < 128; i++)
			pathxml = pathxml.replaceAll("@" + i, " " + formulasArray[i] + " ");
		for (int i = 0; i < 10; i++)
			pathxml = pathxml.replaceAll("@" + i, " " + formulasArray[i] + " ");

		// An empty value before a command letter means zero, so a comma directly followed by a
		// command gets a 0 inserted, e.g. "m10,l5,5" becomes "m10,0l5,5".
		pathxml = pathxml.replaceAll(",l", ",0l").replaceAll(",m", ",0m")
				.replaceAll(",c", ",0c").replaceAll(",x", ",0x")
				.replaceAll(",e", ",0e").replaceAll(",t", ",0t")
				.replaceAll(",r", ",0r").replaceAll(",v", ",0v")
				.replaceAll(",ns", ",0ns").replaceAll(",nf", ",0nf")
				.replaceAll(",ae", ",0ae").replaceAll(",al", ",0al")
				.replaceAll(",at", ",0at").replaceAll(",ar", ",0ar")
				.replaceAll(",wa", ",0wa").replaceAll(",wr", ",0wr")
				.replaceAll(",qx", ",0qx").replaceAll(",qy", ",0qy")
				.replaceAll(",qb", ",0qb");

		// Same for an empty value right after a command, e.g. "l,5" becomes "l0,5"; the ns/nf
		// prefixes in front of qx/qy are then dropped so only the bare quadrant command remains.
		pathxml = pathxml.replaceAll("l,", "l0,").replaceAll("m,", "m0,")
				.replaceAll("c,", "c0,").replaceAll("x,", "x0,")
				.replaceAll("e,", "e0,").replaceAll("t,", "t0,")
				.replaceAll("r,", "r0,").replaceAll("v,", "v0,")
				.replaceAll("nf,", "nf0,").replaceAll("ns,", "ns0,")
				.replaceAll("ae,", "ae0,").replaceAll("al,", "al0,")
				.replaceAll("at,", "at0,").replaceAll("ar,", "ar0,")
				.replaceAll("wa,", "wa0,").replaceAll("wr,", "wr0,")
				.replaceAll("qx,", "qx0,").replaceAll("qy,", "qy0,")
				.replaceAll("qb,", "qb0,").replaceAll("nsqx", "qx")
				.replaceAll("nfqx", "qx").replaceAll("nsqy", "qy")
				.replaceAll("nfqy", "qy");

		// Removing a point followed only by zeros strips the fraction from whole numbers such as
		// "12.0"; other fractions such as "1.05" are kept.
		pathxml = pathxml.replaceAll("o:", "").replaceAll(",,", ",0,")
				.replaceAll(" ,", ",").replaceAll("\\.0+(?![0-9])", "")
				.replaceAll("<v:formulas>", "").replaceAll("</v:formulas>", "");
		// The stroke weight is written as this product plus "pt"; as a double it prints with a
		// fraction, e.g. 2 gives "350.0pt".
		double strokeWeightInPt = strokeWeight * 175;
		// splits chained qx/qy coordinate lists into separate, alternating qx/qy commands
		int flage = 0;
		int qEnd = 0;
		int pathEndPointer;
		int index = 0;

		// The scan covers the first "path" occurrence up to the next '>'. One pass runs per 'q'
		// found there, and each pass rewrites the next qx/qy run after index.
		index = pathxml.indexOf("path");
		pathEndPointer = pathxml.indexOf('>', index);

		for (int i = index; i < pathEndPointer; i++)
			if (pathxml.charAt(i) == 'q')
				flage++;
		for (int i = 0; i < flage; i++) {
			int countSpace = 0;
			char lc = 0x20;
			// Each split turns one space into the two characters "qx" or "qy", so the output can
			// grow; the extra 200 slots hold that growth.
			char pathchar[] = new char[pathxml.length()];
			char finalchar[] = new char[pathxml.length() + 200];
			int p = 0;
			// Collapsing double spaces and joining "qx "/"qy " to their first number keeps the
			// space count equal to coordinate boundaries, which the pairing below relies on.
			String pxml = pathxml.replaceAll("  ", " ").replaceAll("qx ", "qx")
					.replaceAll("qy ", "qy");

			pathchar = pxml.toCharArray();
			// Everything after the '>' closing "</v:shapetype" is dropped; that '>' itself is not
			// copied and is appended again at the end.
			int shapetypeEndPointer = pxml
					.indexOf('>', pxml.indexOf("</v:shapetype"));

			// lc records which axis the run starts with so the inserted commands alternate from
			// it.
			if (pathchar[pxml.indexOf("q", index) + 1] == 'x') {
				lc = 'x';
			} else {
				lc = 'y';
			}
			// Commas in the path span become spaces only in pathchar; pxml keeps them, which is
			// harmless for the qEnd search because a comma sorts below '0'.
			for (int j = index; j < pathEndPointer; j++)
				if (pxml.charAt(j) == ',')
					pathchar[j] = ' ';
			// qEnd is the first non-space character after the two-letter command whose code is
			// above '9', normally the next command letter; digits, '-', '.' and commas stay inside
			// the run.
			for (int j = pxml.indexOf("q", index) + 2; j < pathEndPointer + 1; j++)
				if (pxml.charAt(j) != ' ' && ((int) pxml.charAt(j)) - 0x30 > 9) {
					qEnd = j;
					break;
				}
			for (int j = 0; j < pxml.indexOf("q", index); j++) {
				finalchar[p] = pathchar[j];
				p++;
			}

			// Every second space followed by a number starts a new point, so a new command is
			// written in its place. Trace: "qx10 20 30 40e" becomes "qx10 20qy30 40e".
			for (int j = pxml.indexOf("q", index); j < qEnd; j++) {
				if (pathchar[j] == ' ') {
					countSpace++;
					if ((countSpace % 2 == 0)
							&& (int) pathchar[j + 1] - 0x30 <= 9) {
						finalchar[p] = 'q';
						p++;
						if (lc == 'x') {
							finalchar[p] = 'y';
							lc = 'y';
						} else {
							finalchar[p] = 'x';
							lc = 'x';
						}
						p++;
					} else {
						finalchar[p] = ' ';
						p++;
					}
				} else {
					finalchar[p] = pathchar[j];
					p++;
				}
			}
			for (int j = qEnd; j < shapetypeEndPointer; j++) {
				finalchar[p] = pathchar[j];
				p++;
			}
			char end[] = new char[p + 1];
			for (int j = 0; j < p; j++) {
				end[j] = finalchar[j];
			}

			end[p] = '>';

			pathxml = String.valueOf(end);
			// The next pass searches for 'q' from where this run ended.
			index = qEnd;
		}
			// Lines holding the formulas wrapper, the handles end tag or any tag starting "<v:h"
			// or "<v:f" are dropped. Right after the line that opens the shapetype, a stroke
			// element carrying the weight and color is inserted. Read errors are swallowed,
			// keeping what was built so far.
			BufferedReader r = new BufferedReader(new StringReader(pathxml));
			try {
				line = r.readLine();
				while (line != null) {
					if (line.indexOf("<v:formulas>") == -1
							&& line.indexOf("</v:formulas>") == -1
							&& line.indexOf("</v:handles>") == -1
							&& line.indexOf("<v:h") == -1
							&& line.indexOf("<v:f") == -1) {
						next = next + line;
						next = next + "\n";
						// color
						if (line.indexOf("<v:shapetype") != -1) {
							next = next + "<v:stroke weight=\""+strokeWeightInPt+"pt\" color=\""+color+"\" joinstyle=\"miter\"/>";
							next = next + "\n";
						}
					}
					line = r.readLine();
				}
			} catch (Exception e) {

			}
			// Removes any bracketed group of exactly four characters, such as "[abcd]".
			next = next.replaceAll("\\[....\\]", "");
			return next;
	}

	public String adjustNonFormula(String path, String color, int strokeWeight) {
		String line = new String();
		String next = new String();
		String pathxml = new String();
		String dummy = "";
		String tmp = "";

		pathxml = path;

		pathxml = pathxml.replaceAll(",l", ",0l").replaceAll(",m", ",0m")
				.replaceAll(",c", ",0c").replaceAll(",x", ",0x")
				.replaceAll(",e", ",0e").replaceAll(",t", ",0t")
				.replaceAll(",r", ",0r").replaceAll(",v", ",0v")
				.replaceAll(",ns", ",0ns").replaceAll(",ae", ",0ae")
				.replaceAll(",al", ",0al").replaceAll(",at", ",0at")
				.replaceAll(",ar", ",0ar").replaceAll(",wa", ",0wa")
				.replaceAll(",wr", ",0wr").replaceAll(",qx", ",0qx")
				.replaceAll(",qy", ",0qy").replaceAll(",qb", ",0qb");

		pathxml = pathxml.replaceAll("l,", "l0,").replaceAll("m,", "m0,")
				.replaceAll("c,", "c0,").replaceAll("x,", "x0,")
				.replaceAll("e,", "e0,").replaceAll("t,", "t0,")
				.replaceAll("r,", "r0,").replaceAll("v,", "v0,")
				.replaceAll("nf,", "nf0,").replaceAll("ns,", "ns0,")
				.replaceAll("ae,", "ae0,").replaceAll("al,", "al0,")
				.replaceAll("at,", "at0,").replaceAll("ar,", "ar0,")
				.replaceAll("wa,", "wa0,").replaceAll("wr,", "wr0,")
				.replaceAll("qx,", "qx0,").replaceAll("qy,", "qy0,")
				.replaceAll("qb,", "qb0,");
		// Unlike adjust, every ".0" is removed wherever it appears, so "12.0" becomes "12".
		pathxml = pathxml.replaceAll("o:", "").replaceAll(",,", ",0,")
				.replaceAll(" ,", ",").replaceAll("\\.0", "");

		int strokeWeightInPt = strokeWeight * 175;
		// splits chained qx/qy coordinate lists into separate, alternating qx/qy commands

		int flage = 0;
		int qEnd = 0;
		int pathEndPointer;
		int index = 0;

		index = pathxml.indexOf("path");
		pathEndPointer = pathxml.indexOf('>', index);

		for (int i = index; i < pathEndPointer; i++)
			if (pathxml.charAt(i) == 'q')
				flage++;
		// Same per-'q' rewriting as in adjust; see the trace there.
		for (int i = 0; i < flage; i++) {

			int countSpace = 0;
			char lc = 0x20;
			char pathchar[] = new char[pathxml.length()];
			char finalchar[] = new char[pathxml.length() + 200];
			int p = 0;
			String pxml = pathxml.replaceAll("  ", " ");

			pathchar = pxml.toCharArray();
			int shapetypeEndPointer = pxml
					.indexOf('>', pxml.indexOf("</v:shapetype"));

			if (pathchar[pxml.indexOf("q", index) + 1] == 'x') {
				lc = 'x';
			} else {
				lc = 'y';
			}
			for (int j = index; j < pathEndPointer; j++)
				if (pxml.charAt(j) == ',')
					pathchar[j] = ' ';

			for (int j = pxml.indexOf("q", index) + 2; j < pathEndPointer + 1; j++)

				if (pxml.charAt(j) != ' ' && ((int) pxml.charAt(j)) - 0x30 > 9) {
					qEnd = j;
					break;
				}

			for (int j = 0; j < pxml.indexOf("q", index); j++) {
				finalchar[p] = pathchar[j];
				p++;
			}

			for (int j = pxml.indexOf("q", index); j < qEnd; j++) {
				if (pathchar[j] == ' ') {
					countSpace++;
					if ((countSpace % 2 == 0)
							&& (int) pathchar[j + 1] - 0x30 < 9) {
						finalchar[p] = 'q';
						p++;
						if (lc == 'x') {
							finalchar[p] = 'y';
							lc = 'y';
						} else {
							finalchar[p] = 'x';
							lc = 'x';
						}
						p++;
					} else {
						finalchar[p] = ' ';
						p++;
					}
				} else {
					finalchar[p] = pathchar[j];
					p++;
				}
			}

			for (int j = qEnd; j < shapetypeEndPointer; j++) {
				finalchar[p] = pathchar[j];
				p++;
			}

			char end[] = new char[p + 1];
			for (int j = 0; j < p; j++) {
				end[j] = finalchar[j];
			}

			end[p] = '>';

			pathxml = String.valueOf(end);
			index = qEnd;
		}
			BufferedReader r = new BufferedReader(new StringReader(pathxml));
			try {
				line = r.readLine();
				while (line != null) {
					if (line.indexOf("<v:formulas>") == -1
							&& line.indexOf("</v:formulas>") == -1
							&& line.indexOf("</v:handles>") == -1
							&& line.indexOf("<v:h") == -1
							&& line.indexOf("<v:f") == -1) {
						next = next + line;
						next = next + "\n";
						// color
						if (line.indexOf("<v:shapetype") != -1) {
							next = next + "<v:stroke weight=\""+strokeWeightInPt+"pt\" color=\""+color+"\" joinstyle=\"miter\"/>";
							next = next + "\n";
						}
					}
					line = r.readLine();
				}
			} catch (Exception e) {

			}
			next = next.replaceAll("\\[....\\]", "");
			return next;
	}

	public String[] evaluate(String[] arraConstants, String[] formulasArray,
			String shapeWidth, String shapeHeight) {
		String st[] = new String[formulasArray.length];
		for (int i = 0; i < formulasArray.length; i++) {
			double d = 0, d1 = 0, d2 = 0, dtmp = 0;
			String[] result = formulasArray[i].split(" ");
			for (int j = 1; j < result.length; j++) {
				dtmp = 0;
				if (result[j].indexOf("#") != -1) {
					dtmp = Double.parseDouble(arraConstants[Integer
							.parseInt(result[j].substring(1))]);
				} else if (result[j].indexOf("@") != -1) {
					dtmp = Double.parseDouble(st[Integer.parseInt(result[j]
							.substring(1))]);
				} else if (result[j].toLowerCase().equals("width")) {
					dtmp = Double.parseDouble(shapeWidth);
				} else if (result[j].toLowerCase().equals("height")) {
					dtmp = Double.parseDouble(shapeHeight);
				} else {
					dtmp = Double.parseDouble(result[j]);
				}

				if (j == 1) {
					d = dtmp;
				} else if (j == 2) {
					d1 = dtmp;
				} else if (j == 3) {
					d2 = dtmp;
				}
			}

			// Results are stored with String.valueOf, e.g. "sum 10 5 3" gives "12.0", "prod 21600
			// 1 2" gives "10800.0", and "if" picks b when a is positive, else c. sumangle scales b
			// and c by 65536 before adding. An unknown op leaves its slot null.
			if (result[0].equals("val")) {
				st[i] = String.valueOf(d);
			} else if (result[0].equals("sum"))
				st[i] = String.valueOf(d + d1 - d2);
			else if (result[0].equals("prod"))
				st[i] = String.valueOf(d * d1 / d2);
			else if (result[0].equals("cosatan2"))
				st[i] = String.valueOf(d
						* Math.cos(Math.atan2(d2, d1)));
			else if (result[0].equals("sinatan2"))
				st[i] = String.valueOf(d
						* Math.sin(Math.atan2(d2, d1)));
			else if (result[0].equals("mod"))
				st[i] = String.valueOf(Math.sqrt(Math.pow(d, 2)
						+ Math.pow(d1, 2) + Math.pow(d2, 2)));
			else if (result[0].equals("mid"))
				st[i] = String.valueOf((d + d1) / 2);
			else if (result[0].equals("abs"))
				st[i] = String.valueOf(Math.abs(d));
			else if (result[0].equals("min"))
				st[i] = String.valueOf(Math.min(d, d1));
			else if (result[0].equals("max"))
				st[i] = String.valueOf(Math.max(d, d1));
			else if (result[0].equals("if"))
				if (d > 0)
					st[i] = String.valueOf(d1);
				else
					st[i] = String.valueOf(d2);
			else if (result[0].equals("atan2"))
				st[i] = String.valueOf(Math.atan2(d1, d));
			else if (result[0].equals("sin"))
				st[i] = String.valueOf(d
						* Math.sin(d1));
			else if (result[0].equals("cos"))
				st[i] = String.valueOf(d
						* Math.cos(d1));
			else if (result[0].equals("sqrt"))
				st[i] = String.valueOf(Math.sqrt(d));
			else if (result[0].equals("sumangle"))
				st[i] = String.valueOf(d + d1 * Math.pow(2, 16) - d2 * Math.pow(2, 16));
			else if (result[0].equals("ellipse"))
				st[i] = String.valueOf(d2 * Math.sqrt(1 - Math.pow(d / d1, 2)));
			else if (result[0].equals("tan"))
				st[i] = String.valueOf(d
						* Math.tan(d1));
		}
		return st;
	}

	/**
	 * "none" returns white at once. Otherwise the input is split on spaces and each token is
	 * lowercased, and the first token that starts with '#' or names a table entry is used. If none
	 * matches, the whole original string is kept.
	 */
	public static Color parseColor(String varInput, Color filledColor) {
		String str[];
		if (varInput.equals("none"))
			return new Color(255, 255, 255);
		str = varInput.split(" ");
		for (int i = 0; i < str.length; i++) {
			str[i] = str[i].toLowerCase();
			{
				if (str[i].charAt(0) == '#'){
					varInput = str[i];
					break;
				}
				else if (predefinedColors.containsKey(str[i])){
					varInput = predefinedColors.get(str[i]);
					break;
				}
			}
		}
		// With a fill color given, "filldarken(n)" or "filllighten(n)" shifts that color by the
		// integer between the parentheses via ColorManager.
		if (filledColor != null) {
			if (varInput.startsWith("filldarken"))
				return ColorManager.getDarker(filledColor, Integer
						.parseInt(varInput.substring(
								varInput.indexOf('(') + 1, varInput
										.indexOf(')'))));
			else if (varInput.startsWith("filllighten"))
				return ColorManager.getLighter(filledColor, Integer
						.parseInt(varInput.substring(
								varInput.indexOf('(') + 1, varInput
										.indexOf(')'))));
		}
		Color colorCode = null;
		// The '#' is stripped before the hex digits go to ColorManager; any other string is passed
		// whole.
		if (varInput.charAt(0) == '#') {
			String val = "";
			colorCode = ColorManager.convertFromString(varInput.substring(1, varInput.length()));

		} else {
			//for converting red, blue, green ...
			colorCode = ColorManager.convertFromString(varInput);
		}
		return colorCode;
	}

	/**
	 * Converts a length to points. The unit test looks anywhere in the string, but the unit is
	 * taken as the last two characters, e.g. "2in" gives 144, "4px" gives 3, "1cm" gives 28.3464.
	 */
	public static float parseFloat(String varInput) {
		if (varInput.indexOf("pt") != -1 || varInput.indexOf("in") != -1
				|| varInput.indexOf("px") != -1 || varInput.indexOf("cm") != -1
				|| varInput.indexOf("mm") != -1) {
			String result1 = null;
			String result2 = null;
			try {
				result1 = varInput.substring(0, varInput.length() - 2);
				result2 = varInput.substring(varInput.length() - 2, varInput
						.length());
			} catch (Exception e) {
				return (float) 0;
			}
			if (result2.equals("in"))
				return (Float.parseFloat(result1)) * 72;
			if (result2.equals("px"))
				return (float) (Float.parseFloat(result1) * 0.75);
			if (result2.equals("cm"))
				return (float) (Float.parseFloat(result1) * 28.3464);
			if (result2.equals("mm"))
				return (float) (Float.parseFloat(result1) * 2.83464);
			// "pt", and any other two trailing characters once a unit was found, pass through
			// unscaled.
			return Float.parseFloat(result1);
		}
		return (float) ((Float.parseFloat(varInput)) * 0.75); // unitless values are taken as pixels
	}

	/**
	 * Each ';'-separated entry must look like "<opacity> <color>". The results are returned in a
	 * new list for each call.
	 */
	public static ArrayList<ColorsMap> parseColors(String colors) {
		ArrayList<ColorsMap> colorsList = new ArrayList<ColorsMap>();
		String[] stmp = colors.split(";");
		for (int i = 0; i < stmp.length; i++) {
			String[] sub = stmp[i].split(" ");
			// The color is parsed with no fill color, so filldarken/filllighten forms are not
			// applied here. For example, "0.5 #ff0000" yields opacity 127.5 and red.
			double f = adjustOpacity(sub[0]);
			Color c = parseColor(sub[1], null);
			colorsList.add(new ColorsMap(f, c));
		}
		return colorsList;
	}

	/**
	 * Scales opacity to 0–255. A value containing "f" loses its last character and is read as a
	 * fraction of 65536, e.g. "32768f" gives 0.5 and then 127.5; a plain "1" gives 255.
	 */
	public static double adjustOpacity(String input) {
		double retOp = 0;
		String op = "";
		if (input.indexOf("f") != -1) {
			op = input.substring(0, input.length() - 1);
			retOp = Double.parseDouble(op) / 65536;
		} else
			retOp = Double.parseDouble(input);
		return (retOp * 255);
	}
	

}
