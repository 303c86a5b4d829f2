/*
 * Renders a radar chart on top of the JFreeChart spider web plot, taking axis visibility, grid
 * lines and scale limits from the RadarChart model. draw lays out a square radar area centred in
 * the plot, then paints spokes with labels, polygon grid rings from drawRadarGrid and one polygon
 * per series, in that order. The scale maximum is computed once by calculateMaxValue and kept in
 * the inherited max value, which the grid rings are also scaled against.
 */
package com.renririx.ooxml.dmlrenderer.chart;

import com.renririx.ooxml.dml.chart.CategoryValue;
import com.renririx.ooxml.dml.chart.Chart;
import com.renririx.ooxml.dml.chart.DataSet;
import com.renririx.ooxml.dml.chart.RadarChart;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.util.TableOrder;

public class RadarPlot extends SpiderWebPlot {

	private boolean drawOutline = true;
	/**
	 * Ring count drawRadarGrid uses when the value axis has no major unit.
	 */
	private int gridLines = 5;
	private RadarChart radarChart = null;

	public RadarPlot(RadarChart radarChart, CategoryDataset dataset) {
		super(dataset);
		this.radarChart = radarChart;
	}

	/**
	 * Draws the plot on a Java 2D graphics device (such as the screen or a
	 * printer).
	 * 
	 * @param g2
	 *            the graphics device.
	 * @param area
	 *            the area within which the plot should be drawn.
	 * @param anchor
	 *            the anchor point (<code>null</code> permitted).
	 * @param parentState
	 *            the state from the parent plot, if there is one
	 * @param info
	 *            collects info about the drawing.
	 */
	public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor,
			PlotState parentState, PlotRenderingInfo info) {

		// adjust the drawing area for the plot insets (if any)...
		getInsets().trim(area);

		if (info != null) {
			info.setPlotArea(area);
			info.setDataArea(area);
		}

		// draw the plot background...
		drawBackground(g2, area);

		if (this.drawOutline) {
			drawOutline(g2, area);
		}

		// Clip and composite are restored at the end of draw so the clipping and foreground alpha
		// do not leak into later drawing on g2.
		Shape savedClip = g2.getClip();
		g2.clip(area);

		Composite originalComposite = g2.getComposite();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				getForegroundAlpha()));

		if (!DatasetUtilities.isEmptyOrNull(getDataset())) {
			int seriesCount = 0;
			int catCount = 0;
			// With BY_ROW each dataset row is a series and each column a category; otherwise the
			// roles swap.
			if (getDataExtractOrder() == TableOrder.BY_ROW) {
				seriesCount = getDataset().getRowCount();
				catCount = getDataset().getColumnCount();
			} else {
				seriesCount = getDataset().getColumnCount();
				catCount = getDataset().getRowCount();
			}

			// ensure we have a maximum value to use
			if (getMaxValue() == -1.0) {
				// The result is stored with setMaxValue, so later draws skip this pass until the
				// maximum is back at -1.0.
				calculateMaxValue(seriesCount, catCount);
			}

			double gapHorizontal = area.getWidth() * getInteriorGap();
			double gapVertical = area.getHeight() * getInteriorGap();
			double X = area.getX() + gapHorizontal / 2;
			double Y = area.getY() + gapVertical / 2;

			double W = area.getWidth() - gapHorizontal;
			double H = area.getHeight() - gapVertical;
			double headW = area.getWidth() * headPercent;
			double headH = area.getHeight() * headPercent;
			double radius = Math.min(W, H) / 2;
			// centerX and centerY are the top-left corner of the square, X + W/2 - radius.
			// Example: a 400 by 200 area with gap 0.25 gives W = 300, H = 150 and radius 75, so
			// the square is 150 wide and starts 75 past X.
			double centerX = ((X + X) + W) / 2 - radius;
			double centerY = ((Y + Y) + H) / 2 - radius;
			double halfW = radius;
			double halfH = radius;

			Point2D centre = new Point2D.Double(centerX + radius,
					centerY + radius);

			Rectangle2D radarArea = new Rectangle2D.Double(centerX, centerY,
					halfW * 2, halfH * 2);

			// draw axis...
			if (radarChart.getValueAxis().showAxis()) {
				for (int cat = 0; cat < catCount; cat++) {
					// Spokes sit 360 / catCount degrees apart from the start angle, e.g. 72
					// degrees for 5 categories.
					double angle = getStartAngle()
							+ (getDirection().getFactor() * cat * 360 / catCount);
					Point2D labelEnd = getWebPoint(radarArea, angle, 1.0);
					Line2D line = new Line2D.Double(centre, labelEnd);
					g2.setPaint(getAxisLinePaint());
					g2.setStroke(getAxisLineStroke());
					g2.draw(line);
					drawLabel(g2, radarArea, 0.0, cat, angle, 360.0 / catCount);
				}
			}

			// draw webs/spines
			if (radarChart.getValueAxis().showMajorGridLines()) {
				drawRadarGrid(g2, radarArea, catCount);
			}
			// plot the data...
			for (int series = 0; series < seriesCount; series++) {

				drawRadarPoly(g2, radarArea, centre, info, series, catCount,
						headH, headW);
			}

		} else {
			drawNoDataMessage(g2, area);
		}

		g2.setClip(savedClip);
		g2.setComposite(originalComposite);

	}

	/**
	 * Raises the inherited maximum to the largest non-null plot value, then lets a nonzero value
	 * axis maximum override it. Example: values 3, 8 and 5 give 8, but an axis maximum of 10 gives
	 * 10.
	 */
	private void calculateMaxValue(int seriesCount, int catCount) {
		double mx = 0.0;
		Number maxN = null;

		for (int series = 0; series < seriesCount; series++) {

			for (int cat = 0; cat < catCount; cat++) {
				Number value = getPlotValue(series, cat);
				if (value != null) {

					double v = value.doubleValue();
					if (v > getMaxValue()) {
						setMaxValue(v);
					}
				}
			}
		}
		double axisMax = radarChart.getValueAxis().getMaximum();
		if (axisMax != 0) {
			setMaxValue(axisMax);
		}
	}

	/**
	 * Draws one polygon ring per major unit, from zero up to the axis maximum or, when that is 0,
	 * the chart model's data maximum; ring points sit at the ring value divided by the plot
	 * maximum along each spoke. Example: maximum 10 and no major unit give a unit of 2 and rings
	 * at 2, 4, 6, 8 and 10.
	 */
	protected void drawRadarGrid(Graphics2D g2, Rectangle2D area, int catCount) {
		double minOrdinate = 0;

		double maxOrdinate = radarChart.getValueAxis().getMaximum();
		if (maxOrdinate == 0) {
			maxOrdinate = getMaxValue(radarChart);
		}
		double majorUnit = radarChart.getValueAxis().getMajorUnit();
		if (majorUnit == 0) {
			// No major unit set: split the range into an even number of grid lines
			majorUnit = maxOrdinate / gridLines;
		}

		double currValue = 0.0;
		// Stops once value reaches maxOrdinate, so a maximum of 0 draws no rings.
		for (double value = minOrdinate; value < maxOrdinate; value += majorUnit) {
			Polygon polygon = new Polygon();
			currValue += majorUnit;

			for (int cat = 0; cat < catCount; cat++) {

				if (minOrdinate < currValue) {
					double value1 = currValue;

					if (value1 >= minOrdinate) {
						double angle = (getStartAngle() + (getDirection()
								.getFactor() * cat * 360 / catCount));
						Point2D point2 = getWebPoint(area, angle, value1
								/ getMaxValue());
						polygon.addPoint((int) point2.getX(),
								(int) point2.getY());
					}
				}

			}

			g2.setPaint(radarChart.getValueAxis().getMajorGridlineColor());
			g2.draw(polygon);

		}
	}

	public void setDrawOutline(boolean drawOutline) {
		this.drawOutline = drawOutline;
	}

	/**
	 * Returns the largest category value over all data sets, or 0 with no categories; starting at
	 * 0 keeps negative values from ever becoming the maximum.
	 */
	private static Double getMaxValue(Chart chart) {
		Double maxY = 0.0;
		if (chart.getCategories() != null && chart.getCategories().size() != 0) {
			for (int i = 0; i < chart.getDataSets().size(); i++) {
				ArrayList values = chart.getDataSets().get(i)
						.getCategoryValues();
				for (int j = 0; j < values.size(); j++) {
					Double y = new Double(
							((CategoryValue) values.get(j)).getCategoryValue());
					if (y > maxY) {
						maxY = y;
					}
				}
			}

		}
		return maxY;
	}
}
