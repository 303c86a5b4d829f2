/*
 * Radar chart with no data of its own: construction passes the radar element and plot area to the
 * shared Chart parsing with the stored context.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.Context;
import com.renririx.xml.XmlElement;

public class RadarChart extends Chart {

	public RadarChart(XmlElement radarChart, XmlElement plotArea, Context context) {
		super(context);
		parse(radarChart, plotArea);
	}

	protected void parse(XmlElement radarChart, XmlElement plotArea) {
		super.parse(radarChart, plotArea, context);
	}

}
