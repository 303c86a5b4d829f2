/*
 * Draws an OOXML chart model onto a Graphics2D by turning it into a JFreeChart and drawing that
 * chart into the given rectangle. renderChart picks a per-type renderer by chart type. Each
 * renderer builds a category or pie dataset from the model and creates a chart from it. It then
 * runs a fixed set of apply helpers that copy title, background, legend, axis, gridline, color and
 * data-label settings onto the chart before drawing. The helpers cast the plot to the kind the
 * renderer created (CategoryPlot, PiePlot or RadarPlot), so each renderer calls only the helpers
 * that match its plot.
 */
package com.renririx.ooxml.dmlrenderer.chart;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.chart.AreaChart;
import com.renririx.ooxml.dml.chart.Axis;
import com.renririx.ooxml.dml.chart.BarChart;
import com.renririx.ooxml.dml.chart.BarChart3D;
import com.renririx.ooxml.dml.chart.CategoryValue;
import com.renririx.ooxml.dml.chart.Chart;
import com.renririx.ooxml.dml.chart.ChartStyle;
import com.renririx.ooxml.dml.chart.DashStyle;
import com.renririx.ooxml.dml.chart.DataPointStyle;
import com.renririx.ooxml.dml.chart.DataSet;
import com.renririx.ooxml.dml.chart.Legend;
import com.renririx.ooxml.dml.chart.LineChart;
import com.renririx.ooxml.dml.chart.Patterns;
import com.renririx.ooxml.dml.chart.RadarChart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StackedAreaRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.util.Rotation;

/**
 * Has only static methods and no fields; the one shared state it changes is ChartFactory's global
 * chart theme, in the bar branch.
 */
public class ChartRenderer {

    /**
     * Renders Chart
     * @param g - Graphics 
     * @param rc rendering context
     * @param chart chart object
     * @param dimension dimension of chart
     * @return always 0
     */
    public static int renderChart(Graphics2D g, RenderingContext rc, Chart chart, Rectangle2D dimension ) {

        // A null chart draws nothing and still returns 0.
        if (chart != null) {
            if (chart.getChartType() == Chart.TYPE_BAR_CHART) { // bar chart
                // The theme is global, so the flat StandardBarPainter set here stays in effect for
                // every chart ChartFactory creates later in the same JVM, not just this one. It
                // must be set before renderBarChart asks the factory for its chart.
                StandardChartTheme ct = (StandardChartTheme) ChartFactory.getChartTheme();
                ct.setBarPainter(new StandardBarPainter());
                renderBarChart(g, chart, dimension);
            } else if (chart.getChartType() == Chart.TYPE_LINE_CHART) { // line chart
                renderLineChart(g, chart, dimension);
            } else if (chart.getChartType() == Chart.TYPE_PIE_CHART_3D) { // 3D pie chart
                renderPie3DChart(g, chart, dimension);
            } else if (chart.getChartType() == Chart.TYPE_BAR_CHART_3D) { // 3D bar chart
                renderBar3DChart(g, chart, dimension);
            } else if (chart.getChartType() == Chart.TYPE_AREA_CHART) { // area chart
                renderAreaChart(g, chart, dimension);
            } else if( chart.getChartType() == Chart.TYPE_RADAR_CHART ) { // radar chart
                renderRadarChart( g, chart, dimension );
            } else {
                // Any type not matched above, including unknown values, is drawn as a flat pie
                // chart.
                renderPieChart(g, chart, dimension);
            }
        }

        // The result is constant and tells the caller nothing about what was drawn.
        return 0;
    }


