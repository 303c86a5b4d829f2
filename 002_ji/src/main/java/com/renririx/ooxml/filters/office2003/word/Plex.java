/*
 * Reads a PLC-style table from a stream: count+1 four-byte character positions followed by count
 * elements. Callers can then fetch the element tied to a given position. The Type code chooses the
 * element kind, and count is worked out from the total byte size and the element size.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.VirtualStream;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

import java.util.ArrayList;

public class Plex 
{
	
	protected static final int CP_LENGTH = 4;
	
	public static final int PLEX_TYPE_FileShapeAddress		= 1;	
	public static final int PLEX_TYPE_SectionDescriptor		= 2;
	public static final int PLEX_BookMarkFirst				= 3;
	public static final int PLEX_TextBoxBreak			= 7;
	public static final int PLEX_Exception				= 8;
	
	
    public ArrayList CharacterPositions;
  
    public ArrayList Elements;
    	 
    /** A table without entries, for a structure the document does not have. */
    public Plex()
    {
        CharacterPositions = new ArrayList();
        Elements = new ArrayList();
    }

    public Plex(int Type, int Size,VirtualStream VS, long pos, long size)
    {			
        VS.Seek(pos, 0);
        VirtualStreamReader vsr = new VirtualStreamReader(VS);
        
        // With size bytes in all and Size bytes per element, count = (size - 4) / (Size + 4), so
        // size 52 and Size 8 give 4 elements and 5 positions; when Size is not positive, only
        // positions are counted.
        int count = 0;
        if (Size > 0)
            count = ((int)size - CP_LENGTH) / (Size + CP_LENGTH);
        else
            count = ((int)size - CP_LENGTH) / CP_LENGTH;

        CharacterPositions = new ArrayList();

        for (int i = 0; i < count + 1; i++)
        {
            CharacterPositions.add(new Integer(vsr.ReadInt32()));
        }

        Elements = new ArrayList();
        

        // Type 0 reads each element as a 2-byte value, whatever Size is.
        if (Type==0)
        {
         	Elements = new ArrayList();
        	
	        for (int i = 0; i < count; i ++)
	        {
	            short id = vsr.ReadInt16();

	            Short s = new Short(id);
	            
	            Elements.add(s);
	        }
        }
        else if(Size > 0)
        {
	        for (int i = 0; i < count; i ++)
	        {
	            // Types with no case here, such as PLEX_Exception, add no elements and leave only
	            // the positions.
	            switch(Type)
	            {
	            	case PLEX_TYPE_FileShapeAddress :
	            		FileShapeAddress fsa = new FileShapeAddress(vsr,Size);            		
	            		Elements.add(fsa);            		
	            		break;
	            	case PLEX_TYPE_SectionDescriptor	: 
	            		SectionDescriptor sec = new SectionDescriptor(vsr,Size);
	            		Elements.add(sec);
	            		break;
	            	case PLEX_BookMarkFirst:
	            		BookMarkFirst bmf = new BookMarkFirst(vsr, new Integer(Size));
	            		Elements.add(bmf);
	            		break;
	            	case PLEX_TextBoxBreak:
	            		BreakDescreptor bd = new BreakDescreptor(vsr, new Integer(Size));
	            		Elements.add(bd);
	            		break;
	            	
	            }
	        }
        }
    }
    
    
    /**
     * Returns the element at the index of the first position equal to CP; returns null when CP is
     * absent or its index has no element, as for the final position.
     */
    public final Object GetStruct(int CP)
    {        	        	        
    	int index = -1;
    	
    	
    	for(int i=0;i<CharacterPositions.size();i++)
    	{
    		int tempCP = ((Integer)CharacterPositions.get(i)).intValue();
    		
    		if (tempCP == CP)
    		{    			
    			index = i;
    			break;
    		}
    	}
              
    	if ((index >= 0) && (index < Elements.size()))
        {
        	return Elements.get(index);       	
        }
        else
        {
        	return null;        	
        }
    }
    
}
