/*
 * Resolves a picture of a PowerPoint binary document by its 1-based index into the blip store of
 * the first drawing group, using the entry's foDelay as the key into Pictures. getInputStream
 * returns the picture bytes and sets imgType from the entry's btWin32 code. getImgType repeats the
 * same lookup without building a stream. Both keep the blip found in a field until dispose clears
 * it.
 */
package com.renririx.ooxml.common;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.BitmapBlip;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlipStoreContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlipStoreEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.DrawingGroup;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.MetafilePictBlip;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.ooxml.filters.office2003.ppt.PPDrawingGroup;
import com.renririx.ooxml.filters.office2003.ppt.Pictures;
import com.renririx.ooxml.ppt.PptContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class PptResouceInfo extends ResourceInfo
{

	Pictures _pictures;
	long _pictureID;
	BitmapBlip bitmapBlip;
	MetafilePictBlip metafileBlip;
	PptContext _context;

	public PptResouceInfo( Pictures pictures ,long pictureID , PptContext context )
	{
		_pictures=pictures;
		_pictureID=pictureID;
		_context=context;
	}

	/**
	 * 
	 * @return InputStream
	 */
	public InputStream getInputStream()
	{
		PPDrawingGroup drawGroup = _context.getPowerpointDocument().DocumentRecord.FirstChildWithType(PPDrawingGroup.class);
		DrawingGroup dr = (DrawingGroup)drawGroup.Children.get(0);
		BlipStoreContainer bstoreCont = dr.FirstChildWithType(BlipStoreContainer.class);
		
		// An id beyond the number of store entries gives null; entry n sits at index n-1.
		if(bstoreCont.Children.size()<_pictureID)
			return null;
		
		BlipStoreEntry bstoreEntry=(BlipStoreEntry)bstoreCont.Children.get((int) (_pictureID-1) );
		Long pictureKey =new  Long(bstoreEntry.foDelay);
		Record blip=_pictures.GetPic(pictureKey);
		
		if(blip instanceof BitmapBlip)
		{
			bitmapBlip = (BitmapBlip)blip;
			
			// btWin32 codes 5, 6, 8 and 9 map to imgType 8, 6, 3 and 7. Any other code leaves
			// imgType as it was, but the bitmap bytes are still returned.
			switch( bstoreEntry.btWin32 )
			{
				case 5:
					this.imgType=8;
					break;
				case 6:
					this.imgType=6;
					break;
				case 8:
					this.imgType=3;
					break;
				case 9:
					this.imgType=7;
					break;
				default:
					break;
			}
			
			return( new ByteArrayInputStream( bitmapBlip.m_pvBits ) );

		}
		else if(blip instanceof MetafilePictBlip)
		{
			metafileBlip=(MetafilePictBlip)blip;
			
			// Code 2 yields the decompressed EMF bytes and code 3 the decompressed WMF bytes,
			// built with the arguments 300, 300; other codes fall through to null.
			switch( bstoreEntry.btWin32 )
			{
				case 2:
					this.imgType=1;
					return( new ByteArrayInputStream( metafileBlip.DecrompressEmf() ) );
				case 3:
					this.imgType=2;
					return( new ByteArrayInputStream( metafileBlip.DecrompressWmf(300,300) ) );
				default:
					break;
			}
			
			
		}
		
		return( null );
	}

	public void dispose()
	{
		bitmapBlip=null;
		metafileBlip=null;
	}
	
	public String getIdAsString()
	{
		// The id is the 1-based picture index written in decimal.
		return( Long.toString(_pictureID) );
	}

	
	public int getImgType()
	{
		PPDrawingGroup drawGroup = _context.getPowerpointDocument().DocumentRecord.FirstChildWithType(PPDrawingGroup.class);
		DrawingGroup dr = (DrawingGroup)drawGroup.Children.get(0);
		BlipStoreContainer bstoreCont = dr.FirstChildWithType(BlipStoreContainer.class);
		
		// Gives -1 in the cases where getInputStream gives null, with the same code mapping; for a
		// bitmap with an unmapped code it returns the previous imgType.
		if(bstoreCont.Children.size()<_pictureID)
			return -1;
		
		BlipStoreEntry bstoreEntry=(BlipStoreEntry)bstoreCont.Children.get((int) (_pictureID-1) );
		Long pictureKey =new  Long(bstoreEntry.foDelay);
		Record blip=_pictures.GetPic(pictureKey);
		
		if(blip instanceof BitmapBlip)
		{
			bitmapBlip = (BitmapBlip)blip;
			
			switch( bstoreEntry.btWin32 )
			{
				case 5:
					this.imgType=8;
					break;
				case 6:
					this.imgType=6;
					break;
				case 8:
					this.imgType=3;
					break;
				case 9:
					this.imgType=7;
					break;
				default:
					break;
			}
			
			return( imgType );

		}
		else if(blip instanceof MetafilePictBlip)
		{
			metafileBlip=(MetafilePictBlip)blip;
			
			switch( bstoreEntry.btWin32 )
			{
				case 2:
					this.imgType=1;
					return( imgType );
				case 3:
					this.imgType=2;
					return( imgType );
				default:
					break;
			}
			
			
		}
		return( -1 );

	}
	
	
}
