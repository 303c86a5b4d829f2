/*
 * Holds the chart-wide settings read from a DrawingML chart part and turns theme colours into
 * colour lists per series and per data point. parse walks the chart element and one chart-type
 * element, filling the title, plot-area look, axes, label flags, category map, sorted data sets,
 * legend and plot-visible flag. ChartBuilder then sets type, style, theme manager and chart-area
 * look from outside. getSeriesColors and getDataPointsColors read chartStyle and themeManager, so
 * setChartStyle and setThemeManager must run before either colour method is called.
 * parseChartTitle reads the context field, which only the constructor sets.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.SolidFill;
import com.renririx.ooxml.dml.ThemeManager;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains general chart properties that are common for all chart
 * types. Actual chart classes extends this class.
 * <p>
 */
public class Chart
{

    /**
     * Context.
     */
    protected Context context;
    /**
     * List of categories.
     */
    protected Map<Integer, Object> categories = new HashMap<Integer, Object>();
    // CHART TYPE
    /**
     * Bar chart ID.
     */
    public static final int TYPE_BAR_CHART = 1;
    /**
     * Line chart ID.
     */
    public static final int TYPE_LINE_CHART = 2;
    /**
     * Pie chart ID.
     */
    public static final int TYPE_PIE_CHART = 3;
    /**
     * Pie3D Chart ID.
     */
    public static final int TYPE_PIE_CHART_3D = 4;
    /**
     * Bar3D chart ID.
     */
    public static final int TYPE_BAR_CHART_3D = 5;
    /**
     * Area chart ID.
     */
    public static final int TYPE_AREA_CHART = 6;
    /**
     * Radar chart ID.
     */
    public static final int TYPE_RADAR_CHART = 7;
    /**
     * Chart ID.
     */
    private int chartType = -1;
    /**
     * Style ID.
     */
    private int chartStyle = 2;
    /**
     * List of data sets.
     */
    protected ArrayList dataSets = new ArrayList();
    /**
     * Legend object.
     */
    protected Legend legend;
    /**
     * Flag which indicates whether plot visible only.
     */
    protected boolean plotVisibleOnly;
    /**
     * Theme manager.
     */
    protected ThemeManager themeManager;

    /**
     * parse sets these from the chart-type element's dLbls showVal and showPercent flags and from
     * its marker flag; each stays false when the element or its val is missing.
     */
    protected boolean showValues = false;
    protected boolean showPercentages = false;
    protected boolean drawMarkers = false;

    /**
     * Each axis is created only when the plot area has the matching catAx, valAx or dateAx child,
     * so any of them may be null; setValueAxis can replace the value axis later.
     */
    protected CategoryAxis categoryAxis;
    protected ValueAxis valueAxis;
    protected DateAxis dateAxis;

    /**
     * showTitle turns true as soon as a title element exists, even when no text is found.
     * chartTitle is null when the title has no tx child. The colour starts as black until
     * parseChartTitle applies the txPr colour and any run fill.
     */
    protected boolean showTitle = false;
    protected String chartTitle;
    protected Color chartTitleColor = Color.black;

    /**
     * parse fills the plot-area look from a shape-properties block; the border colour falls back
     * to black when no line colour is given, while the fill colour may stay null.
     */
    protected Color plotAreaColor;
    protected float plotAreaBorderWidth = 0.75f;
    protected Color plotAreaBorderColor;

    /**
     * parse does not read the chart-area values; they arrive through the setters from the part's
     * root spPr, with the same black fallback for the border.
     */
    protected Color chartAreaColor;
    protected float chartAreaBorderWidth = 0.75f;
    protected Color chartAreaBorderColor;

    /**
     * @param type XmlElement
     * @param chart XmlElement
     * @param context Context
     */
    protected void parse(final XmlElement type, final XmlElement chart, final Context context)
    {
        // The title is read first, and it uses the context field rather than the context argument.
        parseChartTitle(chart);
        XmlElement plotArea = chart.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "plotArea");

        XmlElement spPr = null;

