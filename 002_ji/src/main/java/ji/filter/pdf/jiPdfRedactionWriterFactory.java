/*
 * Builds a server-side redaction writer through reflection, passing the filter context and user
 * name, only while burning on a server and only when the burn-to-PDF setting for the document's
 * type (PDF, DOCX or PPTX) is set. Otherwise it returns null.
 */
package ji.filter.pdf;

import ji.document.jiDocumentConfig;
import ji.filter.jiFilterContext;
import ji.image.jiImageHeader;
import ji.util.CommonUtil;
import ji.util.jiUtil;

public class jiPdfRedactionWriterFactory {

	public static final jiPdfRedactionWriterInterface factory(jiFilterContext filterContext,jiImageHeader header,String username) throws Exception{
		// The inner parentheses group the three type-and-setting tests, so the burning and server
		// checks apply to every type.
		if(
				(header.isPDF() && filterContext.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_BURN_PDF_TO_PDF) ||
					header.isDOCX() && filterContext.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_BURN_DOCX_TO_PDF) ||
					header.isPPTX() && filterContext.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_BURN_PPTX_TO_PDF))
					&& filterContext.isBurning() && CommonUtil.isServer())
		{
			return (jiPdfRedactionWriterInterface) jiUtil.forNameExternal("ji.server.burner.jiPdfRedactionWriter",filterContext.getParentId()).getConstructor(jiFilterContext.class,String.class).newInstance(filterContext, username);
		}
		return null;
	}
}
