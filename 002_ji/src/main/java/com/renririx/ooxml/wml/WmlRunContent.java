/*
 * Run content entry that also records whether its value was computed from a field.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.RunContent;

public class WmlRunContent extends RunContent {

	/**
	 * False unless set by the three-argument constructor or by setComputedFromField.
	 */
	boolean computedFromField = false;
	
	public WmlRunContent(int type, Object content) {
		super(type, content);
	}

	public WmlRunContent(int type, Object content, boolean computedFromField) {
		super(type, content);
		this.computedFromField = computedFromField;
	}
	
	public boolean isComputedFromField() {
		return computedFromField;
	}
	
	public void setComputedFromField(boolean computedFromField) {
		this.computedFromField = computedFromField;
	}
}