        // For 3D pie and 3D bar charts the plot fill and border come from the sideWall's spPr; for
        // every other type they come from the plotArea's own spPr. When either element is missing,
        // ShapeProperties receives a null element.
        if (type.getLocalName().equals("pie3DChart") || type.getLocalName().equals("bar3DChart"))
        {
            XmlElement sideWall = chart.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "sideWall");
            if (sideWall != null)
            {
                spPr = sideWall.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
            }
        } else
        {
            if (plotArea != null)
            {
                spPr = plotArea.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
            }
        }
        // The border width is taken exactly as returned, and only a missing line colour is
        // replaced with black; the fill colour is kept as returned, possibly null.
        ShapeProperties pShapeProperties = new ShapeProperties(spPr, context);
        this.plotAreaBorderWidth = pShapeProperties.getLineWidth();
        Color tmpColor = pShapeProperties.getLineColor();
        if (tmpColor == null)
        {
            tmpColor = Color.black;
        }
        this.plotAreaBorderColor = tmpColor;
        this.plotAreaColor = pShapeProperties.getFillColor();

        // Axes are looked up by element name alone, so a plot area with both catAx and dateAx sets
        // both fields.
        XmlElement xmlElement = plotArea.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "catAx");
        if (xmlElement != null)
        {
            categoryAxis = new CategoryAxis(xmlElement, context);
        }

        xmlElement = plotArea.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "dateAx");
        if (xmlElement != null)
        {
            dateAxis = new DateAxis(xmlElement, context);
        }

        xmlElement = plotArea.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "valAx");
        if (xmlElement != null)
        {
            valueAxis = new ValueAxis(xmlElement, context);
        }

        // Show Values
        xmlElement = type.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "dLbls");
        // Data-label flags come only from the chart-type element's dLbls, and each flag stays
        // false when its child is absent or its val is missing.
        if (xmlElement != null)
        {
            XmlElement xmlElement0 = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "showVal");
            if (xmlElement0 != null)
            {
                this.showValues = xmlElement0.getBooleanAttribute(null, "val", false);
            }

            xmlElement0 = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "showPercent");
            if (xmlElement0 != null)
            {
                this.showPercentages = xmlElement0.getBooleanAttribute(null, "val", false);
            }
        }

        // Draw Markers
        xmlElement = type.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "marker");
        // The marker flag is read from a marker child of the chart-type element, and its val
        // defaults to false.
        if (xmlElement != null)
        {
            this.drawMarkers = xmlElement.getBooleanAttribute(null, "val", false);
        }

        // Only direct ser children count as series; they arrive in document order and are sorted
        // later.
        XmlElement[] seriesNodes = null;
        if (type != null)
        {
            seriesNodes = type.getDirectChildren("http://schemas.openxmlformats.org/drawingml/2006/chart", "ser");
        }
        // An empty series list skips both category and data-set building, so categories stays
        // empty and no data sets are added.
        if ((seriesNodes).length > 0)
        {
            // Categories come from the first series only; the cat elements of later series are
            // never read.
            XmlElement firstSeries = seriesNodes[0];
            XmlElement xml_cat = null;
            if (firstSeries != null)
            {
                xml_cat = firstSeries.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "cat");
            }
            if (xml_cat != null)
            {
                XmlElement strCache = null;
                // String references are preferred: strRef's strCache is used when present,
                // otherwise numRef's numCache, so numeric categories are stored as their cached
                // text.
                XmlElement strRef = xml_cat.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "strRef");
                if (strRef == null)
                {
                    XmlElement numRef = xml_cat.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "numRef");
                    if (numRef != null)
                    {
                        strCache = numRef.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "numCache");
                    }
                } else
                {
                    strCache = strRef.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "strCache");
                }
                if (strCache != null)
                {
                    XmlElement[] xml_pts = strCache.getChildren("http://schemas.openxmlformats.org/drawingml/2006/chart", "pt");
                    if (xml_pts.length > 0)
                    {
                        // Each pt is stored under its own idx, so gaps in the index stay gaps and
                        // a repeated idx keeps the last text. For example, pts with idx 0 "North"
                        // and idx 2 "South" give {0=North, 2=South}. A non-numeric idx makes the
                        // Integer parse throw NumberFormatException.
                        for (int i = 0; i < xml_pts.length; ++i)
                        {
                            XmlElement xml_pt = xml_pts[i];
                            Integer idx = new Integer(xml_pt.getAttribute(null, "idx", true).toString());
                            String text = xml_pt.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "v").getText(true);
                            categories.put(idx, text);
                        }
                    } else
                    {
                        // A cache with no pt children falls back to numbered labels, counted from
                        // the first series' value cache: ptCount 3 gives {0="1", 1="2", 2="3"}.
                        XmlElement valChild = firstSeries.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "val");
                        int ptCount = valChild.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "numRef").
                                getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "numCache").
                                getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "ptCount").getIntAttribute(null, "val", 0);
                        for (int i = 0; i < ptCount; ++i)
                        {
                            categories.put(new Integer(i), new Integer(i + 1).toString());
                        }
                    }
                }
            } else
            {
                // Without a cat element the same numbered labels are built, reading ptCount from
                // numRef's numCache or, when there is no numRef, from a numLit. Any missing step
                // yields a count of 0 and an empty category map.
                XmlElement valChild = firstSeries.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "val");
                XmlElement numRef = valChild == null ? null : valChild.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "numRef");
                XmlElement numCache = numRef != null ? numRef.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "numCache")
                        : (valChild == null ? null : valChild.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "numLit"));
                XmlElement ptCountEl = numCache == null ? null : numCache.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "ptCount");
                int ptCount = ptCountEl == null ? 0 : ptCountEl.getIntAttribute(null, "val", 0);
                for (int i = 0; i < ptCount; ++i)
                {
                    categories.put(new Integer(i), new Integer(i + 1).toString());
                }
            }
        }
        // Data sets
        if ((seriesNodes).length > 0)
        {
            XmlElement xml_data = null;

            // One DataSet is built for each series element, in document order.
            for (int i = 0; i < seriesNodes.length; i++)
            {
                DataSet set = new DataSet(seriesNodes[i], context);
                dataSets.add(set);
            }
        }

        // Sorts by DataSet's natural ordering. The index used by getDataSets and by both colour
        // methods is therefore the sorted position, not the position in the document.
        Collections.sort(dataSets);

        // The legend stays null when the chart has no legend element.
        XmlElement xml_legend = chart.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "legend");
        if (xml_legend != null)
        {
            legend = new Legend(xml_legend, context);
        }

        XmlElement xml_plotVisOnly = chart.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "plotVisOnly");

        // Only the literal values "1" and "true" turn the flag on; a missing element, a missing
        // attribute, "0" or "false" all leave it false.
        String val = xml_plotVisOnly == null ? null : xml_plotVisOnly.getAttribute(null, "val", true);
        if ("1".equals(val) || "true".equals(val))
        {
            plotVisibleOnly = true;
        } else
        {
            plotVisibleOnly = false;
        }

    }

    /**
     * @param chart XmlElement
     */
    protected void parseChartTitle(final XmlElement chart)
    {
        // The label joins the t text of every run in every paragraph under tx/rich with no
        // separator: paragraphs "Q1" and "Totals" give "Q1Totals".
        XmlElement xmlElement = chart.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "title");
        String label = "";
        if (xmlElement != null)
        {
            showTitle = true;

            XmlElement xmlElement0 = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "txPr");
            // The base colour comes from the title's txPr through TextProperties, which is called
            // even when txPr is absent.
            chartTitleColor = new TextProperties(xmlElement0, context).getFontColor();

            xmlElement0 = xmlElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "tx");
            if (xmlElement0 != null)
            {
                XmlElement xmlElement1 = xmlElement0.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "rich");
                if (xmlElement1 != null)
                {
                    xmlElement0 = xmlElement1.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "p");

                    // Paragraphs and runs are walked as sibling chains with getSibling, so the
                    // walk starts at the first p and the first r and follows only same-named
                    // siblings after them.
                    while (xmlElement0 != null)
                    {
                        xmlElement1 = xmlElement0.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "r");
                        XmlElement xmlElement2;
                        while (xmlElement1 != null)
                        {
                            xmlElement2 = xmlElement1.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "t");
                            if (xmlElement2 != null)
                            {
                                label += xmlElement2.getText(false);
                            }

                            // A run colour overrides the txPr colour. Because every run is
                            // checked, the last run whose solidFill resolves to a colour decides
                            // chartTitleColor.
                            xmlElement2 = xmlElement1.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "rPr");
                            if (xmlElement2 != null)
                            {
                                XmlElement xmlElement3 = xmlElement2.getChild(null, "solidFill");

                                HashMap colorMap = null;
                                // In presentation mode the current slide's colour map is passed to
                                // SolidFill; in any other mode the map is null. The cast reads the
                                // context field, and the theme manager passed to SolidFill also
                                // comes from that field.
                                if (context.getRenderingContext().getMode() == RenderingContext.MODE_PML)
                                {
                                    PmlContext context = (PmlContext) this.context;
                                    colorMap = context.getCurrentSlide().getColorMap();
                                }

                                SolidFill fill = new SolidFill(xmlElement3, context.getThemeManager(), colorMap);
                                Color tmpColor = fill.getFillColor();

                                if (tmpColor != null)
                                {
                                    chartTitleColor = tmpColor;
                                }
                            }
                            xmlElement1 = xmlElement1.getSibling("http://schemas.openxmlformats.org/drawingml/2006/main", "r");
                        }

                        xmlElement0 = xmlElement0.getSibling("http://schemas.openxmlformats.org/drawingml/2006/main", "p");
                    }

                    // chartTitle is set only when rich exists; a tx without rich leaves it at its
                    // earlier value, which is null for a fresh chart.
                    chartTitle = label;
                }
            } else
            {
                // A title without tx keeps showTitle true but has no text.
                chartTitle = null;
            }
        }
    }

    /**
     * @param manager ThemeManager
     */
    public void setThemeManager(final ThemeManager manager)
    {
        // Must be called before getSeriesColors or getDataPointsColors, which read every theme
        // colour from this manager.
        themeManager = manager;
    }

    /**
     * @param seriesID int
     * @return ArrayList<Color>
     */
    public ArrayList<Color> getDataPointsColors(final int seriesID)
    {
        // Builds one colour per category value of the series at seriesID, where seriesID is an
        // index into the sorted data sets.
        ArrayList<Color> colors = new ArrayList<Color>();
        // Only the style modulo 8 matters: styles 2 and 10 both use case 2, and style 8 uses case
        // 0.
        int styleID = chartStyle % 8;

        //colors for standard style
        Color tmpColor = null;
        Color tmpColor2 = null;

        // dk2 holds the theme colour named dk1, and only the grey scale of case 1 uses it.
        Color dk2 = themeManager.getColor("dk1");
        Color accent1 = themeManager.getColor("accent1");
        Color accent2 = themeManager.getColor("accent2");
        Color accent3 = themeManager.getColor("accent3");
        Color accent4 = themeManager.getColor("accent4");
        Color accent5 = themeManager.getColor("accent5");
        Color accent6 = themeManager.getColor("accent6");

        // The series is fetched before the switch because its category count sets how many style
        // colours are made.
        DataSet series = this.getDataSets().get(seriesID);
        int numOfDataPoints = series.getCategoryValues().size();

        // Cases 1 and 2 cycle through six fixed colours. The other cases spread a gradient between
        // a shade and a tint of one accent: accent6 for case 0, and accent1 to accent5 for cases 3
        // to 7.
        Color[] cl = new Color[6];
        float shade_amt = (float) 0.333;
        float tint_amt = (float) 0.666;

        switch (styleID)
        {
            case 0:
                tmpColor = com.renririx.ooxml.color.ColorManager.getShade(accent6, shade_amt);
                tmpColor2 = com.renririx.ooxml.color.ColorManager.getTint(accent6, tint_amt);

                // The list returned by getColorGradient replaces the empty one, with
                // numOfDataPoints passed as the number of colours wanted.
                colors = com.renririx.ooxml.color.ColorManager.getColorGradient(tmpColor, tmpColor2, numOfDataPoints);
                break;
            case 1:
                cl[0] = com.renririx.ooxml.color.ColorManager.getTint(dk2, (float) 0.333);
                cl[1] = com.renririx.ooxml.color.ColorManager.getTint(dk2, (float) 0.62);
                cl[2] = com.renririx.ooxml.color.ColorManager.getTint(dk2, (float) 0.447);
                cl[3] = com.renririx.ooxml.color.ColorManager.getTint(dk2, (float) 0.274);
                cl[4] = com.renririx.ooxml.color.ColorManager.getTint(dk2, (float) 0.51);
                cl[5] = com.renririx.ooxml.color.ColorManager.getTint(dk2, (float) 0.76);

                for (int j = 0; j < numOfDataPoints; j++)
                {
                    // The index wraps every six points: with 8 points, style 2 yields accent1 to
                    // accent6, then accent1 and accent2 again.
                    colors.add(cl[j % 6]);
                }
                break;
            case 2:
                cl[0] = accent1;
                cl[1] = accent2;
                cl[2] = accent3;
                cl[3] = accent4;
                cl[4] = accent5;
                cl[5] = accent6;

                for (int j = 0; j < numOfDataPoints; j++)
                {
                    colors.add(cl[j % 6]);
                }
                break;
            case 3:
                tmpColor = com.renririx.ooxml.color.ColorManager.getShade(accent1, shade_amt);
                tmpColor2 = com.renririx.ooxml.color.ColorManager.getTint(accent1, tint_amt);

                colors = com.renririx.ooxml.color.ColorManager.getColorGradient(tmpColor, tmpColor2, numOfDataPoints);
                break;
            case 4:
                tmpColor = com.renririx.ooxml.color.ColorManager.getShade(accent2, shade_amt);
                tmpColor2 = com.renririx.ooxml.color.ColorManager.getTint(accent2, tint_amt);

                colors = com.renririx.ooxml.color.ColorManager.getColorGradient(tmpColor, tmpColor2, numOfDataPoints);
                break;
            case 5:
                tmpColor = com.renririx.ooxml.color.ColorManager.getShade(accent3, shade_amt);
                tmpColor2 = com.renririx.ooxml.color.ColorManager.getTint(accent3, tint_amt);

                colors = com.renririx.ooxml.color.ColorManager.getColorGradient(tmpColor, tmpColor2, numOfDataPoints);
                break;
            case 6:
                tmpColor = com.renririx.ooxml.color.ColorManager.getShade(accent4, shade_amt);
                tmpColor2 = com.renririx.ooxml.color.ColorManager.getTint(accent4, tint_amt);

                colors = com.renririx.ooxml.color.ColorManager.getColorGradient(tmpColor, tmpColor2, numOfDataPoints);
                break;
            case 7:
                tmpColor = com.renririx.ooxml.color.ColorManager.getShade(accent5, shade_amt);
                tmpColor2 = com.renririx.ooxml.color.ColorManager.getTint(accent5, tint_amt);

                colors = com.renririx.ooxml.color.ColorManager.getColorGradient(tmpColor, tmpColor2, numOfDataPoints);
                break;

        }

        //series level color overrides standard style color
        series = this.getDataSets().get(seriesID);

        // A series-wide colour replaces every slot of the style list, so all points of that series
        // share it.
        for (int i = 0; i < series.getCategoryValues().size(); i++)
        {
            Color seriesColor = series.getColor();
            if (seriesColor != null)
            {
                colors.set(i, seriesColor);
            }
        }

        //datapoint level color overrides above two

        HashMap<Integer, Color> dpColors = (series.getDataPointColors());
        // Per-point colours win over both earlier layers. Null colours and indices outside the
        // list are skipped, so a point index beyond the category count has no effect.
        if (dpColors.size() > 0)
        {
            Object[] keys = dpColors.keySet().toArray();

            for (int i = 0; i < keys.length; i++)
            {
                Integer _idx = (Integer) keys[i];
                Color seriesColor = dpColors.get(_idx);
                int idx = _idx;
                if (seriesColor != null && idx >= 0 && idx < colors.size())
                {
                    colors.set(idx, seriesColor);
                }
            }
        }

        return colors;
    }

    /**
     * @return ArrayList<Color>
     */
    public ArrayList<Color> getSeriesColors()
    {
        // Works like getDataPointsColors but yields one colour per data set, and only a
        // series-wide colour can override the style colour.
        ArrayList<Color> colors = new ArrayList<Color>();
        int styleID = chartStyle % 8;

        //colors for standard style
        Color tmpColor = null;
        Color tmpColor2 = null;

        Color dk2 = themeManager.getColor("dk1");
        Color accent1 = themeManager.getColor("accent1");
        Color accent2 = themeManager.getColor("accent2");
        Color accent3 = themeManager.getColor("accent3");
        Color accent4 = themeManager.getColor("accent4");
        Color accent5 = themeManager.getColor("accent5");
        Color accent6 = themeManager.getColor("accent6");

        // The count here is the number of data sets, so style 2 with three series gives accent1,
        // accent2 and accent3 before overrides.
        int numOfDataPoints = this.getDataSets().size();

        Color[] cl = new Color[6];
        float shade_amt = (float) 0.333;
        float tint_amt = (float) 0.666;

        switch (styleID)
        {
            case 0:
                tmpColor = com.renririx.ooxml.color.ColorManager.getShade(accent6, shade_amt);
                tmpColor2 = com.renririx.ooxml.color.ColorManager.getTint(accent6, tint_amt);

                colors = com.renririx.ooxml.color.ColorManager.getColorGradient(tmpColor, tmpColor2, numOfDataPoints);
                break;
            case 1:
                cl[0] = com.renririx.ooxml.color.ColorManager.getTint(dk2, (float) 0.333);
                cl[1] = com.renririx.ooxml.color.ColorManager.getTint(dk2, (float) 0.62);
                cl[2] = com.renririx.ooxml.color.ColorManager.getTint(dk2, (float) 0.447);
                cl[3] = com.renririx.ooxml.color.ColorManager.getTint(dk2, (float) 0.274);
                cl[4] = com.renririx.ooxml.color.ColorManager.getTint(dk2, (float) 0.51);
                cl[5] = com.renririx.ooxml.color.ColorManager.getTint(dk2, (float) 0.76);

                for (int j = 0; j < numOfDataPoints; j++)
                {
                    colors.add(cl[j % 6]);
                }
                break;
            case 2:
                cl[0] = accent1;
                cl[1] = accent2;
                cl[2] = accent3;
                cl[3] = accent4;
                cl[4] = accent5;
                cl[5] = accent6;

                for (int j = 0; j < numOfDataPoints; j++)
                {
                    colors.add(cl[j % 6]);
                }
                break;
            case 3:
                tmpColor = com.renririx.ooxml.color.ColorManager.getShade(accent1, shade_amt);
                tmpColor2 = com.renririx.ooxml.color.ColorManager.getTint(accent1, tint_amt);

                colors = com.renririx.ooxml.color.ColorManager.getColorGradient(tmpColor, tmpColor2, numOfDataPoints);
                break;
            case 4:
                tmpColor = com.renririx.ooxml.color.ColorManager.getShade(accent2, shade_amt);
                tmpColor2 = com.renririx.ooxml.color.ColorManager.getTint(accent2, tint_amt);

                colors = com.renririx.ooxml.color.ColorManager.getColorGradient(tmpColor, tmpColor2, numOfDataPoints);
                break;
            case 5:
                tmpColor = com.renririx.ooxml.color.ColorManager.getShade(accent3, shade_amt);
                tmpColor2 = com.renririx.ooxml.color.ColorManager.getTint(accent3, tint_amt);

                colors = com.renririx.ooxml.color.ColorManager.getColorGradient(tmpColor, tmpColor2, numOfDataPoints);
                break;
            case 6:
                tmpColor = com.renririx.ooxml.color.ColorManager.getShade(accent4, shade_amt);
                tmpColor2 = com.renririx.ooxml.color.ColorManager.getTint(accent4, tint_amt);

                colors = com.renririx.ooxml.color.ColorManager.getColorGradient(tmpColor, tmpColor2, numOfDataPoints);
                break;
            case 7:
                tmpColor = com.renririx.ooxml.color.ColorManager.getShade(accent5, shade_amt);
                tmpColor2 = com.renririx.ooxml.color.ColorManager.getTint(accent5, tint_amt);

                colors = com.renririx.ooxml.color.ColorManager.getColorGradient(tmpColor, tmpColor2, numOfDataPoints);
                break;

        }

        //series level color overrides standard style color
        for (int i = 0; i < this.getDataSets().size(); i++)
        {
            // Index i follows the sorted data-set order, so colours[i] belongs to
            // getDataSets().get(i).
            DataSet series = this.getDataSets().get(i);
            Color seriesColor = series.getColor();
            if (seriesColor != null)
            {
                colors.set(i, seriesColor);
            }
        }

        return colors;
    }

    /**
     * @param context Context
     */
    public Chart(final Context context)
    {
        // Only stores the context; the chart stays empty until parse runs, and parseChartTitle
        // reads this field.
        this.context = context;
    }

    /**
     * @param chartType int
     */
    public void setChartType(final int chartType)
    {
        this.chartType = chartType;
    }

    /**
     * @param chartStyle int
     */
    public void setChartStyle(final int chartStyle)
    {
        // Any int is stored as given; the colour methods reduce it modulo 8.
        this.chartStyle = chartStyle;
    }

    /**
     * @return int
     */
    public int getChartType()
    {
        return chartType;
    }

    /**
     * @return int
     */
    public int getChartStyle()
    {
        return chartStyle;
    }

    /**
     * @return Map<Integer, Object>
     */
    public Map<Integer, Object> getCategories()
    {
        // Returns the live map keyed by category index, so callers see and can change the parsed
        // categories directly.
        return categories;
    }

    /**
     * @return ArrayList<DataSet>
     */
    public ArrayList<DataSet> getDataSets()
    {
        // Returns the internal list, which parse has sorted, under the generic type DataSet.
        return dataSets;
    }

    /**
     * @return Legend
     */
    public Legend getLegend()
    {
        return legend;
    }

    /**
     * @return boolean
     */
    public boolean getPlotVisibleOnly()
    {
        return plotVisibleOnly;
    }

    /**
     * @return String
     */
    public String getChartTitle()
    {
        return chartTitle;
    }

    /**
     * @return CategoryAxis
     */
    public CategoryAxis getCategoryAxis()
    {
        return categoryAxis;
    }

    /**
     * @return ValueAxis
     */
    public ValueAxis getValueAxis()
    {
        return valueAxis;
    }

    /**
     * @param valueAxis ValueAxis
     */
    public void setValueAxis(final ValueAxis valueAxis)
    {
        this.valueAxis = valueAxis;
    }

    /**
     * @return DateAxis
     */
    public DateAxis getDateAxis()
    {
        return dateAxis;
    }

    /**
     * @return boolean
     */
    public boolean showValues()
    {
        return showValues;
    }

    /**
     * @return boolean
     */
    public boolean drawMarkers()
    {
        return drawMarkers;
    }

    /**
     * @return boolean
     */
    public boolean showTitle()
    {
        return showTitle;
    }

    /**
     * @return Color
     */
    public Color getChartTitleColor()
    {
        return chartTitleColor;
    }

    /**
     * @return Color
     */
    public Color getPlotAreaColor()
    {
        return plotAreaColor;
    }

    /**
     * @return float
     */
    public float getPlotAreaBorderWidth()
    {
        return plotAreaBorderWidth;
    }

    /**
     * @return Color
     */
    public Color getPlotAreaBorderColor()
    {
        return plotAreaBorderColor;
    }

    /**
     * @return Color
     */
    public Color getChartAreaColor()
    {
        return chartAreaColor;
    }

    /**
     * @return float
     */
    public float getChartAreaBorderWidth()
    {
        return chartAreaBorderWidth;
    }

    /**
     * @return Color
     */
    public Color getChartAreaBorderColor()
    {
        return chartAreaBorderColor;
    }

    /**
     * @param chartAreaColor Color
     */
    public void setChartAreaColor(final Color chartAreaColor)
    {
        this.chartAreaColor = chartAreaColor;
    }

    /**
     * @param chartAreaBorderWidth float
     */
    public void setChartAreaBorderWidth(final float chartAreaBorderWidth)
    {
        this.chartAreaBorderWidth = chartAreaBorderWidth;
    }

    /**
     * @param chartAreaBorderColor Color
     */
    public void setChartAreaBorderColor(final Color chartAreaBorderColor)
    {
        this.chartAreaBorderColor = chartAreaBorderColor;
    }

    /**
     * @return boolean
     */
    public boolean showPercentages()
    {
        return showPercentages;
    }
}
