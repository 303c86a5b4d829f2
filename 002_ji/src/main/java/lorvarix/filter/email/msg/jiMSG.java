package lorvarix.filter.email.msg;

import com.ibm.dv.email.EmailContentType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import lorvarix.cbf.jiCBFHeader;
import lorvarix.cbf.jiDirectory;
import lorvarix.cbf.jiFAT;
import lorvarix.cbf.jiMiniFAT;
import lorvarix.cbf.jiMsOxProps;
import lorvarix.filter.email.jiEmailConstants;
import lorvarix.filter.email.jiEmailImageHandlerImpl;
import lorvarix.filter.email.jiEmailMessage;
import lorvarix.filter.email.jiHTMLPlainTextStream;

import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiAttachmentData;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilterContext;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.io.jiFileUtils;
import ji.io.jiOutputStreamWrapper;
import ji.util.jiMimeTypes;
import ji.util.jiSuspendableFilterOutputStream;
import ji.util.jiURLFragmentUtil;
import ji.util.jiUtil;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.util.jiExtensionUtil;

/**
 * An Outlook message (.msg): a compound binary file whose storages and streams hold the MAPI
 * properties of the message, its recipients and its attachments. The body is taken in the
 * configured order of preference from the HTML wrapped in the compressed RTF, the HTML body, the
 * RTF body or the plain text body.
 */
public class jiMSG implements jiEmailMessage {

	/**
	 * Temporary body files are always written encrypted.
	 */
	private static final boolean encryptedTemp = true;

	/**
	 * A property stream is named with this prefix, 4 hex digits of property id and 4 of type: the
	 * binary 1009 property is "__substg1.0_10090102".
	 */
	private static final String SUBSTG = "__substg1.0_";
	private static final String ATTACH_PREFIX = "__attach_version1.0_#";
	private static final String TYPE_UNICODE = jiMSGConstants.UNICODE_ENCODING;
	private static final String TYPE_STRING8 = jiMSGConstants.MULTI_BYTE_ENCODING;
	private static final String TYPE_BINARY = "0102";

	private static final int LZFU = 0x75465A4C;
	private static final int MELA = 0x414C454D;

	private final jiFileRead file;
	private String parentId;
	private jiFilterContext parent;

	private final jiMSGHeader header;
	private final jiFAT fat;
	private final jiMiniFAT miniFat;
	private final jiDirectory root;
	private byte[] miniStream;

	private Map<String, String> headers;
	private Charset charset;
	private EmailContentType contentFormat;
	private String format;
	private String filename;
	private jiAttachmentData[] attachmentData;
	private List<jiDirectory> attachmentStorages;
	private boolean fullyInitialized;
	private jiEmailImageHandlerImpl emailImageHandler;