    /**
     * Renders area chart
     * @param g - Graphics
     * @param chart area chart
     * @param dimension dimensions of area.
     */
    private static void renderAreaChart(Graphics2D g, Chart chart, Rectangle2D dimension ){
        // The cast relies on renderChart having matched TYPE_AREA_CHART; the model object must
        // really be an AreaChart.
        AreaChart areaChart = (AreaChart) chart;
        JFreeChart jfreeChart = null;

        // Both "stacked" and "percentstacked" use the stacked chart; "percentstacked" values are
        // rescaled to percentages. A null grouping throws here.
        if ( areaChart.getGrouping().equals("stacked") || areaChart.getGrouping().equals("percentstacked")) {
            // The orientation given here is only a starting value; applyAxisSettings later resets
            // it from the value axis position. The trailing flags create a legend, which
            // applyLegendSettings relies on, and turn off tooltips and URLs.
            jfreeChart = ChartFactory.createStackedAreaChart(null, "", "", ChartRenderer.getCategoryDataset(chart), PlotOrientation.VERTICAL, true, false, false);
            ((StackedAreaRenderer) ((CategoryPlot) jfreeChart.getPlot()).getRenderer()).setRenderAsPercentages(areaChart.getGrouping().equals("percentstacked"));
        }else{
            // Any other grouping, such as "standard" or an unknown value, gets the plain
            // overlapping area chart.
            jfreeChart = ChartFactory.createAreaChart(null, "", "", ChartRenderer.getCategoryDataset(chart), PlotOrientation.VERTICAL, true, false, false);
        }

        // Chart Area Settings..
        ChartRenderer.applyChartTitleSettings(areaChart, jfreeChart, false);
        // The background settings come before the legend and axis settings, but none of these
        // helpers reads what another wrote, so their order only matters for renderer properties
        // set twice.
        ChartRenderer.applyChartAreaSettings(areaChart, jfreeChart);
        ChartRenderer.applyLegendSettings(areaChart, jfreeChart);
        ChartRenderer.applyAxisSettings(areaChart, jfreeChart);
        ChartRenderer.applyGridlinesSettings(areaChart, jfreeChart);
        // Area charts take their colors from the style pattern and data-set colors, not from the
        // chart's series color list used by the bar renderers.
        ChartRenderer.applyCategoryColorsSettings(areaChart, jfreeChart);
        ChartRenderer.applySeriesDataSettings(areaChart, jfreeChart);
        jfreeChart.draw(g, dimension);
    }


    /**
     * Renders 3d bar chart
     * @param g - Graphics
     * @param chart 3d bar chart
     * @param dimension  dimensions of area.
     */
    private static void renderBar3DChart(Graphics2D g, Chart chart, Rectangle2D dimension ){
    	
    	// The cast relies on renderChart having matched TYPE_BAR_CHART_3D.
    	BarChart3D bar3DChart = (BarChart3D) chart;
    	JFreeChart jfreeChart = null;
    	
    	if ( bar3DChart.getGrouping().equals("stacked") || bar3DChart.getGrouping().equals("percentstacked")) {
    		// As with flat stacked bars, "percentstacked" shares the stacked renderer and only
    		// turns on percentage rendering.
    		jfreeChart = ChartFactory.createStackedBarChart3D(null, "", "", getCategoryDataset(chart), PlotOrientation.HORIZONTAL, true, false, false);
    		((StackedBarRenderer3D) ((CategoryPlot) jfreeChart.getPlot()).getRenderer()).setRenderAsPercentages(bar3DChart.getGrouping().equals("percentstacked"));
    	}else{
    		jfreeChart = ChartFactory.createBarChart3D(null, "", "", getCategoryDataset(chart), PlotOrientation.HORIZONTAL, true, false, false);
    	}
        CategoryPlot categoryPlot = (CategoryPlot)jfreeChart.getPlot();
    	BarRenderer renderer = (BarRenderer)categoryPlot.getRenderer();
    	// Both 3D factories return a plot whose renderer is a BarRenderer, so this cast holds for
    	// the stacked and plain branches alike.
    	renderer.setShadowVisible(false);
    	// An alpha of 1.0 draws the bars fully opaque.
    	categoryPlot.setForegroundAlpha(1.0f);
    	
    	applyChartTitleSettings(bar3DChart, jfreeChart, false);
    	applyChartAreaSettings(bar3DChart, jfreeChart);
    	applyLegendSettings(bar3DChart,jfreeChart);
    	applyAxisSettings(bar3DChart, jfreeChart);
    	applyGridlinesSettings(bar3DChart, jfreeChart);
    	// Bar colors come from the chart's series color list, matched to series by index.
    	applySeriesColorsSettings(bar3DChart, jfreeChart);
    	applySeriesDataSettings(bar3DChart, jfreeChart);
    	jfreeChart.draw(g, dimension);
    }
    
  
    /**
     * Renders PieChart
     * @param g - Graphics 
     * @param chart pie chart
     * @param dimension dimensions of area.
     */
    private static void renderPieChart(Graphics2D g, Chart chart, Rectangle2D dimension) {
    	// Without categories nothing is drawn; this also keeps getPieChartDataset from looking up
    	// categories that do not exist. The first data set must still exist, since the dataset is
    	// built from it.
    	if( chart.getCategories() == null || chart.getCategories().size() == 0)
    		return;
    	
        JFreeChart jfreeChart = ChartFactory.createPieChart(null, getPieChartDataset(chart), true, false, false);
        ChartRenderer.applyChartTitleSettings(chart, jfreeChart, true);
        ChartRenderer.applyChartAreaSettings(chart, jfreeChart);
        ChartRenderer.applyLegendSettings(chart,jfreeChart);
        // The pie settings rebuild the same category names to key each section's color, so the
        // names must match the dataset built above.
        ChartRenderer.applyPieChartSettings(chart, jfreeChart);
        
    	jfreeChart.draw(g, dimension);
    }
    
