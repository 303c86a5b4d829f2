package com.ibm.dv.server.docbuilder;

import pdf.cos.COSArray;
import pdf.cos.COSBase;
import pdf.cos.COSDictionary;
import pdf.cos.COSName;
import pdf.pdmodel.PDFillerPage;
import pdf.pdmodel.PDPageNode;

/**
 * A {@link PDPageNode} that is aware of the presence or absence of any filler pages,
 * ensuring a lack of filler pages after the page construction and modification phase.
 *
 */
public class PDPageNodeDocBuilder extends PDPageNode {
	public PDPageNodeDocBuilder() {
		super();
	}

	public PDPageNodeDocBuilder(COSDictionary dic) {
		super(dic);
	}

	/**
     * This will check to see if any of a Node's child pages are instances
     * of the PDFillerPage page. Inheriting pages are not accounted for.
     *
     * @return true if any of this nodes children pages are filler pages.
     */
	public boolean fillerPagesExists(){
		  boolean containsFillers = false;
		  // Only direct kids are checked; a missing KIDS entry throws NullPointerException.
		  COSArray kids = (COSArray)this.getDictionary().getDictionaryObject( COSName.KIDS );
		  for( int i=0; i<kids.size(); i++ ) {
			  COSBase obj = kids.getObject( i );
			  if( obj instanceof COSDictionary) {
				  COSDictionary dic = (COSDictionary)obj;
				  COSBase type = dic.getDictionaryObject(PDFillerPage.GALRANIX_TYPE);
				  // A kid counts as filler when its type entry matches FILLER_PAGE; the first
				  // match ends the scan.
				  if(PDFillerPage.FILLER_PAGE.equals(type)){
					  containsFillers = true;
					  break;
				  }
			  }
		  }
		  return containsFillers;
	  }

}
