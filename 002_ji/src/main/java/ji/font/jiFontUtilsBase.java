package ji.font;

import java.awt.Font;
import java.util.Locale;

import ji.document.jiDocumentConfig;
import ji.v1event.jiStatusListener;

public abstract class jiFontUtilsBase
{	
	/**
	 * Returns the family name localized for the given locale; f must not be null.
	 */
	public static final String getFontFamily(Font f, Locale l) { return f.getFamily(l); }
	
	private static double adjustFontScale = 0;
	
	public final static void setAdjustFontScale(double a)
	{
		adjustFontScale = a;
	}//setAdjustFontScale(...)
	
	public final static double getAdjustFontScale()
	{
		return adjustFontScale;
	}//getAdjustFontScale()
		
	protected static String annotDefaultFontTypeArial = "arial";
	private static String annotDefaultFontTypeArialBlack = "arial black";
	public static int defaultFontSize84 = 84;
	public static int defaultAnnFontSizeFileNET = 12;
	public static boolean annotDefaultFontBold = true;
	public static boolean annotDefaultFontItalic = false;
	public static boolean annotDefaultFontPlain = false;

	public final static jiFontListItem getAnnotFontTypeImage()
	{
		final jiFontListItem fli = new jiFontListItem(annotDefaultFontTypeArial, defaultFontSize84,
			annotDefaultFontBold, annotDefaultFontItalic, annotDefaultFontPlain);
		return fli;
	}//getAnnotFontTypeImage()

	//Returns the high resolution font for the given name when fonts are in use and being loaded,
	//otherwise the closest match among the available fonts
	public final static jiFontListItem getStandardHiResFont(jiStatusListener sl, String documentId, String textConvertFontName, 
			boolean isFontLoad, jiFontListItem[] availableFonts)
	{		
		final jiFontListItem hiResFont =  getHiResFont(textConvertFontName);
			
		jiFontListItem finalFont = null;
		
    boolean useFonts = jiDocumentConfig.isSet(documentId, jiDocumentConfig.USE_FONTS);
			
    boolean isGetHiResFont = useFonts && isFontLoad;			
		
		if(isGetHiResFont)
		{
			finalFont = hiResFont;
		}
		else
		{
			final int fontIndex = getFontIndex(hiResFont, availableFonts);
			finalFont = availableFonts[fontIndex];
		}
		
		return finalFont;
	}//getStandardHiResFont(...)

	//Creates a new high resolution font item for the given font name
	private static final jiFontListItem getHiResFont(String fontName)
	{
		final jiFontListItem defaultFont2 = new jiFontListItem(fontName, defaultFontSize84,
				annotDefaultFontBold, annotDefaultFontItalic, annotDefaultFontPlain);

		return defaultFont2;
	}//getHiResFont()
	