    /**
     * Renders 3D pie chart
     * @param g - Graphics
     * @param chart pie chart
     * @param dimension dimensions of area. 
     */
    private static void renderPie3DChart(Graphics2D g, Chart chart, Rectangle2D dimension) {
    	// Same early return as the flat pie; only the factory call differs.
    	if( chart.getCategories() == null || chart.getCategories().size() == 0)
    		return;
    	
        JFreeChart jfreeChart = ChartFactory.createPieChart3D(null, getPieChartDataset(chart), true, false, false);
        ChartRenderer.applyChartTitleSettings(chart, jfreeChart, true);
        ChartRenderer.applyChartAreaSettings(chart, jfreeChart);
        ChartRenderer.applyLegendSettings(chart,jfreeChart);
        ChartRenderer.applyPieChartSettings(chart, jfreeChart);
        
    	jfreeChart.draw(g, dimension);
    }

    /**
     * Renders line chart
     * @param g - Graphics
     * @param chart line chart
     * @param dimension dimensions of area.
     */
    private static void renderLineChart(Graphics2D g, Chart chart, Rectangle2D dimension ){
        // The cast relies on renderChart having matched TYPE_LINE_CHART.
        LineChart lineChart = (LineChart) chart;
        JFreeChart jfreeChart = null;
       
        if ( lineChart.getGrouping().equals("stacked") || lineChart.getGrouping().equals("percentstacked")) {
        	// Stacked line groupings are drawn as a stacked area chart. Unlike the area and bar
        	// branches, no percentage rendering is set here, so "percentstacked" draws the same as
        	// "stacked". That renderer is not a LineAndShapeRenderer, so applySeriesDataSettings
        	// shows no markers for it.
        	jfreeChart = ChartFactory.createStackedAreaChart(null, "", "", ChartRenderer.getCategoryDataset(chart), PlotOrientation.HORIZONTAL, true, false, false);
        }else{
        	jfreeChart = ChartFactory.createLineChart(null, "", "", ChartRenderer.getCategoryDataset(chart), PlotOrientation.HORIZONTAL, true, false, false);
        }
        ChartRenderer.applyChartTitleSettings(lineChart, jfreeChart, false);
        ChartRenderer.applyChartAreaSettings(lineChart, jfreeChart);
        // This sets the real orientation, replacing the horizontal one passed to the factory.
        ChartRenderer.applyAxisSettings(lineChart, jfreeChart);
        ChartRenderer.applyGridlinesSettings(lineChart, jfreeChart);
        ChartRenderer.applyLegendSettings(lineChart, jfreeChart);
        // For line charts, applyCategoryColorsSettings lets a data set's outline color take over
        // its series color.
        ChartRenderer.applyCategoryColorsSettings(lineChart, jfreeChart);
        ChartRenderer.applySeriesDataSettings(lineChart, jfreeChart);
        jfreeChart.draw(g, dimension);
    }

    /**
     * Renders bar chart
     * @param g - Graphics
     * @param chart bar chart
     * @param dimension dimension of area to draw bar chart
     */
    private static void renderBarChart(Graphics2D g, Chart chart, Rectangle2D dimension ){
        // The cast relies on renderChart having matched TYPE_BAR_CHART.
        BarChart barChart = (BarChart) chart;
        JFreeChart jfreeChart = null;
        
        
        if ( barChart.getGrouping().equals("stacked") || barChart.getGrouping().equals("percentstacked")) {
        	jfreeChart = ChartFactory.createStackedBarChart(null, "", "", ChartRenderer.getCategoryDataset(chart), PlotOrientation.HORIZONTAL, true, false, false);
        	((StackedBarRenderer) ((CategoryPlot) jfreeChart.getPlot()).getRenderer()).setRenderAsPercentages(barChart.getGrouping().equals("percentstacked"));
        }else{
        	jfreeChart = ChartFactory.createBarChart(null, "", "", ChartRenderer.getCategoryDataset(chart), PlotOrientation.HORIZONTAL, true, false, false);
        }
        CategoryPlot categoryPlot = (CategoryPlot)jfreeChart.getPlot();
        // Every bar factory used above returns a BarRenderer subclass, so the cast holds for both
        // branches.
        CategoryItemRenderer rendere = categoryPlot.getRenderer();
        BarRenderer render = (BarRenderer)rendere;
        
        // With zero item margin, the bars of one category touch with no gap between series.
        render.setItemMargin(0);
        render.setShadowVisible(false);
        // A fresh NumberAxis replaces the factory's range axis before applyAxisSettings casts it
        // to NumberAxis and sets its range and ticks.
        NumberAxis  numberAxis =  new NumberAxis();
        categoryPlot.setRangeAxis(numberAxis);
        // Bar charts pass true, so a missing title falls back to the first data set's name.
        ChartRenderer.applyChartTitleSettings(barChart, jfreeChart, true);
        ChartRenderer.applyChartAreaSettings(barChart, jfreeChart);
        ChartRenderer.applyAxisSettings(barChart, jfreeChart);
        ChartRenderer.applyGridlinesSettings(barChart, jfreeChart);
        ChartRenderer.applyLegendSettings(barChart,jfreeChart);
        ChartRenderer.applySeriesColorsSettings(barChart, jfreeChart);
        ChartRenderer.applySeriesDataSettings(barChart, jfreeChart);
        jfreeChart.draw(g, dimension);
    }

    

