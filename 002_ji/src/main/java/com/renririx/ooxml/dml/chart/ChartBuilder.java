/*
 * Opens a chart part from the package, picks the chart class from the chart kind in its plot area
 * and completes the Chart with settings kept outside the chart element. parse records the file
 * name, resolves an optional theme override through the part's relationships, fills the shared
 * pattern and style tables once, builds the chart, and then sets its type, style, theme manager
 * and chart-area look. It returns null when the path or context is missing, when the part has no
 * root or no chart element, or when no supported chart kind is found.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.dml.ThemeManager;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.ooxml.wml.WmlContext;
import com.renririx.opc.Relationship;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

import java.awt.Color;

/**
 * This is the main class that provides an entry point to parse chart XML
 * specific part from OPC documents. It creates appropriate {@link Chart} object
 * based on charts types.
 * <p>
 */
public class ChartBuilder
{

    /**
     * File name.
     */
    public String fileName = "";
    /**
     * Context.
     */
    public Context context = null;
    /**
     * Theme manager.
     */
    protected ThemeManager overideTheme;

    /**
     * @param fileName path of the chart part
     * @param context Context
     * @return Chart
     */
    public Chart parse(final String fileName, final Context context)
    {
        // The context is stored before validation, so even a rejected call replaces the field.
        this.context = context;
        if (fileName == null || fileName.trim().equals(""))
        {
            if (context != null)
            {
                context.getLogger().log(1, "ChartProperties  contstructor(String,Context) : string path is null or empty");
            }
            return null;
        }
        if (context == null)
        {
            return null;
        }

        Chart chart = null;
        // The whole part is read into an element tree; a null root ends the parse before anything
        // is logged.
        XmlElement document = XmlElement.getRootElement(context.getPackageReader().getInputStream(fileName));
        if (document == null)
        {
            return null;
        }
        // Look for a theme override relationship of the chart part
        int position = fileName.lastIndexOf("/");
        // A part's relationships sit in a _rels folder beside it: "ppt/charts/chart1.xml" gives
        // fileName "chart1.xml" and the path "ppt/charts/_rels/chart1.xml.rels".
        this.fileName = fileName.substring(position + 1);
        String path1 = fileName.substring(0, position + 1) + "_rels/" + fileName.substring(position + 1) + ".rels";
        Relationship[] array = new RelationshipManager(
                context.getPackageReader(), path1).getValues();
        // Only the first themeOverride relationship is used. Its target is cut to its last segment
        // and placed in a theme folder under the first segment of the part path, so the target
        // "../theme/themeOverride1.xml" for "ppt/charts/chart1.xml" becomes
        // "ppt/theme/themeOverride1.xml".
        for (int i = 0; i < array.length; ++i)
        {
            if (array[i].getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/themeOverride"))
            {
                String target = array[i].getTarget();
                int lastSlashIndex = target.lastIndexOf("/");
                target = target.substring(lastSlashIndex + 1);
                int firstSlashIndex = fileName.indexOf("/");
                target = fileName.substring(0, firstSlashIndex) + "/theme/" + target;
                overideTheme = new com.renririx.ooxml.pml.ThemeManager(context.getPackageReader(), target);
                break;
            }
        }
        context.getLogger().log(1, "Parseing chart :" + this.fileName + "    Started");

        XmlElement chartElementChart =
                document.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "chart");
        XmlElement chartElementStyle =
                document.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "style");
        // Style 2 is used when the part has no style element. Otherwise val is parsed as an
        // integer, and a non-numeric value throws NumberFormatException.
        int style = 2;
        if (chartElementStyle != null)
        {
            style = new Integer(chartElementStyle.getAttribute(null, "val", true));
        }

