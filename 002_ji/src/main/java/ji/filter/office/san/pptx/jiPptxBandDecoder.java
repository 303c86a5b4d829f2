/*
 * Decodes PowerPoint documents through the shared office decoder. Its only format-specific step is
 * creating a jiPowerPointRenderer, to which it passes itself as both logger and status listener.
 * Resource release and closing are inherited and made final here.
 */
package ji.filter.office.san.pptx;

import com.renririx.util.api.StatusListener;

import ji.filter.jiEmbeddedImageDecoder;
import ji.filter.jiFilterContext;
import ji.filter.office.jiOfficeDecoder;
import ji.filter.office.jiOfficeDecoderInterface;
import ji.filter.office.jiOfficeRenderer;
import ji.image.jiImageHeader;
import ji.logging.jiLogger;

public class jiPptxBandDecoder extends jiOfficeDecoder implements jiOfficeDecoderInterface {
	
	private static final String logPrefix = "[MSPowerpoint] ";
		
	public jiPptxBandDecoder(String parentId, jiFilterContext jf, jiFilterPptX filter,
			jiEmbeddedImageDecoder filter2) throws Exception {
		super(parentId, jf, filter, filter2);
	}

	/* (non-Javadoc)
	 * @see ji.filter.office.jiOfficeDecoder#createRenderer(ji.logging.jiLogger, com.renririx.util.api.StatusListener)
	 */
	@Override
	protected jiOfficeRenderer createRenderer(jiLogger log, StatusListener sl) throws Exception {
		// The log and sl arguments are not used. This decoder itself serves as both the logger and
		// the status listener, and the inherited image decoder and font finder are passed along.
		return new jiPowerPointRenderer(parentId, imageDecoder, this, this, fontFinder);
	}

	/**
	 * Made final so subclasses cannot change how decoder resources are released.
	 */
	public final void releaseResources() { super.releaseResources(); }
	
	public final void close(jiImageHeader ih) { super.close(ih); }
	
	@Override
	public final String getLogPrefix() { return logPrefix; }
}
