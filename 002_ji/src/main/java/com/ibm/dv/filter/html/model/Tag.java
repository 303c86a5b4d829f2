/*
 * Stores a name and a value and, for the stack element interface, answers whether a given string
 * matches either one, ignoring case.
 */
package com.ibm.dv.filter.html.model;

import com.ibm.dv.filter.html.common.IAdvancedStackElement;

public class Tag implements IAdvancedStackElement {
	private String name;
	private String value;
	
	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setValue(String value) {
		this.value = value;
	}
	@Override
	public boolean validateName(String name) {
		if(name == null)
			throw new NullPointerException("HTML RENDER : tag name is empty");
		
		Boolean isValidated = false;
		if(this.name.equalsIgnoreCase(name))
		{
			isValidated = true;
		}
		else
		{
			isValidated = false;
		}
		return isValidated;
	}
	@Override
	public boolean validateValue(String valueToValidate) {
		
		if(valueToValidate == null)
			throw new NullPointerException("HTML RENDER : value is empty");
		
		Boolean isValidated = false;
		if(this.value.equalsIgnoreCase(valueToValidate))
		{
			isValidated = true;
		}
		else
		{
			isValidated = false;
		}
		return isValidated;
	}
}
