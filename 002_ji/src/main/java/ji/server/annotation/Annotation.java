/*
 * Holds one annotation as an upper-cased type name plus an ordered list of key/value pairs parsed
 * from "key = value" text lines. The constructor also pulls out the page, label, note id and
 * resource. Keys are lower-cased on the way in, so lookups and the property constants all use
 * lower case, while getLines upper-cases them again when it writes the block back out with CRLF
 * line ends. The copy methods turn the pairs back into text lines and run them through the
 * constructor, so the derived fields are parsed again rather than carried over. The polygon
 * methods read numbered x/y pairs, or a whitespace-separated point list, and pack the bounds and
 * coordinates into one float array.
 */
package ji.server.annotation;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import ji.annotate.jiAbstractAnnotationItem;
import ji.util.ImageStampUtils;
import ji.util.jiHexUtil;

import valritor.util.jiStringReplacer;

public class Annotation
{
  /**
   * Upper-cased type name; getLines writes it between square brackets, and resetToPage and
   * copyAnnotationModifiedAttributes pass it unchanged to the constructor.
   */
  private final String                      typeStr;

  /**
   * Numeric type derived from the raw type string; it is compared with STAMP and REMOVE and is
   * what equals checks in place of typeStr.
   */
  private final int                         type;

  private final String                      label;

  /**
   * Pairs in input order with lower-cased keys; duplicate keys are kept and get returns the first.
   * getAllValues hands out this same list, and removeTooltipLabelAndHasOtherMacro edits it in
   * place.
   */
  private final List<ValuePair>             valuePairs = new ArrayList<ValuePair>(100);

  /**
   * Null when no page line was present; toString then prints a placeholder instead.
   */
  private       Integer                     page;

  /**
   * Position supplied by the caller, carried into every copy and included in equals and hashCode.
   */
  private final int                         ordinal;
  
  /**
   * Set from a noteid line or from a customproperty line whose inner key is noteid; whichever
   * comes later in the input wins.
   */
  private       String                      noteId = null;

  /**
   * the'resource' annotation attribute value (if any)
   */
  private String resource;

  private static final String CRLF = "\r\n";

  // note normally elements are upper case on output but not here

  private static final String PAGE_PROP    = "page";
  private static final String LABEL_PROP   = "label";
  private static final String TOOLTIP_PROP = "tooltip";

  private static final String RESOURCE_PROP = "resource";

  private static final String NOTEID_PROP  = "noteid";
  private static final String X_PROP       = "x";
  private static final String Y_PROP       = "y";

  private static final String TEXT_PROP    = "text";

  private static final String CUSTOMPROPERTY_PROP  = "customproperty";
  
	/**
	 * Key whose value lists alternating x and y coordinates separated by whitespace, read only by
	 * the FileNet polygon path.
	 */
	private static final String FILENET_POINTS = "f_points";
	/**
	 * The presence of either offset key marks the shape as freehand, and its points are then
	 * scaled and shifted by getFreehandPointsFilenet.
	 */
	private static final String X_OFFSET = "xoffset";
	private static final String Y_OFFSET = "yoffset";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";

 

  @Override
  public String toString()
  {
    return type + ":" + ( page != null ? page : "<NO_PAGE>" );
  }


