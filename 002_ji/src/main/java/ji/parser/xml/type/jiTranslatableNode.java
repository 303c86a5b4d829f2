package ji.parser.xml.type;

import java.util.Locale;

import ji.res.jiMsg;
import ji.res.jiVersionText;
import ji.util.jiUtil;

/**
 * This node is used to represent a label which requires translation.  In 
 * particular, it lets you set the code used to look up the text from the 
 * jiMsg class for the current locale.
 * <p>
 * The method to use to set the code for this label is <code>setTranslationCode</code>.
 * This will put the code into the <code>i18n</code> attribute.
 *  
 * 
 */
public abstract class jiTranslatableNode extends jiXMLDataNode {
	
	private static final boolean DEBUG = false;
	
	private static final String textCode = "i18n";
	private static final String descCode = "desci18n";
	private static final String textKey = "i18nKey";

	public jiTranslatableNode(String name) {
		super(name);
	}
	
	public void setTranslationKey(String key) {
		addAttribute(textKey, key);
	}
	public String getTranslationKey() {
		return getAttribute(textKey);
	}
	public void setTranslationCode(int code) {
		setAttribute(textCode, code);
	}
	public void setDescriptionCode(int code) {
		setAttribute(descCode, code);
	}
	public int getTranslationCode() {
		return getAttributeInt(textCode);
	}
	public String getTranslatedText(String baseCode) {
		return translateAttribute(textCode, baseCode);
	}
	public String getTranslatedDescription(String baseCode) {
		return translateAttribute(descCode, baseCode);
	}
	
	private String translateAttribute(String attributeName, String baseCode) {
		// Reads the code from the given attribute: i18n for text, desci18n for descriptions.
		String text = null, key = getAttribute(attributeName);
		
		if(key != null) {
			// "appname" and "blank" are matched case-insensitively with an English locale, so
			// results do not depend on the default locale.
			if("appname".equals(key.toLowerCase(Locale.ENGLISH))) {
				text = jiVersionText.getAppTitle(baseCode);
			} else if("blank".equals(key.toLowerCase(Locale.ENGLISH))) {
				text = "";
			} else {
				text = jiMsg.strRes(key, baseCode);
				// An empty lookup result counts as missing, so the node's own text is used
				// instead.
				if(jiUtil.isEmpty(text)) { 
					text = null; 
				}
			}
		}
		
		if(text == null) {
			text = getText();
		}
		
		return text;
	}
	
}
