package ji.net.multipart;

/**
 * jiMimeHeaderFactory is a static factory class for creating MIME headers.
 *
 * 
 */
public class jiMimeHeaderFactory
{
	/**
	 * Adds a multipart/mixed Content-Type header to the list of content
	 * headers.
	 *
	 * @param headers MultipartHeaders
	 * @param boundary String
	 */
	public static void addMultipartHeader(MultipartHeaders headers, String boundary)
	{
		createMultipartHeader(headers, boundary, "multipart/mixed");
	}

	/**
	 * Adds a multipart/form-data Content-Type header to the list of content
	 * headers.
	 * 
	 * @param headers MultipartHeaders
	 * @param boundary String
	 */
	public static void addMultipartFormHeader(MultipartHeaders headers, String boundary)
	{
		createMultipartHeader(headers, boundary, "multipart/form-data");
	}

	/**
	 * Creates a Content-Type header of the specified type with a boundary
	 * attribute and adds it to the headers.
	 * 
	 * @param headers MultipartHeaders
	 * @param boundary String
	 * @param mpType MIME type String
	*/
	private static void createMultipartHeader(MultipartHeaders headers, String boundary, String mpType)
	{
		// This header is passed straight to addHeader, which throws IllegalArgumentException if
		// the header is not valid.
		MultipartHeader header = new jiContentHeaderImpl("Content-Type", mpType);
		header.addAttribute("boundary", boundary);
		headers.addHeader(header);
	}

	/**
	 * Adds a content header with the specified name/value pair.
	 *
	 * @param headers MultipartHeaders
	 * @param name String
	 * @param value String
	 */
	public static void addHeader(MultipartHeaders headers, String name, String value)
	{
		// This throws IllegalArgumentException if the name or value makes the header invalid. It
		// replaces any header with the same id.
		headers.addHeader(new jiContentHeaderImpl(name, value));
	}


}
