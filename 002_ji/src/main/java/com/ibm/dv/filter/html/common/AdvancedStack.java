package com.ibm.dv.filter.html.common;

import java.util.Stack;

/**
 * A Stack that also supports lookup by name across all of its elements.
 */
public class AdvancedStack<E> extends Stack<E>{
	public boolean contains(String name, boolean deepTest){
		for(int i=0;i<size();i++){
			Object elem = (Object)get(i);
			if(deepTest){
				// When deepTest is true, only elements equal to the given String match;
				// IAdvancedStackElement elements are not asked.
				if(elem.equals(name)){
					return true;
				}
			}else{
				if(elem instanceof IAdvancedStackElement){
					if(((IAdvancedStackElement)elem).validateName(name)){
						return true;
					}
				}
			}
		}
		return false;
	}
}