  /**
   * Each line is split at its first '='; lines with no '=' or with '=' at index 0 are dropped. For
   * example "Page = 3" stores the pair ("page", "3") and sets page to 3, while a non-numeric page
   * value makes Integer.parseInt throw NumberFormatException out of the constructor.
   */
  public Annotation( String typeStr, List<String> lines, int ordinal )
  {
    // Locale.ENGLISH keeps the case mapping independent of the server's default locale, such as
    // the Turkish dotted and dotless i.
    this.typeStr = typeStr.toUpperCase(Locale.ENGLISH);
    // The raw string, not the upper-cased copy, is converted here; the upper-cased form is kept
    // only for output and copies.
    this.type    = jiAbstractAnnotationItem.intTypeFromStr(typeStr);
    this.ordinal = ordinal;

    String  labelTemp = null;
    Integer pageTemp  = null;
    if( lines != null )
    {
      for( int ii = 0, isize = lines.size(); ii < isize; ii++ )
      {
        String line = lines.get(ii);
        int eqIndex = line.indexOf('=');
        if( eqIndex > 0 )
        {
          // Only the first '=' splits the line, so the value may itself contain '=' characters.
          ValuePair vp = addInternal( line.substring(0,eqIndex).trim(),
                                      line.substring(eqIndex+1).trim() );
          if( vp.key != null )
          {
            // These comparisons with lower-case constants work because addInternal has already
            // lower-cased the key; when a key repeats, the last occurrence sets the field.
            if( vp.key.equals( PAGE_PROP ))
              pageTemp = Integer.parseInt( vp.value );
            else if( vp.key.equals(LABEL_PROP) )
              labelTemp = vp.value;
            else if(vp.key.equals(NOTEID_PROP)){
            	noteId = vp.value;
            } else if(vp.key.equals(CUSTOMPROPERTY_PROP)){
            	// A customproperty value is split again at its own first '=', and only an inner
            	// key of noteid is used: "customproperty = NoteId = 42" gives the value "NoteId =
            	// 42", the inner key "noteid", and sets noteId to "42".
            	int eqInd = vp.value.indexOf('=');
            	if(eqInd > 0){
            		String key = vp.value.substring(0,eqInd).trim().toLowerCase(Locale.ENGLISH);
            		String value = vp.value.substring(eqInd+1).trim();
            		if(key.equals(NOTEID_PROP))
            			noteId = value;
            	}
            } else if(vp.key.equals(RESOURCE_PROP)){
            	resource = vp.value;
            }
          }
        }
      }
    }
    // Assigned once after the loop, so the last matching page or label line decides the value.
    label = labelTemp;
    page  = pageTemp;
  }
  
  /**
   * True only for a STAMP annotation with a resource value that ImageStampUtils accepts; any other
   * type, or a missing resource, returns false without calling it.
   */
  public boolean isImageStamp() {
	  // STAMP is the rubber stamp annotation
	  if(type == jiAbstractAnnotationItem.STAMP 
			  && resource != null)
	  {
		  return ImageStampUtils.isImageStampResource(resource);
	  }
	  
	  return false;
  }
  
  /**
   * Returns null unless isImageStamp holds, so a caller can test the result instead of calling
   * both methods.
   */
  public String getImageStampUrl() {
	  return isImageStamp() ? ImageStampUtils.getImageStampURLFromResource(resource) : null;
  }

  /**
   * Single-attribute form; the name is matched against the stored keys without regard to case by
   * getAttributeValue.
   */
  public Annotation copyAnnotationModifiedAttribute(String attributeName, String attributeValue){
	  Map<String, String> modifiedAttributes = new HashMap<String, String>();
	  modifiedAttributes.put(attributeName, attributeValue);
	  return copyAnnotationModifiedAttributes(modifiedAttributes);
  }
  
  /**
   * Copy current annotation creating a new annotation with the specified
   * attributes applied to it.
   * 
   * @param modifiedAttributes HashMap attribute name-value pairs to be added or replace
   *        in the new annotation.
   * @return Annotation the newly constructed annotation with the attributes applied
   * to it.
   */
  public Annotation copyAnnotationModifiedAttributes(Map<String, String> modifiedAttributes) {
	  // Rebuilds "key = value" lines and feeds them to the constructor, so page, label, noteId and
	  // resource are derived again from the modified values. Only keys already present are walked,
	  // so a map entry that matches no stored key does not appear in the copy.
	  List<String> aList = new ArrayList<String>();
	  addToList(aList, modifiedAttributes);
	  return new Annotation( typeStr, aList, ordinal);
  }
  