    /**
     * Renders Radar chart
     * @param g - Graphics
     * @param chart radar chart
     * @param dimension dimensions of area.
     */
    private static void renderRadarChart(Graphics2D g, Chart chart, Rectangle2D dimension ) {

        RadarChart radarChart = (RadarChart) chart;
        // The radar plot is built straight from the model and the category dataset, without
        // ChartFactory, so the global theme is not applied to it.
        RadarPlot plot = new RadarPlot(radarChart, getCategoryDataset(chart));

        // The last argument creates a legend, which applyLegendSettings expects to find.
        JFreeChart jfreeChart = new JFreeChart("", TextTitle.DEFAULT_FONT, plot, true);
        // getPlot returns the plot passed to the constructor, so this cast always matches.
        RadarPlot radarPlot = (RadarPlot) jfreeChart.getPlot();
        radarPlot.setStartAngle(90);
        radarPlot.setDirection(Rotation.CLOCKWISE);
        radarPlot.setInteriorGap(0.40);
        radarPlot.setHeadPercent(0);
        radarPlot.setWebFilled(false);
        radarPlot.setDrawOutline(false);
        
        // A data set's outline color wins. Otherwise, when the chart style maps to a pattern
        // number above zero, the color comes from that pattern, cycling every six series; for
        // example, series 7 takes entry 1. If neither applies, the series keeps the plot's default
        // paint and stroke.
        for (int i = 0; i < chart.getDataSets().size(); i++) {
            Color color = chart.getDataSets().get(i).getOutlineColor();
            if (color != null) {
                radarPlot.setSeriesPaint(i, color);
                radarPlot.setSeriesOutlineStroke(i, new BasicStroke(3));
            } else {
                if (ChartStyle.getPatternNumber(new Integer(chart.getChartStyle())).intValue() > 0) {
                    ArrayList patternStyle = Patterns.getDataPointsStyle(ChartStyle.getPatternNumber(new Integer(chart.getChartStyle())));
                    radarPlot.setSeriesPaint(i, ((DataPointStyle) patternStyle.get(i % 6)).getColorRGB());
                    radarPlot.setSeriesOutlineStroke(i, new BasicStroke(3));
                }
            }
        }
        
        // Gridline and series-data settings are skipped because those helpers cast the plot to
        // CategoryPlot; applyAxisSettings takes its radar branch here.
        ChartRenderer.applyChartTitleSettings(radarChart, jfreeChart, false);
        ChartRenderer.applyChartAreaSettings(chart, jfreeChart);
        ChartRenderer.applyLegendSettings(chart,jfreeChart);
        ChartRenderer.applyAxisSettings(chart, jfreeChart);
        jfreeChart.draw(g, dimension);
    }

    /**
     * Returns category dataset parsed from chart object.
     * @param chart chart object.
     * @return category dataset.
     */
    private static DefaultCategoryDataset getCategoryDataset(Chart chart) {
        // With no categories an empty dataset is returned, so the chart draws with no data rather
        // than failing on category lookups.
        DefaultCategoryDataset categoryDataset = new DefaultCategoryDataset();
        if(chart.getCategories() == null || chart.getCategories().size() == 0)
        	return categoryDataset;
        
        for (int i = 0; i < chart.getDataSets().size(); i++) {
            DataSet dataSet = chart.getDataSets().get(i);
            ArrayList categoryValues = dataSet.getCategoryValues();
            // Each data set becomes one series, in data-set order, so renderer series index i
            // matches data set i as long as every set has values and the names are distinct. Two
            // sets with the same name merge into one series and shift later indices.
            for (int j = 0; j < categoryValues.size(); j++) {
                Integer xValue = new Integer(((CategoryValue) categoryValues.get(j)).getCategoryId());
                Double yValue = new Double(((CategoryValue) categoryValues.get(j)).getCategoryValue());
                // The category name is looked up by the value's category id, so every id used by a
                // value must exist in the categories.
                String catName = chart.getCategories().get(xValue).toString();
                String seriesName = dataSet.getDataSetName();;
                // Unnamed data sets are named by position; for example, the third unnamed set
                // becomes "D2".
                if(seriesName == null)
                    seriesName = "D" + i;
                // addValue with a series and category already present replaces the earlier value
                // rather than adding a second one.
                categoryDataset.addValue(yValue, seriesName, catName);
            }
        }
        return categoryDataset;
    }

