/*
 * Gives the bounding rectangle of an image annotation item.
 */
package com.ibm.dv.server.docbuilder;

import java.awt.Rectangle;

import ji.annotate.api.jiAnnotationItem;

public interface ImageStampSizeResolver {
	Rectangle getImageSize(jiAnnotationItem image) throws Exception;
}