  /**
   * Keeps the original pair order. A non-null replacement value is used; otherwise the stored
   * value is copied, so a map entry holding null leaves the original value in place.
   */
  private void addToList(List<String> newListForAnno, Map<String, String> modifiedAttributes)
  {
    for( int vps = 0, vpsSize = valuePairs.size(); vps < vpsSize; vps++ )
    {
      ValuePair pair = valuePairs.get(vps);
      String attributeName = pair.key;
      String attributeValue = getAttributeValue(attributeName, modifiedAttributes);
      if (attributeValue != null) {
    	newListForAnno.add(attributeName + " = " + attributeValue);
      } else {
        newListForAnno.add(pair.key + " = " + pair.value);
      }
    }
  }
  
    /**
     * Each map key is lower-cased to match the stored keys, so {"Label": "A"} matches the stored
     * key "label" and yields "A". The whole map is scanned, so if two map keys differ only by
     * case, the one iterated last wins.
     */
    private String getAttributeValue(String attributeName, Map<String, String> modifiedAttributes) {
        String result = null;
        for (String key : modifiedAttributes.keySet()) {
            String lowerKey = key.toLowerCase(Locale.ENGLISH);
            if (attributeName.equals(lowerKey)) {
                result = modifiedAttributes.get(key);
            }
        }
        return result;
    }

  /**
   * Every page pair gets the new number and all other pairs are copied as text. When no page pair
   * exists, none is added and the copy has no page either.
   */
  public Annotation resetToPage( int newPageNum)
  {
    List<String> aList = new ArrayList<String>();
    if( valuePairs != null )
    {
      for( int vps = 0, vpsSize = valuePairs.size(); vps < vpsSize; vps++ )
      {
        ValuePair pair = valuePairs.get(vps);
        if( PAGE_PROP.equals(pair.key))
          aList.add( PAGE_PROP + " = " + String.valueOf(newPageNum) );
        else
          aList.add( pair.key + " = " + pair.value );
      }
    }
    return new Annotation(typeStr,aList,ordinal);
  }


  public int getType()
  {
    return type;
  }

  
  public String getTypeAsString()
  {
	return typeStr;
  }
  

  public Integer getPage()
  {
    return page;
  }

  
  public int getOrdinal()
  {
    return ordinal;
  }

  
  public String getLabel()
  {
    return label;
  }


  /**
   * Return all the annotation values.
   * Could be a list of <name, value> pairs.
   * @return collection of name value pair elements.
   */
  public List<ValuePair> getAllValues()
  {
    return valuePairs;
  }

  
  public boolean isRemovePlaceholder()
  {
    // REMOVE is the remove placeholder annotation
    return type == jiAbstractAnnotationItem.REMOVE;
  }

  
  /**
   * A REMOVE placeholder yields an empty string. Otherwise the result is "[TYPE]" followed by one
   * "KEY = value" line per pair, each ended by CRLF.
   */
  public String getLines( boolean decode )
    throws UnsupportedEncodingException 
  {
	StringBuilder sb;
    sb = new StringBuilder();
    if( ! isRemovePlaceholder() )
    {
    
    sb.append( "[" + typeStr + "]" );

    sb.append( CRLF );

    //
    // iterate over the value pairs
    //
    for( ValuePair pair : valuePairs )
    {
      String key = pair.key.toUpperCase(Locale.ENGLISH);

      // The test uses the stored lower-case key, not the upper-cased copy. When decode is set,
      // text and resource values pass through jiHexUtil.decodeHex, and line breaks become <N>
      // markers so that each value stays on one output line.
      if( decode && (TEXT_PROP.equals(pair.key) || RESOURCE_PROP.equals(pair.key)))
      {
    	String stringVal = jiHexUtil.decodeHex( pair.value, 4 );

        // substitute <N>'s in place of returns
        stringVal = jiStringReplacer.replace( stringVal, "\n\r", "<N>" );
        stringVal = jiStringReplacer.replace( stringVal, "\n", "<N>" );

        sb.append( key + " = " + stringVal );

      }
      else
        sb.append( key + " = " + pair.value );

      sb.append( CRLF );
    }
   
    }
    
  
    return sb.toString();
  }


