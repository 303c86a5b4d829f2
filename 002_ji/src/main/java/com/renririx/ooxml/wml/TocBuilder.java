package com.renririx.ooxml.wml;

import com.renririx.ooxml.color.ColorManager;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.RunContent;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Builds the TOC entries for a TOC field: one paragraph per styled paragraph whose style maps to a
 * TOC level. The entries are built in the constructor.
 */
public class TocBuilder
{
	private ArrayList<BlockContent> content = null;

	private WmlContext context = null;

	private String tocFields = null;

	private Hashtable fieldsTable = null;
	
	private Hashtable tocStyleTable = null;
	
	private Hashtable omitPageNumberTable = null;

	private FirstPassInfo firstPassInfo = null;

	private String fieldCode = null;

	private int direction = 0;
	
	//Determines that this toc field refers to table or other objects.
	//Table/Figure/Caption
	private int captionType = -1;

	TocBuilder(String fields, WmlContext context, int direction, FirstPassInfo firstPassInfo)
	{
		this.tocFields = fields;
		this.context = context;
		this.omitPageNumberTable = new Hashtable();
		this.fieldCode = fields;
		this.direction = direction;
		this.firstPassInfo = firstPassInfo;

		content = createContents();
	}
	
	public ArrayList<BlockContent> getContent()
	{
		return this.content;
	}
	
	public Hashtable getFields(String fieldsString)
	{
		Hashtable fields = new Hashtable();
		
		if(fieldsString == null || fieldsString.length() == 0)
		{
			return fields;
		}

		// Splits on backslash switches. The text after the switch letter and one separator
		// character is the value. For example, "\o "1-3"" gives o -> "\"1-3\"".
		String[] splits = fieldsString.split("\\\\");

		for (int i = 0; i < splits.length; i++)
		{
			String f = splits[i].trim();
			
			if(f.length() != 0)
			{
				if(f.length() > 1)
					fields.put(String.valueOf(f.charAt(0)), String.valueOf(f.substring(2)));
				else
					fields.put(String.valueOf(f.charAt(0)), String.valueOf(f.substring(1)));
			}
		}

		return fields;
	}
	