	/**
	 * Searches from the strictest match to the loosest, stopping at the first hit, and falls back
	 * to index 0 when nothing matches. Passes that need a larger size scan from the end of the
	 * array, so a later entry wins. A null fontName on the request throws before the try block,
	 * while one in the array is caught.
	 */
	protected static final synchronized int getFontIndex(jiFontListItem fontRequestedIn, jiFontListItem[] availableFonts)
	{
		String searchString = fontRequestedIn.fontName;
		int maxSize = fontRequestedIn.fontSize;
		int index = -1;	
		
		searchString = searchString.toLowerCase();
		// Names starting with "system" or "v1bitmap" are looked up as arial.
		if(searchString.toLowerCase().startsWith("system")) searchString = "arial";
		else if(searchString.toLowerCase().startsWith("v1bitmap")) searchString = "arial";
		
		try
		{
			for(int i=0; i<availableFonts.length; i++)
			{
				if(availableFonts[i].fontName.toLowerCase().equals(searchString) &&
					availableFonts[i].fontSize==maxSize && availableFonts[i].bold==fontRequestedIn.bold &&
					availableFonts[i].italic==fontRequestedIn.italic && availableFonts[i].plain==fontRequestedIn.plain)
				{
					index = i;
					break;
				}
			}//...f

			if(index<0)
			{
				for(int i=0; i<availableFonts.length; i++)
				{
					if(availableFonts[i].fontName.toLowerCase().equals(searchString) &&
						availableFonts[i].fontSize==maxSize)
					{
						index = i;
						break;
					}
				}//...i
			}//if(index<0)
			
			if(index<0)
			{
				//include "bold, italic" check but locate one with larger font size - for now
				//we make a compromise though and prepare for the possibility that all the remaining
				//are of font size less than 'maxSize'
				for(int i=availableFonts.length-1; i>=0; i--)
				{
					if(availableFonts[i].fontName.toLowerCase().equals(searchString) &&
						availableFonts[i].fontSize>maxSize &&
						availableFonts[i].bold==fontRequestedIn.bold &&
						availableFonts[i].italic==fontRequestedIn.italic &&
						availableFonts[i].plain==fontRequestedIn.plain)
					{
						index = i;
						break;
					}
				}//...i
			}//if(index<0)
	
			if(index<0)
			{
				//look for any with larger font size (no longer concerned about 'bold, italic')
				for(int i=availableFonts.length-1; i>=0; i--)
				{
					if(availableFonts[i].fontName.toLowerCase().equals(searchString) &&
						availableFonts[i].fontSize>maxSize)
					{
						index = i;
						break;
					}
				}//...i
			} //if(index<0)
			
			if(index<0)
			{
				for(int i=0; i<availableFonts.length; i++)
				{
					if(availableFonts[i].fontName.toLowerCase().equals(searchString))
					{ index = i; break; }
				}//...i
			}//if(index<0)			
	
			//next cycle through names again - this time I relax and don't insist that font names are the same.
			//Here I look for font names which START WITH the requested name - I assume therefore that the
			//larger of such may suit - provided the font sizes are also ok - see below.
			if(index<0)
			{
				for(int i=0; i<availableFonts.length; i++)
				{
					if((availableFonts[i].fontName.toLowerCase().startsWith(searchString)) &&
						availableFonts[i].fontSize==maxSize)
					{ index = i; break; }
				}//...i
			}//if(index<0)+
			
			if(index<0)
			{
				for(int i=availableFonts.length-1; i>=0; i--)
				{
					if(	(availableFonts[i].fontName.toLowerCase().startsWith(searchString)) &&
						availableFonts[i].fontSize>maxSize)
					{ index = i; break; }
				}//...i
			}//if(index<0)+
			
			if(index<0)
			{
				for(int i=0; i<availableFonts.length; i++)
				{
					if(availableFonts[i].fontName.toLowerCase().startsWith(searchString))
					{ index = i; break; }
				}//...i
			}//if(index<0)+
			
			// The last passes work the other way round, matching available names that are a prefix
			// of the requested one.
			if(index<0)
			{
				for(int i=availableFonts.length-1; i>=0; i--)
				{
					if(	(searchString.startsWith(availableFonts[i].fontName.toLowerCase())) &&
						availableFonts[i].fontSize>maxSize)
					{ index = i; break; }
				}//...i
			}//if(index<0)+
			
			if(index<0)
			{
				for(int i=0; i<availableFonts.length; i++)
				{
					if(	(searchString.startsWith(availableFonts[i].fontName.toLowerCase())))
					{ index = i; break; }
				}//...i
			}//if(index<0)+
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(index<0) index = 0;
	
		return index;
	}//getFontIndex()



	
	public static boolean isRemoteFont(String fontName)
	{
		boolean isRemote = false;
		if(fontName != null)
			isRemote = fontName.startsWith("remote:");
		
		return isRemote;
	}//isRemoteFont()
	
	public static boolean isLocalFont(String fontName)
	{
		boolean isLocal = false;
		if(fontName != null)
			isLocal = fontName.startsWith("local:");
		
		return isLocal;
	}//isLocalFont()
	
  
  private static boolean overriddenDefaultAnnFontSizes = false;
  
  
  private static int annFontSizeText = -1, annFontSizeImage = -1;
  private static int defaultAnnFontSizeText = 48;
  private static int defaultAnnFontSizeStamp = 28;
  /**
   * One override sets both the text and the image size; once it is set the defaults below are
   * never used again.
   */
  public final static void setAnnFontSize(int s)
	{		
  	overriddenDefaultAnnFontSizes = true;
		annFontSizeImage = s;
		annFontSizeText = s;
	}//setAnnFontSize()
  
  public final static int getAnnotationTextFontSize(boolean isFileNET)
  {
  	final int fontSize;
  	
  	if( overriddenDefaultAnnFontSizes ) 
  		fontSize = annFontSizeText;
  	else
  	{
  		if( isFileNET )
  			fontSize = defaultAnnFontSizeFileNET;
  		else
  			fontSize = defaultAnnFontSizeText;
  		
  	}
  	
  	return fontSize;
  }//getAnnotationTextFontSize()
  
  public final static int getAnnotationImageFontSize(boolean isFileNET)
  {
  	int fontSize;
  	
  	if( overriddenDefaultAnnFontSizes )
  		fontSize = annFontSizeImage;
  	else
  	{
  		if( isFileNET )
  			fontSize = defaultAnnFontSizeFileNET;
  		else
  			fontSize = getDefaultTextStampFontSize();
  	}
  	
  	return fontSize;
  }//getAnnotationImageFontSize()

	public static final int getDefaultTextStampFontSize()
	{
		return defaultAnnFontSizeStamp;
	}//getDefaultTextStampFontSize()
	
  
	public final static jiFontListItem getAnnotationStampFont()
	{
		return new jiFontListItem(annotDefaultFontTypeArial, defaultAnnFontSizeStamp,
			annotDefaultFontBold, annotDefaultFontItalic, annotDefaultFontPlain);
	}//getAnnotationStampFont()


	public static jiFontListItem getStampFontTypeArialBlack()
	{
		final jiFontListItem fli = new jiFontListItem(annotDefaultFontTypeArialBlack, defaultFontSize84,
				annotDefaultFontBold, annotDefaultFontItalic, annotDefaultFontPlain);
		return fli;
	}//getStampFontTypeArialBlack()

	public static jiFontListItem getStampFontTypeArial()
	{
		final jiFontListItem fli = new jiFontListItem(annotDefaultFontTypeArial, defaultFontSize84,
			annotDefaultFontBold, annotDefaultFontItalic, annotDefaultFontPlain);
		return fli;
	}//getStampFontTypeArial()
	
	
	public final static int getStartFontSize(boolean textAnnotation, boolean isFileNET)
	{
		int targetHeight;

		if(textAnnotation)
  		targetHeight = jiFontUtilsBase.getAnnotationTextFontSize( isFileNET );
  	else
  		targetHeight = jiFontUtilsBase.getAnnotationImageFontSize( isFileNET );
		
		return targetHeight;
	}//getStartFontSize()
	
	
	//used for checking if a character needs to be read/printed in a right to left direction
	public static boolean isRightToLeftCharacter(int c)
	{
		final boolean r;
		
		r = false;
		
		return r;
	}//isRightToLeftCharacter()
	
}//jiFontUtilsBase
