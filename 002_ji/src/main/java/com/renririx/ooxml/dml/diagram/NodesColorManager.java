package com.renririx.ooxml.dml.diagram;

import java.awt.Color;
import java.util.ArrayList;

/**
 * NodesColorManager is used to return FillColor and LineColor for Shape Nodes.
 * for newly added Nodes in the system.
 */
public class NodesColorManager {
    Diagram diagram;

    /**
     * Construction function for NodesColorManager
     * @param _diagram diagram which has color styleLabel
     */

    public NodesColorManager(Diagram _diagram) {
        diagram = _diagram;
    }

    /**
     * Returns the Fill Colors for a Nodes on a diagram.
     *
     * @param styleLabelName name of the style label which the node should use its fill colors
     */
    public ArrayList<Color> getNodesFillColors(String styleLabelName, int nodescount) {

        StyleLabel styleLabel = null;
        ArrayList colorsList = null;
        
        // Always a fresh list, so callers may keep or change it. Its length is nodescount except
        // in the gradient and span branches, which can return fewer entries.
        ArrayList<Color> colors = new ArrayList<Color>();
        
        styleLabel = diagram.getStyleLabel(styleLabelName);
        
        // An unknown style label gives one gray entry per node instead of an empty list.
        if (styleLabel != null) {
            
            colorsList = styleLabel.getFillColorsList();
            
            // 1 = cycle
            if (styleLabel.getFillColorMethod() == 1) {
    
                // Cycle mode repeats the palette by index, e.g. three colors over five nodes give
                // c0,c1,c2,c0,c1. An empty palette makes the modulo divide by zero.
                for (int i = 0; i < nodescount; i++) {
                    colors.add((Color) colorsList.get(i % colorsList.size()));
                }
    
            // 3 = gradient repeat
            } else if (styleLabel.getFillColorMethod() == 3) {
    
                // Only a palette of exactly two colors is used; any other size adds nothing, so
                // the list stays empty.
                if ((colorsList.size() != 2)||(colorsList.size() == 0)) {
                    // TODO some color arrange
                } else {
    
                    Color color1 = (Color) colorsList.get(0);
                    Color color2 = (Color) colorsList.get(1);
                    
                    // consider variation value by total =  (nodesCount-1);
                    int variation = nodescount - 1;
    
                    int red = 0;
                    int green = 0;
                    int blue = 0;
    
                    int deltaRed = 0;
                    int deltaGreen = 0;
                    int deltaBlue = 0;
    
                    // first calculated value
                    int red1 = color1.getRed();;
                    int red2 = color2.getRed();
                    int green1 = color1.getGreen();;
                    int green2 = color2.getGreen();
                    int blue1 = color1.getBlue();;
                    int blue2 = color2.getBlue();
                    
    
                    if (variation > 0) {
    
                        // Integer division truncates toward zero, so the steps can fall short of
                        // the end color. E.g. red 0 to 255 over 4 nodes gives variation 3 and step
                        // 85. Stepping stops one short of the end and color2 is appended as the
                        // last entry.
                        deltaRed = (red2 - red1) / variation;
                        deltaGreen = (green2 - green1) / variation;
                        deltaBlue = (blue2 - blue1) / variation;
    
                    }
    
                    
                    // The list is color1, then variation-1 stepped colors, then color2, giving
                    // nodescount entries when nodescount is at least 2. For one node it still
                    // holds two colors; for zero nodes it still holds color1 and color2.
                    colors.add(color1);
    
                    for (int i = 0; i < variation-1; i++) {
    
                        red = red1 + deltaRed * (i+1);
                        if (red < 0) {
                            red = 0;
                        } else if (red > 255) {
                            red = 255;
                        }
                        green = green1 + deltaGreen * (i+1);
                        if (green < 0) {
                            green = 0;
                        } else if (red > 255) {
                            green = 255;
                        }
                        blue = blue1 + deltaBlue * (i+1);
                        if (blue < 0) {
                            blue = 0;
                        } else if (blue > 255) {
                            blue = 255;
                        }
    
                        // Stepped colors keep color1's alpha; the alpha of color2 is not blended.
                        colors.add(new Color(red, green, blue, color1.getAlpha()));
    
                    }
    
                    colors.add(color2);
    
                    
    
                }
    
            // 2 = span
            } else if (styleLabel.getFillColorMethod() == 2) {
    
            }
        } else {
            // Without a style label every node is gray.
            for(int i=0; i < nodescount; i++) {
                colors.add(Color.GRAY);
            }
        }


        return colors;

    }