	/**
	 * 
	 * @param fields
	 * @return Styles table which key is OutLineHeading style name or
	 *         TOC mapped style name and value is TOC-ed Style name.
	 */
	public Hashtable getTocStyles(Hashtable fields)
	{
		Hashtable styles = new Hashtable();
		// Reused by the \o and \n switches. The range is read one digit on each side of the dash,
		// so levels above 9 are not parsed. For example, "1-3" gives 1 and 3.
		int[] headingLevels = {0, 0};
		
		if(fields == null || fields.size() == 0)
		{
			return styles;
		}
		
		if (fields.containsKey("o"))
		{
			String outlineLevels = (String) fields.get("o");
			int dashIdx = outlineLevels.indexOf("-");
			
			//Between x to y heading styles
			if(dashIdx > -1)
			{
				// A dash at index 0 or at the end makes charAt throw.
				headingLevels[0] = Integer.parseInt(String.valueOf(outlineLevels.charAt(dashIdx - 1)));
				headingLevels[1] = Integer.parseInt(String.valueOf(outlineLevels.charAt(dashIdx + 1)));
				
				for(int i = headingLevels[0]; i <= headingLevels[1]; i++)
				{
					styles.put("Heading"+i, ("TOC" + i) );
					styles.put("Heading"+i+"Char", ("TOC" + i) );
				}
			}
			//All heading styles
			else
			{
				Iterator it = context.getStyleManager().getParagraphStyles().keySet().iterator();
				String tmp = null;
				
				while(it.hasNext())
				{
					tmp = (String) it.next();
					tmp = tmp.replaceAll(" ", "").trim();
					
					//We assume style name which ends with Heading[n]
					// means consider as a TOC mapped style name.
					if(tmp.matches(".*Heading[1-9]"))
					{
						styles.put(tmp, ("TOC" + tmp.charAt(tmp.length() - 1)));	
					}
				}
			}
		}
		
		if (fields.containsKey("c"))
		{
			String seqField = (String) fields.get("c");
			
			if(seqField.indexOf("Table") >= 0)
			{
				styles.put("Caption", "TOC2");
				// captionType records which caption kind the field lists. Caption paragraphs of
				// the other kind are skipped in createContents.
				captionType = 1;
			}
			else if(seqField.indexOf("Figure") >= 0)
			{
				styles.put("Caption", "TOC2");
				captionType = 2;
			}	
		}
		
		if (fields.containsKey("t"))
		{
			int start = 0;
			int end = 0;		
			int tmp = 0;
			
			String tocStyles = ((String) fields.get("t"));
			start = tocStyles.indexOf("\"");
			end = tocStyles.lastIndexOf("\"");
			
			// The \t value lists style and level pairs, such as "Title,1,Sub;2". With no quotes,
			// the whole string is used. With one quote, its position decides whether the quote
			// opens or closes the list.
			if(start == -1 && end == -1)
			{
				start = 0;
				end = tocStyles.length();
			}
			else if(end == start )
			{
				//Determine which index should be first
				//It is for weired toc styles strings
				tmp = tocStyles.length() / 2 ;
				if(start < tmp)
					end = tocStyles.length();
				else
					start = 0;
			}
			
			
			if(start > -1 && end > start)
			{
				// Substring starts at start+1, so when there are no quotes the first character is
				// dropped. An odd trailing token has no level and is ignored.
				String[] tokens = tocStyles.substring(start + 1, end).replace(';', ',').split(",");
				
				for(int i = 0; (i + 1) < tokens.length; i += 2) 
				{
					styles.put(tokens[i].replaceAll(" ", "").trim(), ("TOC" + tokens[i + 1]));
				}
			}	
		}
		
		if (fields.containsKey("n"))
		{
			String omitPageNum = (String) fields.get("n");
			int dashIdx = omitPageNum.indexOf("-");
			
			//Between x to y heading styles
			if(dashIdx > -1)
			{
				headingLevels[0] = Integer.parseInt(String.valueOf(omitPageNum.charAt(dashIdx - 1)));
				headingLevels[1] = Integer.parseInt(String.valueOf(omitPageNum.charAt(dashIdx + 1)));
				
				for(int i = headingLevels[0]; i <= headingLevels[1]; i++)
				{
					// Both the bare level number and the HeadingN name are stored, because lookups
					// use the paragraph's style name.
					omitPageNumberTable.put(String.valueOf(i), "");
					omitPageNumberTable.put("Heading"+i, "");
				}
			}
			//All heading styles
			else
			{
				Iterator it = context.getStyleManager().getParagraphStyles().keySet().iterator();
				String tmp = null;
				
				while(it.hasNext())
				{
					tmp = (String) it.next();
					tmp = tmp.replaceAll(" ", "").trim();

					omitPageNumberTable.put(tmp, "");	
				}	
			}
			
		}
		
		//Merge format.
		//Map heading styles missing from the styles table:
		//Heading1 to TOC1, other headings to TOC2.
		if (fields.containsKey("*"))
		{
			if( (((String) fields.get("*")).trim()).equalsIgnoreCase("MERGEFORMAT"))
			{
				Iterator it = context.getStyleManager().getParagraphStyles().keySet().iterator();
				String tmp = null;
				
				while(it.hasNext())
				{
					tmp = (String) it.next();
					tmp = tmp.replaceAll(" ", "").trim();
					
					if(tmp.toLowerCase().startsWith("heading") && !styles.containsKey(tmp))
					{
						// Index 7 is the character right after "heading". A name of exactly
						// "heading" makes charAt throw.
						if(tmp.charAt(7) == '1')
						{
							styles.put(tmp, "TOC1");
							styles.put(tmp + "Char", "TOC1");
						}
						else
						{
							styles.put(tmp, "TOC2");
							styles.put(tmp + "Char", "TOC2");
						}
					}
				}		
			}
			
			// A lone MERGEFORMAT switch returns before child styles are added.
			if(fields.size() == 1)
			{
				return styles;
			}
		}
		
		//Prepair styles inheritace tree.
		context.getStyleManager().prepareTree();
		
		//Map child styles of mapped styles to the same TOC style
		Hashtable tmpStylesTbl = new Hashtable();
		String sTmp2 = null;
		String sTmp3 = null;
		String sTmp4 = null;

		Enumeration en = styles.keys();
		while(en.hasMoreElements())
		{
			sTmp2 = (String) en.nextElement();
			sTmp3 = (String) styles.get(sTmp2);
			
			ArrayList children = context.getStyleManager().findAllChildrenName(sTmp2);
			
			if(children.size() == 0)
			{
				continue;
			}
			
			for(int i = 0; i < children.size(); i++)
			{
				sTmp4 = (String) children.get(i);
				
				// Child styles inherit their parent's TOC level unless they are mapped already.
				// TOCHeading is excluded so the TOC title is not listed as an entry.
				if(!styles.containsKey(sTmp4) && !sTmp4.equals("TOCHeading"))
				{
					tmpStylesTbl.put(sTmp4, sTmp3);
				}			
			}
			
			children.clear();
		}
		styles.putAll(tmpStylesTbl);

		return styles;
	}
	
