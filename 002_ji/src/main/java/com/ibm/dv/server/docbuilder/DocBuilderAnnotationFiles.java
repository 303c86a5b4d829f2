package com.ibm.dv.server.docbuilder;

import java.io.IOException;
import java.io.InputStream;

import ji.io.jiFileRead;

import valritor.logging.jiLogManager;

/**
 * Holds the two optional annotation files for one build; either may be null.
 */
public class DocBuilderAnnotationFiles {
    
    private final jiFileRead editableAnnotationsFile;
    private final jiFileRead autoredactAnnotationsFile;

    public DocBuilderAnnotationFiles(jiFileRead editableAnnotationsFile, jiFileRead autoredactAnnotationsFile)
    {
        this.editableAnnotationsFile = editableAnnotationsFile;
        this.autoredactAnnotationsFile = autoredactAnnotationsFile;
    }
    
    /**
    * Get the editable annotation file.
    * 
    * @return The editable annotation file.
    */
    public jiFileRead getEditableAnnotationsFile()
    {
        return editableAnnotationsFile;
    }
    
    /**
     * Get the autoredact annotation file.
     *
     * @return The autoredact annotation file.
     */
    public jiFileRead getAutoredactAnnotationsFile()
    {
        return autoredactAnnotationsFile;
    }
	
	/**
     * Get the annotations input stream from the given file.
	 * 
	 * @return The annotation stream or null if no file is given.
	 */
	public InputStream getAnnotationsFromFile(jiFileRead annotationFile) throws IOException {
			InputStream jiFileJiResponse = null;
			if (null != annotationFile){
				// Each call opens a new stream from offset zero, which the caller has to close.
				jiFileJiResponse = annotationFile.createIndependentInputStream(0L,null);
			} 
			return jiFileJiResponse;	
	}

    /**
     * Each file is deleted in its own try, so a failure on the first is logged and does not stop
     * the second.
     */
    public void deleteAnnotationFiles(String sessionId)
    {
        try
        {
            if(editableAnnotationsFile != null)
            {
                editableAnnotationsFile.delete(sessionId);
            }
        }
        catch(IOException e)
        {
            jiLogManager.handleException(sessionId, e);
        }
        try
        {
            if(autoredactAnnotationsFile != null)
            {
                autoredactAnnotationsFile.delete(sessionId);
            }
        }
        catch(IOException e)
        {
            jiLogManager.handleException(sessionId, e);
        }
    }
}
