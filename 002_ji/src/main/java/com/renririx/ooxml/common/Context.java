/*
 * Carries the state shared while one document is processed: the rendering context and its logger,
 * the package reader, the document type, the theme and shape-type managers, a group flag and a
 * running section counter. The package reader and the type have no setter and are assigned through
 * the protected fields.
 */
package com.renririx.ooxml.common;

import com.renririx.ooxml.dml.ThemeManager;
import com.renririx.ooxml.vml.ShapeTypeManager;
import com.renririx.opc.PackageReader;
import com.renririx.util.Logger;

public class Context  {

    //  document type
    public static final int TYPE_PML = 1;
    public static final int TYPE_WML = 2;
    
    private boolean inGroup = false;
    private ShapeTypeManager shapeTypeManager = new ShapeTypeManager();
    
    
    
    protected RenderingContext  renderingContext;
    
    public RenderingContext getRenderingContext()
    {
    	return renderingContext;
    }
    
    public Context(RenderingContext  renderingContext){
    	this.renderingContext = renderingContext;
    }
    
    public Logger getLogger(){
    	// Returns null when the context was built without a rendering context, so callers must
    	// check before logging.
    	if (renderingContext != null)
    		return renderingContext.getLogger();
    	else
    		return null;
    }
    protected PackageReader packageReader;
    
    /**
     * -1 until assigned; the defined values are TYPE_PML and TYPE_WML.
     */
    protected int type = -1;
    protected ThemeManager themeManager;

    public PackageReader getPackageReader() {
        return packageReader;
    }

    public ShapeTypeManager getShapeTypeManager() {
        return shapeTypeManager;
    }

    public boolean isInGroup() {
        return inGroup;
    }

    public void setInGroup(boolean inGroup) {
        this.inGroup = inGroup;
    }

    public int getType() {
        return type;
    }

    public ThemeManager getThemeManager() {
        return themeManager;
    }

    public void setThemeManager(ThemeManager themeManager) {
        this.themeManager = themeManager;
    }
    

    
    public int sectionCounter = 0;

    public void incrementSectionCounter() {
    	sectionCounter++;
    }
    
    public int getSectionCounter() {
    	return sectionCounter;
    }
    
}
