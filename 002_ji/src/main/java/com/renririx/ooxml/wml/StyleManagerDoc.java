/*
 * Keeps the document's paragraph, character and table styles in the maps inherited from
 * StyleManager, and marks the styles named Normal, NormalCharacter and TableNormal as the
 * defaults. When a paragraph or character style is added, it takes on properties from its based-on
 * style, but only if that parent is already in its map. The getters then resolve a style's
 * effective properties by walking its basedOn chain, with a visited set that stops on cycles.
 */
package com.renririx.ooxml.wml;

import java.util.HashSet;
import java.util.Set;

public class StyleManagerDoc extends StyleManager
{
	public static final int STYLE_TYPE_CHARACTER=1;
	public static final int STYLE_TYPE_PARAGRAPH=2;
	public void add(ParagraphStyle ps)
	{
		// Only the first Heading style with a given name is kept, and later duplicates are
		// dropped. A duplicate of any other name replaces the earlier entry at the put below.
		if (ps.getName().startsWith("Heading"))
		{
			ParagraphStyle tmp= (ParagraphStyle) paragraphStyles.get(ps.getName());
			if (tmp!=null)
				return;
		}
		ParagraphStyle basedOstyle=getParagraphStyle(ps.getBasedOn());
		if (basedOstyle!=null)
		{
			// Character properties are merged only inside this branch, so a style without
			// paragraph properties inherits neither group from its parent here.
			if ((ps.getParagraphProperties()!=null) && (basedOstyle.getParagraphProperties()!=null))
			{
				ps.getParagraphProperties().copyProperties(basedOstyle.getParagraphProperties(),false);

				if ((ps.getCharacterProperties()!=null) && (basedOstyle.getCharacterProperties()!=null))
				{
					ps.getCharacterProperties().copyPropertiesDoc(basedOstyle.getCharacterProperties(),false);
				}
			}
		}
		paragraphStyles.put(ps.getName(), ps) ;
		if (ps.getName().equals("Normal"))
			defaultParagraphStyle=ps;
		
	}

	public void add(CharacterStyle cs)
	{


		CharacterStyle basedOstyle=getCharacterStyle(cs.getBasedOn());
		if (basedOstyle!=null)
		{
			if ((cs.getCharacterProperties()!=null) && (basedOstyle.getCharacterProperties()!=null))
			{
				cs.getCharacterProperties().copyProperties(basedOstyle.getCharacterProperties(),false);

			}

		}

		characterStyles.put(cs.getName(), cs) ;
		if (cs.getName().equals("NormalCharacter"))
			defaultCharacterStyle=cs;
	}

	/**
	 * Builds a new object, starting with the style itself and then each ancestor, merging into it.
	 * An unknown id or a null basedOn ends the walk. An unknown starting id gives an empty object,
	 * not null.
	 */
	public WmlParagraphProperties getParagraphProperties(String styleId)
	{
		String currentId=styleId;
		WmlParagraphProperties fullProps= new WmlParagraphProperties();
		Set<String> visited=new HashSet<String>();
		visited.add(currentId);
		while (true)
		{
			ParagraphStyle currentPs=(ParagraphStyle) paragraphStyles.get(currentId);

			if (currentPs==null)
				break;
			fullProps.copyProperties(currentPs.getParagraphProperties(),false); 
			if (currentPs.getBasedOn()==null)
				break;
			currentId=currentPs.getBasedOn();
			// Stops on a cycle, for example when A is based on B and B on A: the walk visits A,
			// then B, then finds A already visited.
			if (!visited.add(currentId))
				break;
		}
		return fullProps;
	}

	/**
	 * A character style gives back its own properties object, with no chain walk. A paragraph
	 * style merges its ancestors' run properties. An unknown id, or any type other than the two
	 * constants, gives null.
	 */
	public WmlRunProperties getRunProperties(String styleId,int type)
	{
		if (type==STYLE_TYPE_CHARACTER)
		{
			CharacterStyle cs= (CharacterStyle) characterStyles.get(styleId);
			if (cs==null)
				return null;

			return cs.getCharacterProperties();
		}
		if (type==STYLE_TYPE_PARAGRAPH)
		{
			ParagraphStyle ps= (ParagraphStyle) paragraphStyles.get(styleId);

			if (ps==null)
				return null;

			WmlRunProperties wrp= ps.getCharacterProperties();
			Set<String> visited=new HashSet<String>();
			visited.add(styleId);
			while (true)
			{

				if (ps.getBasedOn()==null)
					break;
				if (!visited.add(ps.getBasedOn()))
					break;
				ParagraphStyle parrent=(ParagraphStyle) paragraphStyles.get(ps.getBasedOn());

				// Stop at a based-on style that is not defined.
				if (parrent==null)
					break;

				// If the styles so far have no run properties, the first ancestor that has them
				// supplies the object. Later ancestors are merged into that object.
				if (wrp==null)
					wrp=parrent.getCharacterProperties();
				else
					wrp.copyProperties(parrent.getCharacterProperties(),false);
					
				ps=parrent;
			}
			return wrp;			
		}
		return null;

	}

	@Override
	public CharacterStyle getDefaultCharacterStyle() 
	{

		return this.defaultCharacterStyle;
	}

	@Override
	public ParagraphStyle getDefaultParagraphStyle() {

		return this.defaultParagraphStyle;
	}
	/**
	 * Table styles are stored as they come, with no based-on merge. A later style with the same
	 * name replaces the earlier one.
	 */
	public void add(TableStyle ts)
	{
	
		tableStyles.put(ts.getName(), ts) ;
		if (ts.getName().equals("TableNormal"))
			defaultTableStyle=ts;
	}
}