  /**
   * Appends without replacing an existing key and without touching page, label, noteId or
   * resource, which only the constructor sets.
   */
  public void add( String name, String value )
  {
    addInternal( name, value );
  }

  
  private ValuePair addInternal( String name, String value )
  {
    ValuePair vp = new ValuePair( name.toLowerCase(Locale.ENGLISH), value );
    valuePairs.add(vp);
    return vp;
  }


  /**
   * Lookup that ignores case and returns the value of the first pair whose key matches, or null
   * when none does.
   */
  public String get( String name )
  {
    if( valuePairs != null )
    {
      name = name.toLowerCase(Locale.ENGLISH);

      for( int vps = 0, vpsSize = valuePairs.size(); vps < vpsSize; vps++ )
      {
    	ValuePair pair = null;
        pair = valuePairs.get(vps);
        if( pair.key.equals(name) )
          return pair.value;
      }
    }
    return null;
  }

  
  /**
   * Folds in the label, the ordinal, the page (skipped when null), typeStr and every pair in list
   * order. Because the pairs are folded in order, the result depends on the order of the pairs.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = (prime * result) + ( ( label == null ) ? 0 : label.hashCode() );
    result = (prime * result) + ordinal;
    if( page != null )
      result = (prime * result) + page;
    result = (prime * result) + ( ( typeStr == null ) ? 0 : typeStr.hashCode() );
    for( ValuePair vp : valuePairs )
      result = (prime * result) + ( ( vp == null ) ? 0 : vp.hashCode() );
    
    return result;
  }


  /**
   * Compares the label, ordinal, page, numeric type and the pair lists in order through
   * List.equals; typeStr and noteId are not compared directly.
   */
  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
      return true;
    
    if( obj == null )
      return false;
    
    if( ! ( obj instanceof Annotation ))
      return false;
    
    Annotation other = (Annotation)obj;
    if( label == null )
    {
      if( other.label != null )
        return false;
    }
    else if( ! label.equals(other.label) )
      return false;


    if( ordinal != other.ordinal )
      return false;

    if( ! Objects.equals(page, other.page) )
      return false;

    if( type != other.type )
      return false;

    if( valuePairs == null )
    {
      if( other.valuePairs != null )
        return false;
    }
    else if( ! valuePairs.equals(other.valuePairs) )
      return false;

    return true;
  }


public String getNoteId() {
	return noteId;
}

/**
 * Removes tooltip and label pairs from the live pair list and reports whether any kept value
 * contains '<'. Because getAllValues returns the field itself, this changes this annotation, while
 * the label field keeps its parsed value.
 */
public boolean removeTooltipLabelAndHasOtherMacro(){
	ListIterator<ValuePair> iterator = getAllValues().listIterator();
	ValuePair valuePair = null;
	boolean hasMacro = false;
	while (iterator.hasNext()) {
	    valuePair = iterator.next();
	    if(valuePair!= null){
	    	if(TOOLTIP_PROP.equals(valuePair.key) || LABEL_PROP.equals(valuePair.key)){
	    		iterator.remove();
	    	}
	    	else if(valuePair.value != null && 
	    			valuePair.value.contains("<")){
	    		//HAS_MACRO
	    		hasMacro = true;
	    	}
	    }
	}
	return hasMacro;
}



/**
 * Gets the polygon points with bounds in the following format<br/>
 *	minimum x value, minimum y value, width, height, number of points (m), x-point 1, y-point 1, ..., x-point m, y-point m
 */
public float[] getPolygonPointsWithBounds(boolean isFilenet){
	if(isFilenet){
		return getFilenetPolygonPointsWithBounds();
	}
	else{
		return getNonFilenetPolygonPointsWithBounds();
	}
}

/**
 * Expands the f_points list into x1, y1, x2, y2 … pairs, rescales them when the shape is freehand,
 * then builds the same layout as the non-FileNet path. numPoints starts at 1 and is bumped after
 * each completed pair, so it ends one above the point count.
 */
