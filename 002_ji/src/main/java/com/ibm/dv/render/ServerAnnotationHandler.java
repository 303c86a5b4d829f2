/*
 * Loads a document's annotations and draws them onto a Graphics for the server renderer. The
 * constructor parses the given annotation lines once and keeps the set. Each drawAnnotations call
 * first runs getAnnotations, which merges annotations from the page's file filter into that set
 * and replaces the field, then draws at scale 1.0 over the full normalised page.
 */
package com.ibm.dv.render;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationParser;
import ji.annotate.jiAnnotations;
import ji.awt.jiDimension;
import ji.awt.jiRectangle;
import ji.document.jiDocumentConfig;
import ji.image.ColorInfo;
import ji.image.jiImageHeader;
import ji.io.jiFileRead;
import ji.net.jiNetCache;
import ji.util.CoordinateUtils;
import ji.util.jiUtil;

public class ServerAnnotationHandler {
		
	private final jiAnnotate annotationProcessor;
	private final String parentId;
	/**
	 * Not final: every getAnnotations call replaces it with the filter's merged result.
	 */
	private jiAnnotations annotations;
	private final boolean invert;
	private final SimpleFilterContext context;
	private final boolean printing;
	private final jiNetCache netCache;

	public ServerAnnotationHandler(SimpleFilterContext context, boolean editable, String id, String[] annotationLines, String fileNetConfig, boolean invert, boolean printing) throws Exception {
    	
		// Null lines are rejected; a parse that yields null is replaced by an empty set.
		if(annotationLines == null) {
			throw new IllegalArgumentException();
		}
		this.printing = printing;
		this.context = context;
		this.invert = invert;
		parentId = context.getParentId();
    	jiDocumentConfig documentConfig = context.getDocumentConfig();
    	annotationProcessor =  new jiAnnotate(parentId, null, documentConfig.getInt(jiDocumentConfig.FILENET_SYSTEM), editable, id, false, false, false);
    	// Annotations may be written only when the writing mode is 1.
    	boolean hasWriteAnnPerm = jiUtil.getAnnotationWritingMode(false, parentId) == 1;
    	boolean allowTextRubberband = documentConfig.isSet(jiDocumentConfig.ALLOW_TEXT_RUBBERBAND);
    	annotations = annotationProcessor.parseAnnotationLines(context, context, annotationLines, true, allowTextRubberband, hasWriteAnnPerm, true);
    	if(annotations == null) {
    		annotations = new jiAnnotations(context.getParentId());
    	}
    	this.netCache = new jiNetCache(parentId);
    	// The filter context receives the net cache's status events.
    	this.netCache.addjiStatusListener(this.context);
	}
	
	public jiAnnotations getAnnotations(jiImageHeader header, int pageNumber) throws Exception {
		
		// The source file is closed in finally even when the filter throws; parse finishing and
		// z-order checks follow only on success.
		jiFileRead afp = context.getLocalDocumentSource().getJIFile(false, true, 4096, context.getParentId(), true, true, false);
		try {
			annotations = header.fileFilter.getAnnotations(afp, annotations, header, context, context, parentId, pageNumber, false, -1);
		} finally {
			afp.close();
		}
		jiAnnotationParser.finishParse(annotations, pageNumber, context, context);
		annotationProcessor.setPrintOrCopyVisible(false, null, false);
		annotations.checkZOrders(context);
		return annotations;
	}

	public void drawAnnotations(Graphics g, jiImageHeader header, int pageNumber, Rectangle tile, int heigth, ColorInfo colorInfo) throws Exception {	
		getAnnotations(header, pageNumber);
		Graphics2D g2d = null;
		try {
			// Draws on a copy so the caller's transform and state are left unchanged; the caller's
			// scaling applies because this call uses scale 1.0 and zero offsets.
			g2d = (Graphics2D) g.create();
			SimpleFilterContext c = context.withAnnotations(annotations);
			annotationProcessor.setScaledPositions(c, annotations, 1.0, 0, 0, pageNumber, header, c);
			// Clip and size are the page size normalised by resolution; a heigth above -1 turns
			// its value on for drawing.
			annotationProcessor.drawAnnotations(header, g2d, annotations, 1.0, 0, 0, invert, 0, printing, c,
					new jiRectangle(0L, 0L,CoordinateUtils.getSizeInPixelsNormalizedByResolution(header).width,CoordinateUtils.getSizeInPixelsNormalizedByResolution(header).height),
					new jiDimension(CoordinateUtils.getSizeInPixelsNormalizedByResolution(header).width,CoordinateUtils.getSizeInPixelsNormalizedByResolution(header).height), false, false, true, true,
					pageNumber, null, netCache, false, colorInfo, heigth > -1, heigth);
		} finally {
			if(g2d != null) {
				g2d.dispose();
			}
		}
	}

}
