/*
 * Converts VML stroke properties into a java.awt Color, with opacity applied as alpha, and a
 * BasicStroke, both built once in the constructor. setStroke installs the two on a Graphics2D
 * before a path is drawn.
 */
package com.renririx.ooxml.vmlrenderer;

import com.renririx.ooxml.vml.StrokeProperties;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * VML Stroke 抽象了线的画笔. 
 */
public class Stroke
{

        private StrokeProperties strokeProperties;

        // 设置颜色
        private Color strokeColor = null;

        /**
         * Built from weight, end cap, join style, miter limit and dash pattern, with dash phase 0.
         * BasicStroke throws IllegalArgumentException for a negative width or an invalid cap or
         * join value.
         */
        private BasicStroke stroke = null;

        /**
         * 创建一个笔
         *
         * @param sp
         *            画笔的属性样式
         */
        public Stroke(StrokeProperties sp)
        {
                setStrokeProperties(sp);
                // 设置笔的颜色信息
                if (sp.getStrokeColor() != null && sp.getOpacity() != 255)
                {
                        // Opacity becomes the alpha channel and must be between 0 and 255, or
                        // Color throws IllegalArgumentException. For example, 128 gives a
                        // half-transparent colour.
                        int red = sp.getStrokeColor().getRed();
                        int green = sp.getStrokeColor().getGreen();
                        int blue = sp.getStrokeColor().getBlue();
                        // 根据透明度计算颜色
                        Color c = new Color(red, green, blue, (int) sp.getOpacity());
                        strokeColor = c;
                }
                else
                {
                        // With opacity 255 or no colour, the colour is used as given, which may be
                        // null.
                        strokeColor = sp.getStrokeColor();
                }
                // 设置笔的其它属性
                stroke = new BasicStroke(sp.getWeight(), sp.getEndCap(), sp.getLineJoinStyle(),
                                sp.getMiterJointLimit(), sp.getDashPattern(), 0);
        }

        /**
         * Default Constructor 
		*/
        public Stroke()
        {
        }

        /**
         * 设置在指定的图形环境中绘制时的笔
         *
         * @param g2
         *            设置画笔的图形环境
         */
        public void setStroke(Graphics2D g2)
        {
                // Apply the color
				g2.setColor(strokeColor);

                // 设置笔的属性
				g2.setStroke(stroke);

        }

        /**
         * get StrokeProperties 
		*/
        public StrokeProperties getStrokeProperties()
        {
                return strokeProperties;
        }

        /**
         * set StrokeProperties 
		*/
        public void setStrokeProperties(StrokeProperties strokeProperties)
        {
                this.strokeProperties = strokeProperties;
        }
		
}