private float[] getFilenetPolygonPointsWithBounds() {
	List<ValuePair> pairs = getAllValues();
	ArrayList<ValuePair> pairsList = new ArrayList<ValuePair>();
	boolean hasx = false;
	boolean hasy = false;
	int numPoints = 1;
	float[] retValues = new float[4];
	String xOffsetStr = null;
	String yOffsetStr = null;
	String widthStr = "-1";
	String heightStr = "-1";
	
	boolean freehand = false;
	
	for (ValuePair valuePair : pairs) {
		if(valuePair.key.equals(X_OFFSET)){
			freehand = true;
			xOffsetStr = valuePair.value;
		}
		if(valuePair.key.equals(Y_OFFSET)){
			freehand = true;
			yOffsetStr = valuePair.value;
		}
		if(valuePair.key.equals(HEIGHT)){
			heightStr = valuePair.value;
		}
		if(valuePair.key.equals(WIDTH)){
			widthStr = valuePair.value;
		}
		if(valuePair.key.equals(FILENET_POINTS)){
			String[] pointStrs = valuePair.value.split("\\s+");
			// Starting at 2 makes even indexes x and odd indexes y, while index - 2 reads the
			// token. "10 20 30 40" gives x1=10, y1=20, x2=30 and y2=40, and leaves numPoints at 3.
			for (int index = 2; index < pointStrs.length + 2; index++) {
				if(index % 2 == 0){
					pairsList.add(new ValuePair(X_PROP + String.valueOf(numPoints), pointStrs[index - 2]));
					hasx = true;
				}
				else{
					pairsList.add(new ValuePair(Y_PROP + String.valueOf(numPoints), pointStrs[index - 2]));
					hasy = true;
				}
				if(hasx && hasy){
					numPoints = numPoints + 1;
					hasx = false;
					hasy = false;
				}
			}
		}
	}

	// Width and height fall back to "-1" when their keys are absent.
	if(freehand){
		pairsList = getFreehandPointsFilenet(widthStr, heightStr, xOffsetStr,
				yOffsetStr, pairsList);
	}
	
	float[] xyArray = getXYRange(pairsList);
	
	numPoints = numPoints - 1; //decrement the number since we incremented it up above
	// The result layout is [minX, minY, width, height, n, x1, y1, ..., xn, yn]. Only the first 2n
	// values of pairsList are copied.
	retValues = new float[5 + (numPoints * 2)];
	// For the points (10,20) and (30,40) the result is [10, 20, 20, 20, 2, 10, 20, 30, 40]: minX,
	// minY, the spans 30-10 and 40-20, the count, then the coordinates.
	retValues[0] = xyArray[0];
	retValues[1] = xyArray[1];
	retValues[2] = xyArray[2] - xyArray[0];
	retValues[3] = xyArray[3] - xyArray[1];
	retValues[4] = numPoints;
	
	int count = 5; //init index after above assignments
	// Reads pairsList by position, relying on x and y alternating in that order.
	for (int index = 0; index < numPoints * 2; index++) {
		retValues[count++] = Float.parseFloat(pairsList.get(index).value);
	}
	
	return retValues;
	
}

// scales the points from a 256 unit grid to the freehand size and moves them by the offsets
private ArrayList<ValuePair> getFreehandPointsFilenet(String widthStr, String heightStr, String xOffsetStr,
		String yOffsetStr, ArrayList<ValuePair> pairsList) {
	// Each coordinate becomes offset + value * size / 256. With width 512 and xoffset 100, x=64
	// maps to 100 + 64*2 = 228.0. A pair whose number does not match the point being assembled is
	// dropped.
	ArrayList<ValuePair> newListForAnno = new ArrayList<ValuePair>();
	
	double imageWidth = 256;
	double imageHeight = 256;
	
	double freehandwidth = Double.parseDouble(widthStr);
	double freehandheight = Double.parseDouble(heightStr);
	
	double xMultiplier = freehandwidth / imageWidth;
	double yMultiplier = freehandheight / imageHeight;
	
	boolean hasx = false;
	boolean hasy = false;
	int numPoints = 1;
	for (ValuePair valuePair : pairsList) {
		if(valuePair.key.equals(X_PROP + numPoints)){
			hasx = true;
			double xValue = xMultiplier * Double.parseDouble(valuePair.value);
			double xOffset = Double.parseDouble(xOffsetStr);
			double xAdd = xOffset + xValue;
			newListForAnno.add(new ValuePair(X_PROP + numPoints, Double.toString(xAdd)));
		}
		else if(valuePair.key.equals(Y_PROP + numPoints)){
			hasy = true;
			double yValue = yMultiplier * Double.parseDouble(valuePair.value);
			double yOffset = Double.parseDouble(yOffsetStr);
			double yAdd = yOffset + yValue;
			newListForAnno.add(new ValuePair(Y_PROP + numPoints, Double.toString(yAdd)));
		}
		
		if(hasx && hasy){
			numPoints++;
			hasx = false;
			hasy = false;
		}
	}
	
	return newListForAnno;
}

