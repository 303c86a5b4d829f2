package ji.decode;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import ji.document.jiDocumentConfig;
import ji.filter.jiFilterContext;
import ji.image.jiDIBWrite;
import ji.io.jiFile;
import ji.io.jiOutputStreamWrapper;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

/**
 * Abstract decoding stream class
 */
public abstract class jiDecodeStream{

	private final String parentId;
	/**
	 * aborted flag
	 */
	private final AtomicBoolean aborted = new AtomicBoolean(false);
	
	
	/**
	 *  instance of the class.
	 */
	protected jiDecodeStream(final String parentId) {
		this.parentId = parentId;
	}

	/**
	 * abort function
	 */
	public final void abort(){
		
		aborted.set(true);
	}
	  
	/**
	 * functionality of necessary initializations before the decoding.
	 * 
	 * @param statusListener
	 * @param totalSteps
	 * @throws Exception 
	 */
	public final void open(final jiStatusListener statusListener, final int totalSteps) throws Exception{
		
		aborted.set(false);
	}
	
	
	/**
	 * functionality of necessary steps after the decoding.
	 */
	public final void close(){}
	  
	
	/**
	 * functionalities for decoding of the stream.
	 * 
	 * @param inputStream
	 * @param imageWidth
	 * @param imageHeight
	 * @param bpc
	 * @param predictor
	 * @param photometric
	 * @param samplesPerPixel
	 * @param dibWriter
	 * @param docID
	 * @param inputFile
	 * @param pushSymbol
	 * @return int
	 * @throws IOException
	 */
	protected final int streamDecompress(InputStream inputStream, final int imageWidth, final int imageHeight, 
			final int bpc, final int predictor, final int photometric, final int samplesPerPixel, final jiDIBWrite dibWriter, 
			final int docID, final jiFile inputFile,final int pushSymbol ) throws IOException{

		int totalSteps = 0;
		final InputStream predictorSrm; 
		if (predictor > 1){
			
			final boolean checkTIFFLZW4BPC4BPPOn = (bpc == 4) && (jiDocumentConfig.isSet(parentId, jiDocumentConfig.TIFFLZW_4BITPREDICTOR_FIX));
			predictorSrm = new PredictorInputStream(inputStream, imageWidth, bpc, checkTIFFLZW4BPC4BPPOn);
			
		} else {
			
			predictorSrm = inputStream;
		}

		if (bpc == 4){
			
			if (isInvert(photometric, dibWriter)){		
				
				inputStream = new BytePhotometricInputStream(predictorSrm);
			} else {
				
				inputStream = predictorSrm;
			}

			final byte[] intImageData = dibWriter.getByteImageData();

			final int tnwidth = (((imageWidth + (imageWidth % 2)) * 1) / 2);
			
			int b1 = 0;
			
			int dataCounter = 0; // counter 
			
			while (((b1 = inputStream.read()) != -1)){
				
				final int dataIndex = dataCounter + docID;
				if ((dataIndex < 0) || (dataIndex >= intImageData.length)){
					
					break;
				}
				intImageData[dataIndex] = (byte)b1;
				dataCounter++; // counter increment by one
			}
			
			totalSteps = (tnwidth * imageHeight);
			
		} else if (bpc == 2){

			final boolean invert = isInvert(photometric, dibWriter);
			
			final byte[] intImageData = dibWriter.getByteImageData();

			inputStream = predictorSrm;

			final int tnwidth =  (((imageWidth + 3) & ~3) / 4);
			
			int b1 = 0;
			
			int dataCounter = 0; 

			// every byte holds four 2-bit samples, each scaled to 0..255
			while ((dataCounter < intImageData.length) && ((b1 = inputStream.read()) != -1)){
				
				final int shiftbIte = 6;
					
				for (int sbIter = shiftbIte; (sbIter >= 0) && (dataCounter < intImageData.length); sbIter-=2){

					final int valA = ((b1 >>> sbIter) & 0x03) * 85;
					if (invert){
						
						intImageData[dataCounter++] = (byte)(0xFF - valA);	
					} else {
						
						intImageData[dataCounter++] = (byte)valA;
					}
				}
			}	

			totalSteps = (tnwidth * imageHeight);
		} else if (bpc == 8){
			
			if (isInvert(photometric, dibWriter)){
				
				inputStream = new BytePhotometricInputStream(predictorSrm);				
			} else {
				
				inputStream = predictorSrm;
			}

			int thunkimages = 409600; // 400K int worth of pixels			
			
			if (thunkimages > (imageWidth * imageHeight)){
				
				thunkimages = (imageWidth * imageHeight);
			}
			
			final int lines = Math.max(thunkimages / imageWidth, 1);
			int acRead = 0;
			byte[] bSection = new byte[imageWidth * lines];
			int soffset = 0;
			int sectionSize = bSection.length;

			int curoffset = 0;

			int b1 = 0;
			
			try {
				
				while ((b1 = inputStream.read(bSection)) != -1){
					
					int n = 0;
					while ((b1 < sectionSize) && ((n = inputStream.read(bSection, b1, sectionSize - b1)) != -1)){
						
						b1 += n;
					}
					dibWriter.writeBlock(bSection, b1, soffset + pushSymbol, (soffset + lines) + pushSymbol, true);
					
					soffset += lines;
					acRead += b1;
				}
			} catch (final Exception exp){
				
				jiLogManager.handleException(parentId, exp);
			}

			totalSteps = acRead;

		} else if ((bpc == 32) || (bpc == 24)){
			
			IntInputStream sourceStream;
			if (bpc == 24){
				
				sourceStream = new RGBByteToIntInputStream(predictorSrm);
			} else {
				
				if ((photometric == 5) && (samplesPerPixel == 1)){
					
					sourceStream = new CMYKBytesToRGBIntInputStream(predictorSrm);
				} else {
					
					sourceStream = new RGBAByteToIntInputStream(predictorSrm);
				}
			}

			int thunkimages = 409600; // 400K int worth of pixels
			
			if (thunkimages > (imageWidth * imageHeight)){
				
				thunkimages = (imageWidth * imageHeight);
			}
			
			final int lines = Math.max(thunkimages / imageWidth, 1);			
			int acRead = -1;
			int[] iSection = new int[imageWidth * lines];
			int soffset = 0;
			int sectionSize = iSection.length;
			int curoffset = 0;
			int b1 = 0;
			try {
				
				while ((b1 = sourceStream.read(iSection)) != -1){
					
					dibWriter.writeBlock(iSection, b1, -1, -1, true);
					soffset += b1;					
				}
			} catch (final Exception exp){
				
				jiLogManager.handleException(parentId, exp);
			}

			totalSteps += imageWidth * imageHeight;
		} else {
			
			final jiOutputStreamWrapper outstream = new jiOutputStreamWrapper(inputFile);
			final byte iSection[] = new byte[409600];
			int b1 = 0;
			while ((b1 = predictorSrm.read(iSection, 0, iSection.length)) != -1){
				outstream.write(iSection, 0, b1);
				totalSteps += b1;
			}
		}
		return totalSteps;
	}

	
	/**
	 * 
	 * whether the read values have to be inverted
	 * 
	 * @param photometric
	 * @param dibWriter
	 *
	 *@return boolean
	 */ 
	private boolean isInvert(final int photometric, final jiDIBWrite dibWriter){
		
		boolean invert = false;
		//  B&W and if there isn't a color map
		if (photometric == 1){
			
			if (dibWriter != null){
				
				if (dibWriter.getPalette() == null){
					
					invert = true;
				}
			} else {
				
				invert = true;
			}
		}
		return invert;
	}
	

	/**
	 * 
	 * @param inputData
	 * @param statusListener
	 * @param imageWidth
	 * @param imageHeight
	 * @param bpc
	 * @param predictor
	 * @param photometric
	 * @param samplesPerPixel
	 * @param dibWriter
	 * @param docID
	 * @param inputFile
	 * @param filterContext
	 * @param isRedaction
	 * @param pushSymbol
	 * @return  int
	 * @throws IOException
	 */
	public abstract int streamDecompress(byte[] inputData, jiStatusListener statusListener, final int imageWidth, final int imageHeight, 
			final int bpc, int predictor, final int photometric, final int samplesPerPixel, final int totalSteps, final jiDIBWrite dibWriter,
			final int docID, final jiFile inputFile, final jiFilterContext filterContext, final boolean isRedaction, final int pushSymbol) throws IOException;

}