    /**
     * Returns pie chart dataset parsed from chart object.
     * @param chart chart object.
     * @return pie chart dataset.
     */
    private static DefaultPieDataset getPieChartDataset(Chart chart) {
        DefaultPieDataset pieDataset = new DefaultPieDataset();
        // Only the first data set feeds the pie; the others are ignored, and at least one data set
        // must exist.
        ArrayList values = chart.getDataSets().get(0).getCategoryValues();
        ArrayList categories = new ArrayList();
        for (int i = 0; i < values.size(); i++) {
            CategoryValue value = ((CategoryValue) values.get(i));
            int catId = value.getCategoryId();
            String cat = chart.getCategories().get(new Integer(catId)).toString();
            // A category name that appears twice keeps one section, whose value is the last one
            // set.
            pieDataset.setValue(cat, value.getCategoryValue());
            categories.add(cat);
        }
        return pieDataset;
    }
    
    /**
     * Applies legend settings
     * @param chart chart object
     * @param jfreeChart chart where settings will be applied
     */
    private static void applyLegendSettings(Chart chart, JFreeChart jfreeChart){
        Legend legendSettings = chart.getLegend();
        // Every chart built in this class is created with a legend, so this is non-null when the
        // settings exist.
        LegendTitle legend = jfreeChart.getLegend();
        
        if (legendSettings != null) {
            //Paint Background
            legend.setBackgroundPaint(legendSettings.getFillColor());

            //Set Border
            legend.setBorder(legendSettings.getBorderWidth(), legendSettings.getBorderWidth(), legendSettings.getBorderWidth(), legendSettings.getBorderWidth());
            //Font Color
            legend.setItemPaint(legendSettings.getFontColor());

            // There is no corner edge in JFreeChart, so top-right is drawn as top; any position
            // not listed leaves the legend at its default edge.
            if (legendSettings.getPosition() == Legend.POSITION_BOTTOM) {
                legend.setPosition(RectangleEdge.BOTTOM);//Bottom
            } else if (legendSettings.getPosition() == Legend.POSITION_LEFT) {
                legend.setPosition(RectangleEdge.LEFT);//LEFT
            } else if (legendSettings.getPosition() == Legend.POSITION_RIGHT) {
                legend.setPosition(RectangleEdge.RIGHT);//RIGHT
            } else if (legendSettings.getPosition() == Legend.POSITION_TOP) {
                legend.setPosition(RectangleEdge.TOP);
            } else if (legendSettings.getPosition() == Legend.POSITION_TOP_RIGHT) {
                legend.setPosition(RectangleEdge.TOP);
            }

        } else {
            // A model without legend settings shows no legend at all.
            jfreeChart.removeLegend();
        }
    }

    /**
     * Applies gridline settings
     * @param chart chart object
     * @param jfreeChart chart where settings will be applied
     */
    private static void applyGridlinesSettings(Chart chart, JFreeChart jfreeChart){
        //Grid lines for chart
        CategoryPlot categoryPlot = (CategoryPlot) jfreeChart.getPlot();
        // Requires a value axis; these settings apply only to the value (range) gridlines, while
        // category gridlines keep the plot defaults.
        categoryPlot.setRangeGridlinesVisible(chart.getValueAxis().showMajorGridLines());

        Color dColor = null;
        if (dColor == null) {
            dColor = chart.getValueAxis().getMajorGridlineColor();
        }
        // A model with no major gridline color gets black gridlines.
        if (dColor == null) {
            dColor = Color.black;
        }
        categoryPlot.setRangeGridlinePaint(dColor);
        // The dash style and width of the major gridlines are turned into one stroke by DashStyle.
        categoryPlot.setRangeGridlineStroke(DashStyle.getStroke(chart.getValueAxis().getMajorGridLineDashStyle(), chart.getValueAxis().getMajorGridLineWidth()));
        categoryPlot.setRangeMinorGridlinesVisible(chart.getValueAxis().showMinorGridLines());
    }