// index 0 should be minx, index 1 is miny, index2 is maxx, index3 is maxy
public float[] getXYRange(ArrayList<ValuePair> pairsList) {

	float xMin = 0;
	float yMin = 0;
	float xMax = 0;
	float yMax = 0;
	
	int numPoints = 1;
	boolean hasx = false;
	boolean hasy = false;
	//now get the range
	for (ValuePair valuePair : pairsList) {
		if(valuePair.key.equals(X_PROP + numPoints)){
			hasx = true;
			if(Float.parseFloat(valuePair.value) > xMax){
				xMax = Float.parseFloat(valuePair.value);
			}
			if(numPoints == 1 || Float.parseFloat(valuePair.value) < xMin){
				xMin = Float.parseFloat(valuePair.value);
			}
		}
		else if(valuePair.key.equals(Y_PROP + numPoints)){
			hasy = true;
			if(Float.parseFloat(valuePair.value) > yMax){
				yMax = Float.parseFloat(valuePair.value);
			}
			if(numPoints == 1 || Float.parseFloat(valuePair.value) < yMin){
				yMin = Float.parseFloat(valuePair.value);
			}
		}
		
		if(hasx && hasy){
			numPoints++;
			hasx = false;
			hasy = false;
		}
	}
	
	float[] xyArray = new float[4];
	xyArray[0] = xMin;
	xyArray[1] = yMin;
	xyArray[2] = xMax;
	xyArray[3] = yMax;
	return xyArray;
}

/**
 * Collects x1, y1, x2, y2 … in key-number order. A point counts only once both its x and y have
 * been seen, and the search then moves to the next number, so an out-of-sequence key such as x3
 * arriving before y2 is skipped.
 */
private float[] getNonFilenetPolygonPointsWithBounds() {
	List<ValuePair> pairs = getAllValues();
	ArrayList<ValuePair> pairsList = new ArrayList<ValuePair>();
	int numPoints = 0;
	boolean hasx = false;
	boolean hasy = false;
	for (ValuePair valuePair : pairs) {
		if(valuePair.key.equals(X_PROP + (numPoints + 1) )){
			pairsList.add(valuePair);
			hasx = true;
		}
		else if(valuePair.key.equals(Y_PROP + (numPoints + 1) )){
			pairsList.add(valuePair);
			hasy = true;
		}
		if(hasx && hasy){
			numPoints = numPoints + 1;
			hasx = false;
			hasy = false;
		}
	}
	
	float[] xyArray = getXYRange(pairsList);
	
	float[] returnNums = new float[5 + (numPoints * 2)];
	returnNums[0] = xyArray[0];
	returnNums[1] = xyArray[1];
	returnNums[2] = xyArray[2] - xyArray[0];
	returnNums[3] = xyArray[3] - xyArray[1];
	returnNums[4] = numPoints;
	
	int count = 5;
	// Copies the coordinates in the order they were collected, which keeps each x before or after
	// its y as it appeared in the stored pairs.
	for (int pair = 0; pair < numPoints * 2; pair++) {
		returnNums[count++] = Float.parseFloat((pairsList.get(pair).value));
	}
	return returnNums;
	
}

}
