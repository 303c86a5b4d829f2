/*
 * Presents an already-open InputStream as a LocalDocumentSource. Only getInputStream,
 * getOriginalSource and the label hold data; every other query answers false, null or zero, and
 * the mutating methods do nothing. EmailDecoderAdaptor uses it to hand its generated HTML to a
 * decoder.
 */
package lorvarix.filter.email;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import ji.document.datasource.LocalDocumentSource;
import ji.document.datasource.jiDocumentDS;
import ji.io.jiFileRead;
import ji.io.jiRandomAccessExtended;

public class FakeLocalDocumentSource implements LocalDocumentSource {
	
	/**
	 * getInputStream returns this same instance on every call, so data consumed by one reader is
	 * gone for the next.
	 */
	private final InputStream in;
	private String label;
	private final String originalSource;
	
	public FakeLocalDocumentSource(InputStream stream, String source) {
		in = stream;
		originalSource = source;
	}
	
	public boolean isErrorPage() {
		return false;
	}
	
	public String getExtension() {
		return null;
	}
	
	public boolean isSameSource(String filename) {
		return false;
	}
	
	public boolean exists(String password) throws java.io.IOException {
		return false;
	}
	
	public boolean isEncrypted() {
		return false;
	}
	
	public long getLength() throws java.io.IOException {
		// Reports zero whatever the stream holds, so callers cannot size the content from it.
		return 0L;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getLoggingName() {
		return null;
	}
	
	public void delete(String firstParam) throws IOException {

	}
	
	public void copyToFilesystem(String firstParam, String secondParam, boolean boolParam) throws IOException {

	}
	
	public String[] readFileAsStringList(boolean boolParam, Component componentParam, String firstParam, String secondParam, boolean secondBoolParam, boolean thirdBoolParam) 
		throws IOException {
		return null;
	}
	
	public jiRandomAccessExtended getRandomAccess() throws IOException {
		// No random access is offered; consumers have to read through getInputStream.
		return null;
	}
	
	public jiFileRead getJIFile(boolean boolParam, boolean secondParam, int thirdParam, String firstSring, boolean secondBoolParam, boolean thirdBoolParam, boolean fourthBooleanParam) throws IOException {
		return null;
	}
	
	public byte[] getContentBytes(String param) throws UnsupportedEncodingException, IOException {
		return null;
	}
	
	public LocalDocumentSource getGZippedVersion(boolean boolParam, String string) throws Exception {
		return null;
	}
	
	public boolean isZipped() {
		return false;
	}
	
	public InputStream getInputStream() throws IOException {
		return in;
	}
	
	public String getMimeType() {
		return null;
	}
	
	public void fullyReplaceContents(InputStream inParam, String param) throws IOException {

	}
	
	public String getOriginalSource() {
		return originalSource;
	}
	
	public LocalDocumentSource getAnnotSource(jiDocumentDS docInNeed, boolean outputDiagnosticToClient) {
		return null;
	}
	
	public String getUniqueIdentifier() {
		// Null here, which is why EmailDecoderAdaptor passes the message's own identifier to
		// openFile.
		return null;
	}
	

}