    /**
     * Returns the Line Colors for a Nodes on a diagram.
     *
     * @param styleLabelName name of the style label which the node should use its Line colors
     */
    public ArrayList<Color> getNodesLineColors(String styleLabelName, int nodescount) {

        ArrayList<Color> colors = new ArrayList<Color>();
        
        StyleLabel styleLabel = null;
        ArrayList<Color> colorsList = null;


        // An empty name skips the lookup and falls through to the gray branch. A null name throws
        // here, and a name that finds no style label also falls through to the gray branch.
        if (!styleLabelName.equals("")) {
            styleLabel = diagram.getStyleLabel(styleLabelName);
            if (styleLabel != null) {
                colorsList = styleLabel.getLineColorsList();
            }
        }
        
        if (styleLabel != null) {
    
            // 1 = cycle
            if (styleLabel.getLineColorMethod() == 1) {
    
    
                for (int i = 0; i < nodescount; i++) {
                    colors.add(colorsList.get(i % colorsList.size()));
    
                }
    
            // 3 = gradient repeat
            } else if (styleLabel.getLineColorMethod() == 3) {
    
                // As with fill colors, the gradient runs only from exactly two line colors.
                if ((colorsList.size() != 2)||(colorsList.size() == 0)) {
                    // TODO some color arrange
                    /*
                    The gradient method needs exactly two colors;
                    any other count adds nothing.
                     */
                } else {
    
    
                    Color color1 = colorsList.get(0);
                    Color color2 = colorsList.get(1);
                    
                    // consider variation value by total =  (nodesCount-1);
                    int variation = nodescount - 1;
                    
                    int red = 0;
                    int green = 0;
                    int blue = 0;
    
                    int deltaRed = 0;
                    int deltaGreen = 0;
                    int deltaBlue = 0;
    
                    // first calculated value
                    int red1 = color1.getRed();;
                    int red2 = color2.getRed();
                    int green1 = color1.getGreen();;
                    int green2 = color2.getGreen();
                    int blue1 = color1.getBlue();;
                    int blue2 = color2.getBlue();
                    
    
                    if (variation > 0) {
                        deltaRed = (red2 - red1) / variation;
                        deltaGreen = (green2 - green1) / variation;
                        deltaBlue = (blue2 - blue1) / variation;
                    }
    
                    // now we add color1
                    colors.add(color1);
    
                    
                    for (int i = 0; i < variation-1; i++) {
    
    
                        red = red1 + deltaRed * (i+1);
                        if (red < 0) {
                            red = 0;
                        } else if (red > 255) {
                            red = 255;
                        }
                        green = green1 + deltaGreen * (i+1);
                        if (green < 0) {
                            green = 0;
                        } else if (red > 255) {
                            green = 255;
                        }
                        blue = blue1 + deltaBlue * (i+1);
                        if (blue < 0) {
                            blue = 0;
                        } else if (blue > 255) {
                            blue = 255;
                        }
    
                        colors.add(new Color(red, green, blue,color1.getAlpha()));
                        
    
                    }
    
                    colors.add(color2);
    
                }
    
            // 2 = span
            } else if (styleLabel.getLineColorMethod() == 2) {
    
            }
        } else {
            // Same gray fallback as for fill colors, one entry per node.
            for(int i=0; i < nodescount; i++) {
                colors.add(Color.GRAY);
            }
        }

        return colors;

    }


}