    /**
     * Applies plot settings
     * @param chart chart object
     * @param jfreeChart chart where settings will be applied
     */
    private static void applyChartAreaSettings(Chart chart, JFreeChart jfreeChart){
    	//area in which the data is displayed along with the axes.
    	jfreeChart.getPlot().setBackgroundPaint(chart.getPlotAreaColor());
    	//set the background color of the complete chart picture
    	jfreeChart.setBackgroundPaint(chart.getChartAreaColor());
    	// The outer border is hidden so only the backgrounds set above mark the chart's edge.
    	jfreeChart.setBorderVisible(false);
    }

    /**
     * Applies series colors settings.
     * @param chart chart object
     * @param jfreeChart barchart where settings will be applied
     */
    private static void applySeriesColorsSettings(Chart chart, JFreeChart jfreeChart){
        CategoryItemRenderer rendere = ((CategoryPlot) jfreeChart.getPlot()).getRenderer();
        // Only used for bar charts, whose renderers are BarRenderer subclasses.
        BarRenderer render = (BarRenderer)rendere;  
        ArrayList colors = chart.getSeriesColors();
        // Color i goes to series i. Series without a color keep the renderer's default paint, and
        // colors beyond the series count are never drawn. Every entry must be a Color.
        for (int i = 0; i < colors.size(); i++) {
            render.setSeriesPaint(i, (Color) colors.get(i));
        }
    }

    /**
     * Applies category color settings
     * @param chart chart object
     * @param jfreeChart chart where settings will be applied
     */
    private static void applyCategoryColorsSettings(Chart chart, JFreeChart jfreeChart){
        CategoryPlot p = (CategoryPlot) jfreeChart.getPlot();
        CategoryItemRenderer rendere = p.getRenderer();
        
        // When the style has no pattern, the renderer's default series colors stay in place and
        // data-set colors are ignored too.
        if (ChartStyle.getPatternNumber(new Integer(chart.getChartStyle())).intValue() > 0) {
            ArrayList patternStyle = Patterns.getDataPointsStyle(ChartStyle.getPatternNumber(new Integer(chart.getChartStyle())));
            for (int i = 0; i < chart.getDataSets().size(); i++) {
                // Priority, lowest to highest: the pattern color (cycling every six series), the
                // data set's fill color, then, for line charts only, its outline color. For
                // example, a line series with both fill and outline colors is drawn in the outline
                // color.
                Color col = ((DataPointStyle) patternStyle.get(i % 6)).getColorRGB();
                DataSet set = chart.getDataSets().get(i);
                if (set.getColor() != null) {
                    col = set.getColor();
                }
                // line charts take the outline color
                if (chart.getChartType() == Chart.TYPE_LINE_CHART && set.getOutlineColor() != null) {
                    col = set.getOutlineColor();
                }
               
                // Both ends of the gradient have the same color, so it paints as the solid color
                // col.
                GradientPaint gp = new GradientPaint(0, 0, col, 0, 0, col);
                rendere.setSeriesPaint(i, gp);
                
            }
        }
    }

    
    /**
     * Applies series data settings
     * @param chart chart object
     * @param jfreeChart chart where settings will be applied
     */
    private static void applySeriesDataSettings(Chart chart, JFreeChart jfreeChart){

        CategoryPlot p = (CategoryPlot) jfreeChart.getPlot();
        CategoryItemRenderer rendere = p.getRenderer();
        for (int i = 0; chart.getDataSets().size() > i; i++) {
            DataSet dataSet = chart.getDataSets().get(i);
            // 1 = enabled, -1 = inherit the chart setting
            if (dataSet.drawMarker() == 1 || (dataSet.drawMarker() == -1 && chart.drawMarkers()) == true) {
            	// Only line-and-shape renderers draw markers, so area, bar and stacked-area line
            	// charts skip this silently.
            	if(rendere instanceof LineAndShapeRenderer)
            		((LineAndShapeRenderer)rendere).setSeriesShapesVisible(i, true);
            }
            if (dataSet.showValues() == 1 || (dataSet.showValues() == -1 && chart.showValues() == true)) {
                rendere.setSeriesItemLabelsVisible(i, true);
                // "##.#" shows at most one decimal place; for example, 12.345 is labeled "12.3"
                // and 7.0 is labeled "7". The {2} placeholder is the item's value.
                DecimalFormat df = new DecimalFormat("##.#");
                rendere.setSeriesItemLabelGenerator(i, new StandardCategoryItemLabelGenerator("{2}", df));
                Color dataColor = dataSet.getDataLabelColor();
                if(dataColor == null)
                    dataColor = Color.black;
                // This paint is renderer-wide, not per series, so the last data set that shows
                // values sets the label color for every series.
                rendere.setBaseItemLabelPaint(dataColor);
            }
        }
    }