	/**
	 * Reads the file's structure: header, allocation tables and directory. Properties are read
	 * on demand.
	 */
	public jiMSG(jiFileRead file, String parentId) throws Exception {
		this.file = file;
		this.parentId = parentId;
		byte[] head = new byte[jiCBFHeader.HEADER_SIZE];
		readFully(0, head);
		header = new jiMSGHeader(head);
		if (!header.isValid()) {
			throw new IOException("Not an Outlook message file");
		}
		int sectorShift = header.getSectorShift();
		int sectorSize = header.getSectorSize();

		// the FAT sectors: 109 in the header, the rest in the DIFAT chain
		List<Integer> fatSectors = new ArrayList<Integer>();
		// Negative DIFAT entries are unused slots and are skipped; no more than getNumFatSectors
		// are kept.
		for (int sect : header.getDifat()) {
			if (sect >= 0 && fatSectors.size() < header.getNumFatSectors()) {
				fatSectors.add(sect);
			}
		}
		int difatSect = header.getFirstDifatSector();
		byte[] sector = new byte[sectorSize];
		// Each DIFAT sector ends with the number of the next one. The count also bounds the walk
		// if that chain loops.
		for (int n = 0; difatSect >= 0 && n < header.getNumDifatSectors(); n++) {
			// Sector n starts at (n + 1) << shift. The long cast keeps large sector numbers from
			// overflowing.
			readFully(((long) difatSect + 1) << sectorShift, sector);
			// The last 4 bytes are the link, so a 512 byte sector holds 127 FAT sector numbers.
			for (int i = 0; i < sectorSize / 4 - 1 && fatSectors.size() < header.getNumFatSectors(); i++) {
				int sect = jiCBFHeader.readInt(sector, i * 4);
				if (sect >= 0) {
					fatSectors.add(sect);
				}
			}
			difatSect = jiCBFHeader.readInt(sector, sectorSize - 4);
		}
		// FAT sectors are copied in order, so table entry n sits at byte n * 4 of fatData.
		byte[] fatData = new byte[fatSectors.size() * sectorSize];
		for (int i = 0; i < fatSectors.size(); i++) {
			readFully(((long) fatSectors.get(i) + 1) << sectorShift, sector);
			System.arraycopy(sector, 0, fatData, i * sectorSize, sectorSize);
		}
		fat = new jiFAT(fatData, sectorShift);

		// The directory's size is not known ahead, so the whole chain is kept. A partial last
		// entry is dropped by the division.
		byte[] dirData = readChain(header.getFirstDirSector(), -1);
		jiDirectory[] entries = new jiDirectory[dirData.length / jiDirectory.ENTRY_SIZE];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new jiDirectory(dirData, i * jiDirectory.ENTRY_SIZE, i);
		}
		// Entry 0 must be the root storage, whose chain holds the mini stream.
		if (entries.length == 0 || entries[0].type != jiDirectory.ROOT) {
			throw new IOException("Outlook message has no root storage");
		}
		jiDirectory.link(entries);
		root = entries[0];

