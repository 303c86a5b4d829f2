package com.renririx.ooxml.wml;

/**
 *  Contains a character style. This is typically standalone style that is applied to individual runs. 
 */
public class CharacterStyle {

	/**
	 * The name is the style identity; basedOn names a parent style whose properties may be
	 * inherited, and it may be null.
	 */
	private String name;
	private WmlRunProperties characterProperties;
	private String basedOn;
	
	/**
	 * This contains a character style.
	 */
	
    public CharacterStyle(String name,
    		WmlRunProperties characterProperties, 
    		String basedOn) {
    	
    	this.name = name;
    	this.characterProperties = characterProperties;
    	this.basedOn = basedOn;
    			
    }
    
    public String getName() {
    	return name;
    	
    }
    
    public WmlRunProperties getCharacterProperties() {
    	return characterProperties;
    }
    
    public String getBasedOn(){
    	return basedOn;
    }
    
}
