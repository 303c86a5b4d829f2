/*
 * Pairs the characters of a list number with their run formatting, a hanging value, an alignment
 * code and a separator code. The argument constructors copy their values as given. The empty
 * constructor and the four-argument constructor leave the separator at its initial 3, and the
 * empty one also leaves text and props null.
 */
package com.renririx.ooxml.flowmodel;

/**
 * Store the character representation of the numbering
 * */
public class ListNumberingText {
	public static final int TEXT_ALIGN_LEFT = 1;
	public static final int TEXT_ALIGN_RIGHT = 2;

	protected String text;
	protected RunProperties props;
	protected int hanging;
	protected int textalignment;
    protected int separator = 3;
	
	public ListNumberingText(){
		
	}

	public ListNumberingText(String text,RunProperties props,int hanging, int textalignment){
		this.text = text;
		this.props  = props;
		this.hanging = hanging;
		this.textalignment = textalignment;
	}

    public ListNumberingText(String text,RunProperties props,int hanging, int textalignment, int separator){
		this.text = text;
		this.props  = props;
		this.hanging = hanging;
		this.textalignment = textalignment;
        this.separator = separator;
	}
	/**
	 * The numbering text, e.g "1.1"
	 * */
	public String getText() {
		return text;
	}
	
	public RunProperties getProps() {
		return props;
	}
	
	public int getHanging() {
		return hanging;
	}

	/**
	 * The text alignment, takes one of two values TEXT_ALIGN_LEFT or TEXT_ALIGN_RIGHT
	 * */
	public int getTextalignment() {
		return textalignment;
	}

	public void setTextalignment(int textalignment) {
		this.textalignment = textalignment;
	}
	
	public void setHanging(int hanging) {
		this.hanging = hanging;
	}
	
	/**
	 * Reverses the text in place only when the run properties report right-to-left, so "1.2"
	 * becomes "2.1". Props must be non-null, and text must be non-null in the right-to-left case,
	 * or this throws a NullPointerException.
	 */
	public void flipText() {
        if (props.getRtl()) {
            text = new StringBuffer(text).reverse().toString();
        }
	}

    public int getSeparator() {
        return separator;
    }

    public void setSeparator(int separator) {
        this.separator = separator;
    }

    public void setText(String text) {
        this.text = text;
    }
}