		byte[] miniFatData = header.getFirstMiniFatSector() >= 0 ? readChain(header.getFirstMiniFatSector(), -1)
				: new byte[0];
		miniFat = new jiMiniFAT(miniFatData, header.getMiniSectorShift());
	}

	/** The class id of the root storage; an Outlook note has the IPM.Note class. */
	public String getRootCLSID() {
		return root.clsid;
	}

	// ---- compound file access

	private void readFully(long position, byte[] buffer) throws IOException {
		file.seek(position);
		int total = 0;
		// read may return fewer bytes than asked, so it is repeated until the buffer is full. A
		// result of 0 or -1 counts as a short file.
		while (total < buffer.length) {
			int n = file.read(buffer, total, buffer.length - total);
			if (n <= 0) {
				throw new IOException("Unexpected end of the Outlook message file");
			}
			total += n;
		}
	}

	/** The bytes of a FAT chain, cut to size when size is not negative. */
	private byte[] readChain(int start, long size) throws IOException {
		List<Integer> chain = fat.getChain(start);
		int sectorSize = fat.getSectorSize();
		byte[] data = new byte[chain.size() * sectorSize];
		byte[] sector = new byte[sectorSize];
		for (int i = 0; i < chain.size(); i++) {
			readFully(fat.getAddress(chain.get(i)), sector);
			System.arraycopy(sector, 0, data, i * sectorSize, sectorSize);
		}
		return cut(data, size);
	}

	private static byte[] cut(byte[] data, long size) {
		// A negative size keeps the whole chain, and so does a size at or past its length. Three
		// 512 byte sectors cut to 1200 give 1200 bytes.
		if (size < 0 || size >= data.length) {
			return data;
		}
		byte[] result = new byte[(int) size];
		System.arraycopy(data, 0, result, 0, result.length);
		return result;
	}

	/** The content of a stream entry: small streams live in the root's mini stream. */
	private byte[] readStream(jiDirectory entry) throws IOException {
		// Streams under the cutoff live in the mini stream, which is the root entry's chain in the
		// regular FAT. It is read once and kept.
		if (entry.size < header.getMiniStreamCutoff()) {
			if (miniStream == null) {
				miniStream = readChain(root.startSector, root.size);
			}
			List<Integer> chain = miniFat.getChain(entry.startSector);
			int miniSize = miniFat.getSectorSize();
			byte[] data = new byte[chain.size() * miniSize];
			for (int i = 0; i < chain.size(); i++) {
				long address = miniFat.getAddress(chain.get(i));
				// Copies at most what is left of the mini stream, so a short last mini sector
				// doesn't read past it.
				int count = (int) Math.max(0, Math.min(miniSize, miniStream.length - address));
				System.arraycopy(miniStream, (int) address, data, i * miniSize, count);
			}
			return cut(data, entry.size);
		}
		return readChain(entry.startSector, entry.size);
	}

	// ---- properties

	private byte[] getBytes(jiDirectory storage, String id, String type) throws IOException {
		jiDirectory entry = storage.getChild(SUBSTG + id + type);
		// Null when the property is absent or the name belongs to a storage.
		return entry != null && entry.isStream() ? readStream(entry) : null;
	}

	/** A string property: the Unicode form, else the 8 bit form in the message's charset. */
	private String getString(jiDirectory storage, String id) throws IOException {
		byte[] data = getBytes(storage, id, TYPE_UNICODE);
		if (data != null) {
			// Unicode streams are UTF-16LE; trailing NUL characters are cut off.
			return trimNul(new String(data, StandardCharsets.UTF_16LE));
		}
		data = getBytes(storage, id, TYPE_STRING8);
		return data == null ? null : trimNul(new String(data, getCharset()));
	}

	private static String trimNul(String s) {
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == 0) {
			end--;
		}
		return s.substring(0, end);
	}

	/**
	 * The 8 byte value of a fixed-size property (its 8 byte tag and flags as in jiMsOxProps) from
	 * a storage's property stream, or null.
	 */
	private byte[] getFixedProperty(jiDirectory storage, byte[] tag, int headerSize) throws IOException {
		jiDirectory entry = storage.getChild(jiMsOxProps.PROPERTIES_DIR);
		if (entry == null) {
			return null;
		}
		byte[] data = readStream(entry);
		// Entries are 16 bytes: a 4 byte tag, 4 byte flags and an 8 byte value, and only the tag
		// is compared. With headerSize 32 the first entry is at 32 and the next at 48.
		for (int pos = headerSize; pos + 16 <= data.length; pos += 16) {
			if (data[pos] == tag[0] && data[pos + 1] == tag[1] && data[pos + 2] == tag[2] && data[pos + 3] == tag[3]) {
				byte[] value = new byte[8];
				System.arraycopy(data, pos + 8, value, 0, 8);
				return value;
			}
		}
		return null;
	}

	/** The charset of 8 bit strings, from the message's code page. */
	private Charset getCharset() {
		if (charset == null) {
			// windows-1252 stays when neither code page is found or known. The result is kept even
			// after a failure, so the lookup runs once.
			charset = Charset.forName("windows-1252");
			try {
				// The root's property stream has a 32 byte header before its entries.
				byte[] value = getFixedProperty(root, jiMsOxProps.PID_INTERNET_CODE_PAGE, 32);
				if (value == null) {
					value = getFixedProperty(root, jiMsOxProps.PID_MESSAGE_CODE_PAGE, 32);
				}
				if (value != null) {
					Charset cs = charsetForCodePage(jiCBFHeader.readInt(value, 0));
					if (cs != null) {
						charset = cs;
					}
				}
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
		}
		return charset;
	}

	private static Charset charsetForCodePage(int codePage) {
		String name;
		switch (codePage) {
		case 65001: name = "UTF-8"; break;
		case 20127: name = "US-ASCII"; break;
		case 28591: name = "ISO-8859-1"; break;
		case 932: name = "Shift_JIS"; break;
		case 936: name = "GBK"; break;
		case 949: name = "EUC-KR"; break;
		case 950: name = "Big5"; break;
		case 50220: name = "ISO-2022-JP"; break;
		case 51932: name = "EUC-JP"; break;
		case 20866: name = "KOI8-R"; break;
		default:
			// 28592 to 28599 map by their last digit: 28595 gives ISO-8859-5.
			if (codePage >= 28592 && codePage <= 28599) {
				name = "ISO-8859-" + (codePage - 28590);
			} else if (codePage >= 1250 && codePage <= 1258) {
				name = "windows-" + codePage;
			} else {
				return null;
			}
		}
		try {
			// A name the runtime lacks gives null, so the caller keeps its default.
			return Charset.forName(name);
		} catch (Exception e) {
			return null;
		}
	}

	// ---- headers

	private synchronized Map<String, String> getHeaders() {
		// Headers are parsed once; after an error the map stays as far as it got.
		if (headers == null) {
			headers = new LinkedHashMap<String, String>();
			try {
				String transport = getString(root, "007D");
				if (transport != null) {
					String name = null;
					StringBuilder value = new StringBuilder();
					for (String line : transport.split("\r?\n")) {
						// A line starting with white space continues the current header and is
						// joined to it with one space.
						if (!line.isEmpty() && Character.isWhitespace(line.charAt(0)) && name != null) {
							value.append(' ').append(line.trim());
							continue;
						}
						if (name != null) {
							// Names are kept lowercase, and a repeated header keeps its last
							// value.
							headers.put(name.toLowerCase(Locale.ENGLISH), value.toString());
						}
						int colon = line.indexOf(':');
						// A line without a colon ends the current header, and the continuation
						// lines after it are dropped.
						name = colon > 0 ? line.substring(0, colon).trim() : null;
						value.setLength(0);
						if (colon > 0) {
							value.append(line.substring(colon + 1).trim());
						}
					}
					if (name != null) {
						headers.put(name.toLowerCase(Locale.ENGLISH), value.toString());
					}
				}
				// MAPI properties only fill in what the transport headers lack.
				putIfAbsent(jiEmailConstants.SUBJECT, getString(root, "0037"));
				putIfAbsent(jiEmailConstants.FROM, getFrom());
				putIfAbsent(jiEmailConstants.TO, getString(root, "0E04"));
				putIfAbsent(jiEmailConstants.CC, getString(root, "0E03"));
				putIfAbsent(jiEmailConstants.BCC, getString(root, "0E02"));
				putIfAbsent(jiEmailConstants.DATE, getSubmitDate());
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
		}
		return headers;
	}

	private void putIfAbsent(String name, String value) {
		String key = name.toLowerCase(Locale.ENGLISH);
		// Null and empty values are not stored.
		if (value != null && !value.isEmpty() && !headers.containsKey(key)) {
			headers.put(key, value);
		}
	}

	private String getFrom() throws IOException {
		String name = getString(root, "0C1A");
		String address = getString(root, "5D01");
		if (address == null) {
			address = getString(root, "0C1F");
		}
		if (name == null) {
			return address;
		}
		// Gives "Name <address>", or just one of them when the other is missing or both are equal.
		return address == null || address.equals(name) ? name : name + " <" + address + ">";
	}

	/** The submit time (a FILETIME) in RFC 822 form. */
	private String getSubmitDate() throws IOException {
		byte[] value = getFixedProperty(root, jiMsOxProps.PID_CLIENT_SUBMIT_TIME, 32);
		if (value == null) {
			return null;
		}
		// The low word is masked so its sign bit doesn't spread into the high word.
		long filetime = (jiCBFHeader.readInt(value, 0) & 0xFFFFFFFFL) | ((long) jiCBFHeader.readInt(value, 4) << 32);
		// FILETIME counts 100 ns units since 1601. Dividing by 10000 gives milliseconds, and
		// subtracting the milliseconds from 1601 to 1970 gives Java time. 116444736000000000 gives
		// 0, "Thu, 01 Jan 1970 00:00:00 +0000".
		long millis = filetime / 10000L - 11644473600000L;
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
		return rfc822.format(new Date(millis));
	}

	@Override
	public String getHeader(String name) {
		return name == null ? null : getHeaders().get(name.toLowerCase(Locale.ENGLISH));
	}

	@Override
	public String getInternetHeader() {
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, String> entry : getHeaders().entrySet()) {
			String name = entry.getKey();
			// Only the first letter is raised: "content-type" becomes "Content-type".
			name = name.isEmpty() ? name : name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1);
			// Each line reads " = Name:  value".
			s.append(" = ").append(name).append(":  ").append(jiUtil.removeEquals(entry.getValue())).append("\n");
		}
		return s.toString();
	}

	@Override
	public void setupMailHeaders() throws Exception {
		getHeaders();
	}

	// ---- body

	@Override
	public String getFormat() {
		return format;
	}

	@Override
	public String getParentId() {
		return parentId;
	}

	@Override
	public void setCacheId(jiFilterContext parent, String parentId) {
		this.parent = parent;
		this.parentId = parentId;
	}

	@Override
	public EmailContentType getContentFormat() {
		if (contentFormat == null) {
			// With no stream, chooseBody only sets contentFormat and format.
			try {
				chooseBody(null);
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
				contentFormat = EmailContentType.PLAIN;
			}
		}
		return contentFormat;
	}

	@Override
	public String getMimeType() {
		// Both HTML kinds are reported as text/html.
		return getContentFormat() == EmailContentType.MSG_RTF ? "text/rtf"
				: getContentFormat() == EmailContentType.PLAIN ? "text/plain" : "text/html";
	}

	@Override
	public String getCharEncoding() {
		// A binary HTML stream keeps the message's charset. HTML taken from a string property is
		// re-encoded to UTF-8 in chooseBody.
		return getContentFormat() == EmailContentType.HTML && htmlIsBinary() ? getCharset().name() : "UTF-8";
	}

	private boolean htmlIsBinary() {
		return root.getChild(SUBSTG + "1013" + TYPE_BINARY) != null;
	}

	@Override
	public String getContentTransferEncoding() {
		return null;
	}

	/**
	 * Picks the body by the configured order ("rtfhtml", "html", "rtf", "plain") and, when out is
	 * given, writes it there. Returns false when the message has no body.
	 */
	private boolean chooseBody(OutputStream out) throws Exception {
		// The RTF is expanded up front because both "rtfhtml" and "rtf" use it.
		byte[] rtf = decompressRTF(getBytes(root, "1009", TYPE_BINARY));
		for (String kind : jiEmailConstants.getFormatPreference(parentId)) {
			// "rtfhtml" applies only when the RTF wraps HTML; otherwise the next kind is tried.
			if ("rtfhtml".equals(kind) && rtf != null
					&& MSGRTFConstants.getRTFType(rtf) == MSGRTFConstants.RTF_WRAPPED_HTML) {
				contentFormat = EmailContentType.MSG_RTF_HTML;
				format = "HTML";
				if (out != null) {
					OutputStream html = new jiRtfToHTMLOutputStream(parentId, out);
					html.write(rtf);
					html.close();
				}
				return true;
			}
			if ("html".equals(kind)) {
				byte[] html = getBytes(root, "1013", TYPE_BINARY);
				if (html == null) {
					String text = getString(root, "1013");
					html = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
				}
				if (html != null) {
					contentFormat = EmailContentType.HTML;
					format = "HTML";
					if (out != null) {
						out.write(html);
						out.close();
					}
					return true;
				}
			}
			if ("rtf".equals(kind) && rtf != null) {
				contentFormat = EmailContentType.MSG_RTF;
				format = "RTF";
				if (out != null) {
					out.write(rtf);
					out.close();
				}
				return true;
			}
			if ("plain".equals(kind)) {
				String text = getString(root, "1000");
				if (text != null) {
					contentFormat = EmailContentType.PLAIN;
					format = "Plain text";
					if (out != null) {
						writePlain(text, out);
					}
					return true;
				}
			}
		}
		// A message with no body becomes a plain message holding a single space.
		contentFormat = EmailContentType.PLAIN;
		format = "Plain text";
		if (out != null) {
			writePlain(" ", out);
		}
		return false;
	}

	/** Plain text escaped into a preformatted HTML page, as the EML filter writes it. */
	private void writePlain(String text, OutputStream out) throws IOException {
		jiSuspendableFilterOutputStream stream = new jiSuspendableFilterOutputStream(
				new jiHTMLPlainTextStream(out, "UTF-8", parentId));
		// Markup is written while suspended so it goes out as is; only the text between goes
		// through the plain text stream.
		stream.setSuspended(true);
		stream.write("<html><body><pre>".getBytes(StandardCharsets.US_ASCII));
		stream.setSuspended(false);
		stream.write(text.getBytes(StandardCharsets.UTF_8));
		stream.setSuspended(true);
		stream.write("</pre></body></html>".getBytes(StandardCharsets.US_ASCII));
		stream.setSuspended(false);
		stream.flush();
		stream.close();
	}

	/**
	 * Expands a compressed RTF stream: after a 16 byte header (sizes, "LZFu" or "MELA", CRC), each
	 * control byte flags eight items from its lowest bit up: a literal byte, or a 12 bit offset
	 * and 4 bit length (+2) into a 4096 byte dictionary preset with the standard RTF prefix.
	 */
	static byte[] decompressRTF(byte[] data) throws IOException {
		if (data == null || data.length < 16) {
			return null;
		}
		int compSize = jiCBFHeader.readInt(data, 0);
		int rawSize = jiCBFHeader.readInt(data, 4);
		int type = jiCBFHeader.readInt(data, 8);
		if (type == MELA) {
			// An uncompressed MELA body is copied as is, cut to rawSize and to the bytes present.
			byte[] raw = new byte[Math.max(0, Math.min(rawSize, data.length - 16))];
			System.arraycopy(data, 16, raw, 0, raw.length);
			return raw;
		}
		if (type != LZFU) {
			throw new IOException("Unknown compressed RTF type");
		}
		byte[] dict = new byte[4096];
		byte[] prefix = jiMSGConstants.RTF_COMPRESSION_BUFFER_STARTING_TEXT.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(prefix, 0, dict, 0, prefix.length);
		// Dictionary writes start right after the prefix and wrap at 4096.
		int write = prefix.length;
		// rawSize comes from the file, so the buffer's first size is bounded by the input length.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(16, Math.min(rawSize, data.length)));
		// compSize counts the bytes after its own 4 byte field, so the data ends at compSize + 4.
		int end = Math.min(data.length, compSize + 4);
		int pos = 16;
		while (pos < end) {
			int control = data[pos++] & 0xFF;
			for (int bit = 0; bit < 8 && pos < end; bit++) {
				if ((control & (1 << bit)) == 0) {
					byte b = data[pos++];
					out.write(b);
					dict[write++ & 0xFFF] = b;
				} else {
					// A reference cut off by the end returns what has been decoded so far.
					if (pos + 1 >= end) {
						return out.toByteArray();
					}
					// References are big-endian: 0x1234 gives offset 0x123 and length 4 + 2 = 6,
					// so lengths run from 2 to 17.
					int word = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
					pos += 2;
					int offset = word >> 4;
					int length = (word & 0xF) + 2;
					// A reference to the current write position marks the end of the data.
					if (offset == (write & 0xFFF)) {
						return out.toByteArray();
					}
					// Bytes are copied one at a time, so a reference that overlaps the write
					// position repeats its bytes.
					for (int i = 0; i < length; i++) {
						byte b = dict[(offset + i) & 0xFFF];
						out.write(b);
						dict[write++ & 0xFFF] = b;
					}
				}
			}
		}
		return out.toByteArray();
	}

	@Override
	public synchronized LocalDocumentSource getMessage() throws Exception {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) {
			jiLogManager.logText(parentId, "Get email message text");
		}
		// The temporary file is reused while it exists and remade if it was removed.
		if (filename == null || !jiFileUtils.exists(filename)) {
			String name = jiCacheFile.getCacheFile(parentId).getTempFilename();
			jiFile outputFile = jiFileFactory.get().createInstance(name, true, false, 64, encryptedTemp, parentId);
			outputFile.setEncryptedTempState(encryptedTemp);
			OutputStream out = new jiOutputStreamWrapper(outputFile);
			boolean written = false;
			try {
				try {
					chooseBody(out);
				} finally {
					out.close();
				}
				// filename is set only after a full write; a failed write deletes the partial
				// file.
				written = true;
			} finally {
				if (!written) {
					jiFileUtils.delete(name, parentId);
				}
			}
			filename = name;
		}
		return new FileLocalDocumentSource(filename, (String) null, true);
	}

	// ---- attachments and images

	@Override
	public void fullyInitialize(Object fullyInitLock, jiStatusListener listener) throws Exception {
		// The lock comes from the filter and is shared by all its callers. The flag is set only
		// after every step succeeds, so a failed run is retried on the next call.
		synchronized (fullyInitLock) {
			if (fullyInitialized) {
				return;
			}
			if (listener != null) {
				// Progress is reported at the start and again on the way out, even on failure.
				listener.statusChanged(new jiStatusEvent(this, jiStatusEvent.PROGRESS, "0"));
			}
			try {
				getHeaders();
				getContentFormat();
				loadAttachments();
				fullyInitialized = true;
			} finally {
				if (listener != null) {
					listener.statusChanged(new jiStatusEvent(this, jiStatusEvent.PROGRESS, "0"));
				}
			}
		}
	}

	private void loadAttachments() throws Exception {
		attachmentStorages = new ArrayList<jiDirectory>();
		for (jiDirectory child : root.getChildren()) {
			// Attachments are the root's storages named with ATTACH_PREFIX. Their order here is
			// the index that streamAttachment uses.
			if (child.isStorage() && child.name.startsWith(ATTACH_PREFIX)) {
				attachmentStorages.add(child);
			}
		}
		attachmentData = new jiAttachmentData[attachmentStorages.size()];
		String attachmentUrl = jiURLFragmentUtil.reconstructURLWithParamAtEnd(parentId,
				jiDocumentConfig.ATTACHMENT_PARAMETER_NAME.getTypedDefault(), ".");
		for (int i = 0; i < attachmentStorages.size(); i++) {
			jiDirectory storage = attachmentStorages.get(i);
			// The name is the long file name, then the short one, then the display name, then
			// "attachment" with its 1 based position.
			String name = getString(storage, "3707");
			if (name == null) {
				name = getString(storage, "3704");
			}
			String displayName = getString(storage, "3001");
			boolean embeddedMessage = storage.getChild(jiMSGConstants.OBJECT_DATA_ATTACHMENT) != null;
			if (name == null) {
				name = displayName != null ? displayName : "attachment" + (i + 1);
				if (embeddedMessage) {
					// An attached Outlook item gets jiMSGConstants.EXTENSION.
					name += "." + jiMSGConstants.EXTENSION;
				}
			}
			String ext = jiExtensionUtil.getExtension(name);
			String mimetype = getString(storage, "370E");
			// Without a stored MIME type, one is guessed from the extension.
			if (mimetype == null && ext != null) {
				mimetype = jiMimeTypes.getMimeType(ext);
			}
			String saveName = name;
			if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.MAKE_SAVE_NAME_SAFE)) {
				saveName = jiUtil.getSafeFilename(saveName, parentId);
			}
			String contentId = getString(storage, "3712");
			attachmentData[i] = new jiAttachmentData(i, contentId, attachmentUrl,
					displayName != null ? displayName : name, name, saveName, mimetype, ext, false, parentId);
			attachmentData[i].setShowExternal(true);
		}
	}

	@Override
	public jiAttachmentData[] getAttachmentData(boolean externalOnly) throws Exception {
		// Null until fullyInitialize has loaded the attachments.
		if (attachmentData == null) {
			return null;
		}
		List<jiAttachmentData> list = new ArrayList<jiAttachmentData>();
		for (int i = 0; i < attachmentData.length; i++) {
			if (!externalOnly) {
				list.add(attachmentData[i]);
			} else if (attachmentData[i].isExternal()) {
				boolean logical = jiDocumentConfig.isSet(parentId, jiDocumentConfig.ATTACHMENT_ANNOTATIONS, 1)
						|| jiDocumentConfig.isSet(parentId, jiDocumentConfig.ATTACHMENT_LOGICAL_INDEX);
				// The logical index counts only external attachments: if the first is not external
				// and the second is, the second gets 1, otherwise 2. The index is stored on the
				// shared entry.
				attachmentData[i].setExternalIndex(logical ? list.size() + 1 : i + 1);
				list.add(attachmentData[i]);
			}
		}
		return list.toArray(new jiAttachmentData[list.size()]);
	}

	@Override
	public boolean isAttachmentAvailable() {
		try {
			jiAttachmentData[] external = getAttachmentData(true);
			return external != null && external.length > 0;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			return false;
		}
	}

	/**
	 * Writes the data of a file attachment. Attached Outlook items are storages of their own and
	 * cannot be written out as files.
	 */
	@Override
	public void streamAttachment(jiAttachmentData attachmentInfo, OutputStream outputStream) throws Exception {
		if (attachmentStorages == null) {
			throw new IllegalArgumentException("Invalid request:  no attachments available");
		}
		int index = attachmentInfo.getIndex();
		// index is the position given in loadAttachments.
		if (index < 0 || index >= attachmentStorages.size()) {
			throw new IllegalArgumentException("Invalid attachmentInfo:  " + attachmentInfo);
		}
		// Attached Outlook items have no 3701 data and are refused here.
		byte[] data = getBytes(attachmentStorages.get(index), "3701", TYPE_BINARY);
		if (data == null) {
			throw new IllegalArgumentException("Attachment has no file data: " + attachmentInfo);
		}
		outputStream.write(data);
		outputStream.flush();
	}

	@Override
	public void setEmbeddedImageIdSet(Collection<String> set) {
		if (attachmentData != null) {
			for (jiAttachmentData data : attachmentData) {
				String internalId = data.getInternalId();
				// A content id matches as stored or lowercased, and the external id is checked as
				// well. set must not be null once attachments are loaded.
				boolean inline = internalId != null
						&& (set.contains(internalId) || set.contains(internalId.toLowerCase(Locale.ENGLISH)));
				data.setInline(inline || set.contains(data.getExternalId()));
			}
		}
	}

	private void checkEmailImageHandler() throws Exception {
		if (emailImageHandler == null) {
			// The handler is made on first use, with the context from setCacheId.
			emailImageHandler = new jiEmailImageHandlerImpl();
			emailImageHandler.init(this, parent, parentId);
		}
	}

	@Override
	public String getImagePath(String name) throws Exception {
		checkEmailImageHandler();
		return emailImageHandler.getImagePath(name);
	}

	@Override
	public LocalDocumentSource getImageFile(String imageName) throws IOException {
		try {
			checkEmailImageHandler();
		} catch (Exception e) {
			throw new IOException(e);
		}
		return emailImageHandler.getImageFile(imageName);
	}

	@Override
	public boolean isSaveable() {
		return true;
	}

	@Override
	public String getSaveFilename() {
		String subject = getHeader(jiEmailConstants.SUBJECT);
		if (subject == null || subject.isEmpty()) {
			// With the subject "Report" the name is "Report." plus the extension.
			subject = "no subject";
		}
		return subject + "." + jiMSGConstants.EXTENSION;
	}

	@Override
	public void close() {
		try {
			// Dropping attachmentData makes getAttachmentData return null.
			attachmentData = null;
			if (filename != null) {
				jiFileUtils.delete(filename, parentId);
				filename = null;
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}
}
