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

/**
 * Panel of Labels, one per GridBag row, each holding roughly maxLength characters of wrapped text.
 */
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
		add(checkbox,getConstraints(getComponentOrientation(),true));
		setText(checkbox.getLabel(), labelCode);
		// The checkbox caption moves into the wrapped labels, so the box itself shows no text.
		checkbox.setLabel("");
	}
	// to set text directly
	public void setText(String text, String thisLocale){
		String temp0;
		int temp1=0;
		// Splits on the two-character sequence backslash-n, not a newline character, which is why
		// the index skips 2. "ab\\ncd" gives "ab" and "cd".
		int temp2=text.indexOf("\\n");
		int temp3=text.length();
		if (temp2!=-1){
			while (temp1<temp3){
				temp0=text.substring(temp1,temp2);
				setTextInternal(temp0 ,thisLocale);
				temp1=temp2+2;
				temp2=text.indexOf("\\n",temp1);
				if (temp2==-1) temp2=temp3;
			}
		} else {
			setTextInternal(text,thisLocale);
		}
	}
	private void setTextInternal(String text, String thisLocale){
		int length=text.length();
		// Text that fits in maxLength becomes one label without word breaking.
		if (length<=maxLength){
			addLabel(text);
			return;
		}
		String temp0=null;
		BreakIterator temp1=BreakIterator.getLineInstance(jiUtil.getCurrentLocale(thisLocale));
		temp1.setText(text);
		int start=temp1.first();
		int end=temp1.next();
		int count=0;
		StringBuffer temp4=new StringBuffer();
		while (end!=BreakIterator.DONE){
			temp0=text.substring(start,end);
			count+=temp0.length();
			// Once adding a segment reaches maxLength, the text so far becomes a label and this
			// segment starts the next line.
			if (count>=maxLength){
				addLabel(temp4.toString());
				count=temp0.length();
				temp4=new StringBuffer();
				temp4.append(temp0);
			} else {
				temp4.append(temp0);
			}
			start=end;
			end=temp1.next();
		}
		if (temp4.length()!=0){
			addLabel(temp4.toString());
		}
	}
	
	private void addLabel(String temp0){
		// Trimmed because line-break segments keep their trailing spaces.
		final Label temp1=new Label(temp0.trim());
		ComponentOrientation temp2=getComponentOrientation();
		temp1.setComponentOrientation(temp2);
		add(temp1,getConstraints(temp2,false));
		rows++;
	}
	
	private GridBagConstraints getConstraints(ComponentOrientation o, boolean checkboxConstraint){
		// Every row after the first gets an ipady of -5, which pulls wrapped lines closer
		// together.
		int top=(rows==0)? 0 : -5;
		int horiz;
		// With a checkbox present, the text labels sit in column 1 beside the box in column 0.
		int x= (checkboxPresent && !checkboxConstraint) ? 1 : 0;
		// Right-to-left orientation anchors rows to the east side. Only the first row anchors to
		// the top.
		if (o==ComponentOrientation.UNKNOWN || o==ComponentOrientation.LEFT_TO_RIGHT){
			if (rows==0) horiz=GridBagConstraints.NORTHWEST;
			else horiz=GridBagConstraints.WEST;
		} else {
			if (rows==0) horiz=GridBagConstraints.NORTHEAST;
			else horiz=GridBagConstraints.EAST;
		}
		GridBagConstraints hold=new GridBagConstraints(x,rows,1,1,1.0,1.0,horiz,GridBagConstraints.BOTH,insets,0,top);
		return hold;
	}
	public void setForeground(Color colour){
		super.setForeground(colour);
		Component[] temp=getComponents();
		for (int i=0;i<temp.length;i++){
			temp[i].setForeground(colour);
		}
	}
}