    /**
     * Applies pie chart settings
     * @param chart chart object
     * @param jfreeChart pie chart where settings will be applied
     */
    private static void applyPieChartSettings(Chart chart, JFreeChart jfreeChart){
        // Rebuilds the category names from the first data set in the same order as
        // getPieChartDataset, so position i here matches value i there.
        DefaultPieDataset dataset = new DefaultPieDataset();
        ArrayList values = chart.getDataSets().get(0).getCategoryValues();
        ArrayList categories = new ArrayList();
        for (int i = 0; i < values.size(); i++) {
            CategoryValue value = ((CategoryValue) values.get(i));
            int catId = value.getCategoryId();
            String cat = chart.getCategories().get(new Integer(catId)).toString();
            dataset.setValue(cat, value.getCategoryValue());
            categories.add(cat);
        }

        // The data-point colors of the first data set are read by value position, so there must be
        // at least as many colors as values.
        ArrayList colors = chart.getDataPointsColors(0);
        
        
        PiePlot plot = (PiePlot) jfreeChart.getPlot();
        for (int i = 0; i < categories.size(); i++) {
            // Sections are keyed by category name; if a name repeats, its section takes the color
            // of the last matching position.
            plot.setSectionPaint((String) categories.get(i), (Color) colors.get(i));
            plot.setSectionOutlinePaint((String) categories.get(i), null);
            plot.setSectionOutlineStroke((String) categories.get(i), null);
        }
        plot.setCircular(true);
        plot.setShadowPaint(null);
        plot.setOutlinePaint(null);
        // White with an alpha of 1 out of 255 leaves the label background almost fully
        // transparent.
        plot.setLabelBackgroundPaint(new Color(255, 255, 255, 1));
        plot.setLabelShadowPaint(null);
        plot.setLabelOutlinePaint(null);

        plot.setSectionOutlinesVisible(false);
        // Simple labels are drawn on the sections instead of in linked boxes outside the pie.
        plot.setSimpleLabels(true);
        StandardPieSectionLabelGenerator pieLabel = null;
        
        DataSet dataSet = chart.getDataSets().get(0);

        String labelVal = null;
        if (dataSet != null) {
            // Checks run in order: a "0%" format code or the percentage flag shows the section's
            // percentage ({2}), otherwise the value flag shows the raw value ({1}). The flags use
            // the same 1 / -1 inherit rule as the series data settings.
            if (dataSet.getFormatCode() != null && dataSet.getFormatCode().equals("0%")) {
                labelVal = "{2}";
            } else if (dataSet.showPercentages() == 1 || (dataSet.showPercentages() == -1 && chart.showPercentages() == true)) {
                labelVal = "{2}";
            } else if (dataSet.showValues() == 1 || (dataSet.showValues() == -1 && chart.showValues() == true)) {
                labelVal = "{1}";
            }
        }
        if (labelVal != null) {
            // Both formats use the default locale; for example, a section holding a quarter of the
            // total is labeled "25%".
            pieLabel = new StandardPieSectionLabelGenerator(labelVal, NumberFormat.getNumberInstance(), NumberFormat.getPercentInstance());
        }
        // When no label option is set, the generator stays null and the pie shows no section
        // labels.
        plot.setLabelGenerator(pieLabel);

        Color labelColor = chart.getDataSets().get(0).getDataLabelColor();
        if(labelColor == null)
            labelColor = Color.black;
        plot.setLabelPaint(labelColor);
    }

     
  
