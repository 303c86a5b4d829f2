/*
 * Graphic object of type TYPE_FRAME that holds a story of block content, its frame properties, a
 * list of borders, text and border rectangles, and the layout engine's processed-story state. The
 * constructor stores the frame properties in the props field inherited from GraphicObject.
 * Borders, rectangles and story state start empty and are replaced wholesale by the setters.
 */
package com.renririx.ooxml.flowmodel;

import com.renririx.ooxml.layoutengine.ProcessedStory;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class Frame extends GraphicObject{

    Story story;
    FrameProperties properties;
    ArrayList<Border> borders = new ArrayList<>();
    Rectangle2D.Float textRect = new Rectangle2D.Float();
    Rectangle2D.Float borderRect = new Rectangle2D.Float();
    ProcessedStory storyStatus=new ProcessedStory();

    public Frame(Story story, FrameProperties props) {
        super();
        this.story = story;
        this.props=props;
        this.type=TYPE_FRAME;
    }

    public Story getStory() {
        return story;
    }

    public void setStoryStatus(ProcessedStory storyStatus) {
        this.storyStatus = storyStatus;
    }

    public ProcessedStory getStoryStatus() {
        return storyStatus;
    }

    public void setBorders(ArrayList<Border> borders) {
        this.borders = borders;
    }


    public ArrayList<Border> getBorders() {
        return borders;
    }

    public Rectangle2D.Float getBorderRect() {
        return borderRect;
    }

    public Rectangle2D.Float getTextRect() {
        return textRect;
    }

    public void setBorderRect(Rectangle2D.Float borderRect) {
        this.borderRect = borderRect;
    }

    public void setTextRect(Rectangle2D.Float textRect) {
        this.textRect = textRect;
    }
    /**
     * Null content is ignored. A frame built with no story gets an empty one on the first add, so
     * getStory can return null until then.
     */
    public void addToStory(BlockContent blockContent){
        if (blockContent==null) {
            return;
        }
        if (story==null) {
            story=new Story();
        }
        story.addBlockContent(blockContent);
    }
}