        if (chartElementChart != null)
        {
            // The pattern and style tables are static and shared, so they are filled only when a
            // chart finds them empty.
            if (com.renririx.ooxml.dml.chart.Patterns.isEmpty())
            {
                com.renririx.ooxml.dml.chart.Patterns.fillPatterns();
            }

            if (com.renririx.ooxml.dml.chart.ChartStyle.isEmpty(1))
            {
                com.renririx.ooxml.dml.chart.ChartStyle.fillDynamicStyles();
            }

            if (com.renririx.ooxml.dml.chart.ChartStyle.isEmpty(0))
            {
                com.renririx.ooxml.dml.chart.ChartStyle.fillFixedStyles();
            }


            // Every chart kind is checked in turn and a later match replaces an earlier one, so a
            // plot area holding several kinds yields the last one in this order, with radar last.
            // Bar and line are looked up with a null namespace, the rest in the chart namespace.
            XmlElement xPlotArea = chartElementChart.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "plotArea");

            XmlElement xBarChart = xPlotArea.getChild(null, "barChart");
            if (xBarChart != null)
            {
                chart = new BarChart(xBarChart, chartElementChart, context);
                chart.setChartType(Chart.TYPE_BAR_CHART);
            }

            XmlElement xLineChart = xPlotArea.getChild(null, "lineChart");
            if (xLineChart != null)
            {
                chart = new LineChart(xLineChart, chartElementChart, context);
                chart.setChartType(Chart.TYPE_LINE_CHART);
            }

            XmlElement xPieChart = xPlotArea.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "pieChart");
            if (xPieChart != null)
            {
                chart = new PieChart(xPieChart, chartElementChart, context);
                chart.setChartType(Chart.TYPE_PIE_CHART);
            }

            XmlElement xPieChart3D = xPlotArea.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "pie3DChart");
            if (xPieChart3D != null)
            {
                chart = new PieChart3D(xPieChart3D, chartElementChart, context);
                chart.setChartType(Chart.TYPE_PIE_CHART_3D);
            }

            XmlElement xBarChart3D = xPlotArea.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "bar3DChart");
            if (xBarChart3D != null)
            {
                chart = new BarChart3D(xBarChart3D, chartElementChart, context);
                chart.setChartType(Chart.TYPE_BAR_CHART_3D);
            }

            XmlElement xAreaChart = xPlotArea.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "areaChart");
            if (xAreaChart != null)
            {
                chart = new AreaChart(xAreaChart, chartElementChart, context);
                chart.setChartType(Chart.TYPE_AREA_CHART);
            }

            XmlElement radarChart = xPlotArea.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "radarChart");
            if (radarChart != null)
            {
                chart = new RadarChart(radarChart, chartElementChart, context);
                chart.setChartType(Chart.TYPE_RADAR_CHART);
            }

            // When no supported chart kind is found, null is returned and the style, theme and
            // ending log are skipped.
            if (chart == null)
            {
                return null;
            }
            chart.setChartStyle(style);

            //set theme manager
            if (overideTheme != null)
            {
                // A theme override found through the relationships takes precedence over the
                // document theme.
                chart.setThemeManager(overideTheme);
            } else
            {
                // Without an override, the theme manager comes from a PmlContext or a WmlContext;
                // any other context leaves it null.
                ThemeManager themeManager = null;
                if (context instanceof PmlContext)
                {
                    themeManager = ((PmlContext) context).getThemeManager();
                }
                if (context instanceof WmlContext)
                {
                    themeManager = ((WmlContext) context).getThemeManager();
                }
                chart.setThemeManager(themeManager);
            }

            // The chart-area look comes from the root-level spPr, a sibling of the chart element,
            // with black as the border colour when none is given.
            XmlElement xSpPr = document.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
            ShapeProperties pShapeProperties = new ShapeProperties(xSpPr, context);
            chart.setChartAreaColor(pShapeProperties.getFillColor());

            chart.setChartAreaBorderWidth(pShapeProperties.getLineWidth());

            Color tmpColor = pShapeProperties.getLineColor();
            if (tmpColor == null)
            {
                tmpColor = Color.black;
            }
            chart.setChartAreaBorderColor(tmpColor);
        }

        // This line is also reached when the part has no chart element, in which case null is
        // returned after logging.
        context.getLogger().log(1, "Parseing chart :" + this.fileName + "    Ended");
        return chart;
    }
}