    /**
     * Applies axis settings
     * @param chart chart object
     * @param jfreeChart chart where settings will be applied
     */
    private static void applyAxisSettings(Chart chart, JFreeChart jfreeChart){
    	
    	// The category branch requires a CategoryPlot whose range axis is a NumberAxis, a value
    	// axis, and either a category axis or a date axis.
    	if (chart.getChartType() != Chart.TYPE_RADAR_CHART){ // not a radar chart
			CategoryPlot p = (CategoryPlot) jfreeChart.getPlot();
			PlotOrientation orientation = null;
			// A value axis at the bottom means the values run horizontally; any other position
			// gives a vertical plot. This overrides the orientation the renderer passed to the
			// factory.
			if (chart.getValueAxis().getPosition() == Axis.POSITION_BOTTOM) {
				orientation = PlotOrientation.HORIZONTAL;
			} else {
				orientation = PlotOrientation.VERTICAL;
			}
			p.setOrientation(orientation);
			
			NumberAxis  numberAxis =  (NumberAxis)p.getRangeAxis();
			// A fixed range is set only when the maximum is above zero; for example, min 0 and max
			// 100 pins the axis to 0..100. A maximum of zero or less keeps auto-ranging.
			if (chart.getValueAxis().getMaximum() > 0.0) {
				numberAxis.setRange(chart.getValueAxis().getMinimum(), chart.getValueAxis().getMaximum());
			}
			if (chart.getValueAxis().getMajorUnit() > 0 && chart.getValueAxis().getMinorUnit() > 0) {
				// Both units must be positive. The minor count is their ratio, truncated: major 20
				// and minor 5 give 4, and major 20 and minor 6 give 3.
				numberAxis.setTickUnit(new NumberTickUnit(chart.getValueAxis().getMajorUnit()));
				numberAxis.setMinorTickCount((int) (chart.getValueAxis().getMajorUnit() / chart.getValueAxis().getMinorUnit()));
			}
			
			if (chart.getCategoryAxis() != null && 0 < chart.getCategoryAxis().getFontSize()) {
				Font f = new Font("Dialog", Font.PLAIN, chart.getCategoryAxis().getFontSize());
				p.getDomainAxis().setTickLabelFont(f);
			}
			// The category axis, or the date axis when there is none, supplies the domain axis
			// colors and line width below, so one of them must exist.
			Axis dataAxis = chart.getCategoryAxis();
			if (dataAxis == null) {
				dataAxis = chart.getDateAxis();
			}
			if (chart.getValueAxis() != null && 0 < chart.getValueAxis().getFontSize()) {
				Font f = new Font("Dialog", Font.PLAIN, chart.getValueAxis().getFontSize());
				p.getRangeAxis().setTickLabelFont(f);
			}
			p.getDomainAxis().setTickMarkPaint(dataAxis.getAxisLineColor());
			p.getDomainAxis().setAxisLinePaint(dataAxis.getAxisLineColor());
			p.getDomainAxis().setTickLabelPaint(dataAxis.getFontColor());
			// The same dash style code is used for both axis lines, so only their widths differ.
			Stroke stroke = DashStyle.getStroke(6, dataAxis.getAxisLineWidth());
			p.getDomainAxis().setAxisLineStroke(stroke);
			p.getRangeAxis().setAxisLinePaint(chart.getValueAxis().getAxisLineColor());
			p.getRangeAxis().setTickLabelPaint(chart.getValueAxis().getFontColor());
			p.getRangeAxis().setTickMarkPaint(chart.getValueAxis().getAxisLineColor());
			Stroke numberStroke = DashStyle.getStroke(6, chart.getValueAxis().getAxisLineWidth());
			p.getRangeAxis().setAxisLineStroke(numberStroke);
		}else{
			// Radar charts style the plot's axis lines and labels directly, since a RadarPlot has
			// no domain or range axis objects.
			RadarPlot plot = (RadarPlot) jfreeChart.getPlot();
			plot.setAxisLinePaint( chart.getValueAxis().getAxisLineColor());
			plot.setLabelPaint(chart.getCategoryAxis().getFontColor());
			plot.setAxisLineStroke(DashStyle.getStroke(6, chart.getValueAxis().getAxisLineWidth()));
		}
    }

    /**
     * Applies chart title settings
     * @param chart chart object
     * @param jfreeChart chart where settings will be applied
     * @param checkDataSet check for dataset name, else return "chart title".
     */
    private static void applyChartTitleSettings(Chart chart, JFreeChart jfreeChart, boolean checkDataSet){
        if (chart.showTitle()) {
            String title = chart.getChartTitle();
            // An explicit title is set at once, but the TextTitle built below replaces it, adding
            // the model's title color.
            if (title != null) {
                jfreeChart.setTitle(title);
            } else {
                if(checkDataSet) {
                    // The first data set's name becomes the title for pie and bar charts; if its
                    // name is null the title is "Chart Title", and with no data sets the title
                    // stays null. Other chart types fall back to "Chart Title".
                    if(chart.getDataSets().size() >= 1)
                        title = chart.getDataSets().get(0).getDataSetName() != null ? chart.getDataSets().get(0).getDataSetName().toString() : "Chart Title";
                }
                else
                    title = "Chart Title";
            }
            // The TextTitle keeps JFreeChart's default title font; only its text and color come
            // from the model.
            TextTitle t = new TextTitle();
            t.setText(title);
            t.setPaint(chart.getChartTitleColor());
            jfreeChart.setTitle(t);
        }
    }
}
