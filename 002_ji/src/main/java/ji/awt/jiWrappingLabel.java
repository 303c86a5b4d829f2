/*
 * Shows text as a column of AWT Labels in a GridBagLayout panel, splitting it into lines of
 * roughly maxLength characters. setText first cuts on the two-character sequence backslash-n.
 * setTextInternal then breaks each piece at locale-aware line breaks, and addLabel puts each line
 * on the next grid row, counted by rows. initialise can place a checkbox in column 0 and move its
 * label text into the wrapped labels, so the text sits in column 1.
 */
package ji.awt;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.text.BreakIterator;

import ji.util.jiUtil;

public class jiWrappingLabel extends Panel {
	// variables
	private int maxLength=40;
	private Insets insets;
	private boolean checkboxPresent;
	private int rows;
	// constructor
	public jiWrappingLabel(){
		super();
		setLayout(new GridBagLayout());
		insets=new Insets(0,0,0,0);
		rows=0;
	}
	// initialise method
	public void initialise(Checkbox checkbox, String labelCode){
		checkboxPresent=true;
		// Called before any setText, the checkbox is added while rows is still 0, so it shares the
		// first row with the first label.
		add(checkbox,getConstraints(getComponentOrientation(),true));
		setText(checkbox.getLabel(), labelCode);
		checkbox.setLabel("");
	}
	// to set text directly
	public void setText(String text, String thisLocale){
		String line;
		int lineStart=0;
		// The Java literal is a backslash followed by n, not a newline character, which is why the
		// start index later advances by 2.
		int lineEnd=text.indexOf("\\n");
		int textLength=text.length();
		if (lineEnd!=-1){
			while (lineStart<textLength){
				line=text.substring(lineStart,lineEnd);
				setTextInternal(line ,thisLocale);
				lineStart=lineEnd+2;
				lineEnd=text.indexOf("\\n",lineStart);
				// The last piece runs to the end of the text, and the loop ends once lineStart
				// reaches textLength.
				if (lineEnd==-1) lineEnd=textLength;
			}
		} else {
			setTextInternal(text,thisLocale);
		}
	}
	private void setTextInternal(String text, String thisLocale){
		int length=text.length();
		if (length<=maxLength){
			addLabel(text);
			return;
		}
		String segment=null;
		BreakIterator lineBreaks=BreakIterator.getLineInstance(jiUtil.getCurrentLocale(thisLocale));
		lineBreaks.setText(text);
		int start=lineBreaks.first();
		int end=lineBreaks.next();
		int count=0;
		StringBuffer line=new StringBuffer();
		while (end!=BreakIterator.DONE){
			segment=text.substring(start,end);
			count+=segment.length();
			// When a segment brings the count to the limit, the line built so far is flushed and
			// the segment opens the next one. With maxLength 40, a 35-character line plus a
			// 6-character segment gives 41, so 35 characters go out and the new line starts with
			// 6.
			if (count>=maxLength){
				addLabel(line.toString());
				count=segment.length();
				line=new StringBuffer();
				line.append(segment);
			} else {
				line.append(segment);
			}
			start=end;
			end=lineBreaks.next();
		}
		if (line.length()!=0){
			addLabel(line.toString());
		}
	}
	
	private void addLabel(String text){
		final Label label=new Label(text.trim());
		ComponentOrientation orientation=getComponentOrientation();
		label.setComponentOrientation(orientation);
		add(label,getConstraints(orientation,false));
		rows++;
	}
	
	private GridBagConstraints getConstraints(ComponentOrientation o, boolean checkboxConstraint){
		// Rows after the first get an internal vertical padding of -5, drawing stacked labels
		// closer together.
		int top=(rows==0)? 0 : -5;
		int horiz;
		// With a checkbox present, labels go in column 1 while the checkbox itself takes column 0.
		int x= (checkboxPresent && !checkboxConstraint) ? 1 : 0;
		if (o==ComponentOrientation.UNKNOWN || o==ComponentOrientation.LEFT_TO_RIGHT){
			if (rows==0) horiz=GridBagConstraints.NORTHWEST;
			else horiz=GridBagConstraints.WEST;
		} else {
			if (rows==0) horiz=GridBagConstraints.NORTHEAST;
			else horiz=GridBagConstraints.EAST;
		}
		return new GridBagConstraints(x,rows,1,1,1.0,1.0,horiz,GridBagConstraints.BOTH,insets,0,top);
	}
	/**
	 * Only children present at call time get the colour set on them directly.
	 */
	public void setForeground(Color colour){
		super.setForeground(colour);
		Component[] components=getComponents();
		for (int i=0;i<components.length;i++){
			components[i].setForeground(colour);
		}
	}
}