	/**
	 * 
	 * @return TOC ArrayList of BlockContent
	 */
	private ArrayList<BlockContent> createContents()
	{
		if(context == null || fieldCode == null || fieldCode.length() == 0)
		{
			return new ArrayList<BlockContent>();
		}

		ArrayList c = new ArrayList();
		
		fieldsTable = getFields(fieldCode);
		tocStyleTable = getTocStyles(fieldsTable);
		
		if(tocStyleTable.isEmpty())
		{
			return c;
		}
		
		FirstPassParagraphInfo firstPInfo = null;
		
		//Iterate over paragraphs
		ArrayList styledParagraphs = firstPassInfo.getStyledParagraphs();
		
		for(int i = 0; i < styledParagraphs.size(); i++)
		{
			firstPInfo = (FirstPassParagraphInfo) styledParagraphs.get(i);
			int paraNumber = firstPInfo.getParagraphID();
			String headingStyle = firstPInfo.getStyle();
			WmlParagraphProperties paraProperties = null;
			WmlRunProperties runProperties = null;
			
			if(headingStyle != null)
			{
				//Check whethere a table of contents field uses current paragraph 
				//heading style value in its options.
				//Also checks for caption 
				if(tocStyleTable.containsKey(headingStyle) &&
						!(headingStyle.equals("Caption") && firstPInfo.getCaptionType() != captionType)  &&
						firstPInfo.getParagraphText() != null &&
						!firstPInfo.getParagraphText().trim().equals(""))
				{	
					String tocHeadingStyle = (String) tocStyleTable.get(headingStyle);
										
					//Try to get corresponding TOC style paragraph properties
					if((context.getStyleManager().getParagraphStyle(tocHeadingStyle)) != null)
					{
						// These are the TOC style's own property objects; copies of them are
						// taken below, so the setters and merges leave that shared style as it is.
						paraProperties = context.getStyleManager().getParagraphStyle(tocHeadingStyle).getParagraphProperties();
						runProperties = context.getStyleManager().getParagraphStyle(tocHeadingStyle).getCharacterProperties();
					}
					
					if(paraProperties == null)
					{
						paraProperties = context.getStyleManager().getDefaultParagraphStyle().getParagraphProperties();
					}
					paraProperties = (WmlParagraphProperties) paraProperties.clone();
					
					if(runProperties == null)
					{
						runProperties = (WmlRunProperties) context.getStyleManager().getDefaultParagraphStyle().getCharacterProperties().clone();
						// The copy of the default style's run color is forced to auto when it is
						// used as a fallback; the default style itself keeps its color.
						runProperties.setColor(ColorManager.convertFromString("auto"));
					}
					else
					{
						runProperties = (WmlRunProperties) runProperties.clone();
					}
					
					runProperties.copyProperties((context.getStyleManager().getDefaultCharacterStyle()).getCharacterProperties(), false);
					runProperties.copyProperties((context.getStyleManager().getDocDefaultRunProperties()), false);
					
					WmlParagraph headingParagraph = new WmlParagraph(context);
					WmlRun headingRun = new WmlRun();
					
					// -1 means no size was found in any source, so 10 is used.
					if(runProperties.getFontSize() == -1)
					{
						runProperties.setFontSize(10);
					}
					
					headingRun.setProps(runProperties);
					headingRun.addContent(new RunContent(RunContent.TYPE_TEXT_STRING, firstPInfo.getParagraphText()));
					
					paraProperties.setTOCEntity(true);
					paraProperties.setStyle(tocHeadingStyle);
					paraProperties.setContext(context);
					paraProperties.setId(headingParagraph.getProps().getId());
					paraProperties.setBidi(direction);
					
					ParagraphStyle tmpStyle = context.getStyleManager().getParagraphStyle(headingStyle);
					if(tmpStyle == null)
					{
						tmpStyle = context.getStyleManager().getDefaultParagraphStyle();
					}
					
					// headingParagraph has no runs yet, so this returns null and the color falls
					// back to the styles. The color found is not applied afterwards.
					Color tempColor = prepareRunsColor(headingParagraph.getRuns());//get first run color

					
					if(tempColor == null && tmpStyle != null)
					{
						if(tmpStyle.getCharacterProperties() != null)
						{
							tempColor = tmpStyle.getCharacterProperties().getColor();
							
							if(tempColor == null)
							{
								tmpStyle = context.getStyleManager().getDefaultParagraphStyle();
								tempColor = tmpStyle.getCharacterProperties().getColor();
							}
						}
					}
					
					//Omit page number
					if(!omitPageNumberTable.containsKey(headingStyle))
					{
						// The paragraph number becomes the entry's reference, which is left out
						// for styles listed in the \n switch.
						paraProperties.setReference(paraNumber);
					}
					else
					{
						// An entry whose page number is omitted keeps no reference.
						paraProperties.setReference(-1);
					}
					
					((WmlParagraphProperties)headingParagraph.getProps()).copyProperties(paraProperties, true);
					
					((WmlParagraphProperties)headingParagraph.getProps()).setStyle(tocHeadingStyle);
					
					headingParagraph.AddRun(headingRun);
					
					c.add(new BlockContent(BlockContent.TYPE_PARAGRAPH, headingParagraph));
				}
			}
		}
		return c;
	}
	
	public String getTocFields()
	{
		return this.tocFields;
	}
	
	public Hashtable getFieldsTable()
	{
		return this.fieldsTable;
	}
	
	public Hashtable getTocStyleTable()
	{
		return this.tocStyleTable;
	}
	
	public Hashtable getOmitPageNumberTable()
	{
		return this.omitPageNumberTable;
	}
	
	//Returns the color of the first run that has one.
	private Color prepareRunsColor(ArrayList runs)
	{
		Color temp = null;
		
		for(int i = 0; i < runs.size(); i++)
		{
			temp = ((WmlRun) runs.get(i)).getProps().getColor();
			
			if(temp != null)
				return temp;
		}
		return temp;
	}
}
