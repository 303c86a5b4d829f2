package com.ibm.dv.docbuilder.model;

import java.util.HashMap;
import java.util.Map;

/**
 * This class maps an (arbitrary) document key to a docBuilderDocument representation.
 * <p/>
 * There is no restriction on the contents of the key but it needs to be unique within a
 * given instance of this class.
 */

public class Documents {

	/**
	 * One key maps to one document; adding again under the same key replaces the earlier entry.
	 */
	private Map<String,DocBuilderDocument> docs = new HashMap<>();


	/**
	 * Returns the docBuilderDocument associated with the given key.
	 *
	 * Returns a fresh docBuilderDocument if necessary.
	 *
	 * @param key	key used to identify document
	 * @return
	 */
	public DocBuilderDocument get(String key) {
		// A missing key creates and stores an empty document, so get never returns null.
		DocBuilderDocument d = this.docs.get(key);

		if( d == null ) {
			d = new DocBuilderDocument();

			this.docs.put(key, d);
		}

		return d;
	}


	/**
	 * Add the docBuilderDocument defined by the given key.
	 *
	 * @param key	key used to identify document
	 * @param doc	doc to add.
	 */
	public void add( String key, DocBuilderDocument doc ) {
		this.docs.put(key, doc);
	}

}
