/*
 * Contract for writers that burn annotations into a document, returning a success flag and
 * exposing an error message through getErrorMessage.
 */
package ji.filter.pdf;

import ji.annotate.api.jiAnnotations;
import ji.document.datasource.LocalDocumentSource;
import ji.image.jiImageHeader;
import ji.v1event.jiClientBurnerListener;

public interface jiPdfRedactionWriterInterface {
	public boolean burn(LocalDocumentSource docSource,String prevBurn,jiAnnotations anns, jiImageHeader header, jiClientBurnerListener burnerListener,String intermediateName, int tool, int defaultWaterMarkTransparency) throws Exception;
	public String getErrorMessage();
}
