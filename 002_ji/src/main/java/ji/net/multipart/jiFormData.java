package ji.net.multipart;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ji.util.jiLabelledData;
import ji.util.jiLabelledDataMap;
import ji.util.jiListMap;
import ji.util.jiParameterMap;

/**
 * jiFormData is a wrapper around the simplistic form data multipart structure.
 *
 */
public class jiFormData
{
	private Multipart	multipart;
	private jiListMap	parameters;


	/**
	 * Constructor for jiFormData.
	 *
	 * @param content List
	 */
	public jiFormData(List content)
	{
		multipart = null;
		init(content);
	}

	/**
	 * jiFormData can be constructed with a multipart container.
	 *
	 * @param mpContainer Multipart A container with its content parsed.
	 */
	public jiFormData(Multipart mpContainer)
	{
		multipart = null;
		// A container that is null or is not a multipart form leaves multipart null, and init is
		// not run, so parameters stays null. Every lookup then fails.
		if(null != mpContainer && mpContainer.isMultipartForm())
		{
			multipart = mpContainer;
			init(null);
		}
	}

	/**
	 * Retrieves the value of the specified parameter.
	 *
	 * @param param String
	 * @return String Returns null if the parameter was not found.
	 * @throws IOException
	 */
	public String getParameterValue(String param) throws IOException
	{
		String[] values = getParameterValues(param);
		// The first value is returned in part order. An empty array is treated like null.
		return null == values || 0 == values.length ? null : values[0];
	}

	/**
	 * Returns the values of this parameter given the appropriate parameter
	 * name.
	 *
	 * @param param String
	 * @return String[]
	 * @throws IOException
	 */
	public String[] getParameterValues(String param) throws IOException
	{
		ArrayList<String> values = new ArrayList<String>();


		// If getValues returns null for an unknown name, the iterator call fails.
		List mpContainers = parameters.getValues(param);

		Iterator iter = mpContainers.iterator();
		while(iter.hasNext())
		{
			Multipart mpContainer = (Multipart)iter.next();

			if(null != mpContainer && mpContainer.isFormData())
			{
				// A nested multipart holds one value per child part. Only its text children count.
				if(!mpContainer.isMultipart())
				{
					values.add(decode(mpContainer.getContentAsString()));
				}
				else
				{
					// Each value is enclosed in its own container.
					List children = mpContainer.getParts();
					for(int x=0, sz=children.size();x<sz;x++)
					{
						Multipart containerChild = (Multipart)children.get(x);

						if(containerChild.isText())
							values.add(decode(containerChild.getContentAsString()));
					}
				}
			}
		}

		// The values are decoded, so both the %-escapes and the &#...; references are resolved.
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Returns the file associated with the specified parameter name. The
	 * jiMultipart container is returned.  Null is returned if no file is
	 * found for the parameter.
	 *
	 * @param param String
	 * @return Multipart
	 * @throws IOException
	 */
	public Multipart getFileContent(String param) throws IOException
	{
		Multipart mpContainer = null;
		Multipart[] files = getFileContents(param);

		if(null != files && 0 != files.length)
			mpContainer = files[0];

		return mpContainer;
	}

	/**
	 * Returns the text contents of the specified parameter name as the
	 * multipart containers that are not attachments.  This function is
	 * intended to return a simple text field from a form, not a textarea.
	 * The latter is often associated with a body element and may therefore
	 * have a content disposition of attachment.
	 *
	 * @param paramName String
	 * @return Multipart[]
	 * @throws IOException
	 */
	public Multipart[] getTextContent(String paramName) throws IOException
	{
		ArrayList<Multipart> files = new ArrayList<Multipart>();
		// An unknown name gives an empty array.
		List mpContainers = parameters.getValues(paramName);
		Iterator iter = mpContainers.iterator();
		while(iter.hasNext())
		{
			Multipart mpContainer = (Multipart)iter.next();
			if(null != mpContainer && !mpContainer.isAttachment())
				files.add(mpContainer);
		}

		return files.toArray(new Multipart[files.size()]);
	}

	/**
	 * Returns all files associated with the specified parameter name.  Each
	 * file is returned as its own multipart content container.
	 *
	 * @param param String
	 * @return Multipart[]
	 * @throws IOException
	*/
	public Multipart[] getFileContents(String param) throws IOException
	{
		ArrayList<Multipart> files = new ArrayList<Multipart>();
		List mpContainers = parameters.getValues(param);
		Iterator iter = mpContainers.iterator();
		while(iter.hasNext())
		{
			Multipart mpContainer = (Multipart)iter.next();

			if(null != mpContainer)
			{
				if(mpContainer.isMultipart())
				{
					// Each file is enclosed in its own container.
					List children = mpContainer.getParts();
					for(int x=0, sz=children.size();x<sz;x++)
					{
						Multipart containerChild = (Multipart)children.get(x);

						// Only parts with a filename attribute in Content-Disposition are treated
						// as files. Plain fields are left out.
						if(containerChild.isAttributePresent("Content-Disposition", "filename"))
							files.add(containerChild);
					}
				}
				else
				{
					if(mpContainer.isAttributePresent("Content-Disposition", "filename"))
						files.add(mpContainer);
				}
			}
		}

		return files.toArray(new Multipart[files.size()]);
	}

	/**
	 * Retrieves the parameters map.  Multiple values for a single parameter are
	 * stored as lists.
	 *
	 * @return jiListMap
	 */
	public jiListMap getParameters()
	{
		return parameters;
	}

	/**
	 * Returns all associated text parameters as <code>jiLabelledData</code>
	 * objects.
	 *
	 * @return The data as <code>jiLabelledDataMap</code> object.
	 * @throws IOException
	 */
	public jiLabelledDataMap getLabelledData() throws IOException
	{
		jiLabelledDataMap data = new jiLabelledDataMap();

		MultipartHeaders headers = null;
		String key = null;
		String contentAsString = null;
		String transactionId = null;
		int transactionCode = -1;
		int transactionCodeVal = -1;
		String label = null;

		jiMultipart formField = null;
		MultipartHeader header = null;

		Iterator keys = parameters.keySet().iterator();
		while(keys.hasNext())
		{
			key = (String)keys.next();
			// This cast assumes get returns a single jiMultipart per key, not a list.
			formField = (jiMultipart)parameters.get(key);
			contentAsString = formField.getContentAsString();
			headers = formField.getHeaders();

			header = headers.getHeader("X-Trans-Key");
			transactionId = null == header ? null : header.getValue();

			header = headers.getHeader("X-Trans-Code");
			// A missing or non-numeric code becomes -1.
			transactionCode = null == header ? -1 : getInt(header.getValue(), -1);

			header = headers.getHeader("X-Data-Label");
			label = null == header ? null : header.getValue();

			header = headers.getHeader("X-Trans-Code-Val");
			transactionCodeVal = null == header ? -1 : getInt(header.getValue(), -1);

			data.put(key, new jiLabelledData(key, contentAsString, transactionCodeVal, transactionCode, transactionId, label));
		}

		return data;
	}

	private int getInt(String s, int dflt)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch(NumberFormatException nfe)
		{
			return dflt;
		}
	}

	/**
	 * Get the parameters and values as String objects.  Multiple values for a
	 * single parameter are stored as arrays.
	 *
	 * @return jiParameterMap
	 * @throws IOException
	 */
	public jiParameterMap getStringParameters() throws IOException
	{
		// Table of String params
		jiParameterMap params = new jiParameterMap();

		Iterator iter = parameters.keySet().iterator();
		while(iter.hasNext())
		{
			String paramName = (String)iter.next();
			params.put(paramName, getParameterValues(paramName));
		}

		return params;
	}

	/**
	 * Closes the multipart container wrapped by this form handler.
	 */
	public void close()
	{
		if(null != multipart)
			multipart.close();
	}

	/**
	 * Initializes the parameters map from the supplied list of Multipart
	 * container objects.
	 *
	 * @param formContents List
	 */
	private void init(List formContents)
	{
		parameters = new jiListMap();

		if(null == formContents && null != multipart)
			formContents = multipart.getParts();

		if(null != formContents)
		{
			int sz = formContents.size();
			Multipart mpForm = null;
			String name = null;
			for(int i=0;i<sz;i++)
			{
				mpForm = (Multipart) formContents.get(i);

				if(mpForm.isFormData())
				{
					// Parts with the same name go under one key, in the order the parts appear.
					name = mpForm.getHeaderAttribute("Content-Disposition", "name");

					parameters.put(name, mpForm);
				}
			}
		}
	}

	/**
	 * URL-decodes the specified string and replaces numeric character
	 * references with real characters.
	 *
	 * @param input String
	 * @return String
	*/
	private String decode(String input)
	{
		StringBuffer decoded = new StringBuffer();

		try
		{
			// On the unlikely UnsupportedEncodingException the input is left undecoded. A
			// malformed % sequence also leaves the input undecoded.
			input = URLDecoder.decode(input, "UTF-8");
		}
		catch(UnsupportedEncodingException uee)
		{
			uee.printStackTrace();
		}
		catch(IllegalArgumentException iae)
		{
			// Keep the input as it is
		}

		char[] inputIndices = input.toCharArray();

		int idx = 0;
		int startIdx = 0;
		int endIdx = -1;
		int escIdx = 0;		// Numeric escape start
		int entityLen = 0;	// Length of entity reference
		int radix = 10;		// Numeric base value for conversion

		while(idx < inputIndices.length)
		{
			radix = 10;
			if(inputIndices[idx] == '&')
			{
				startIdx = idx;
				// This scans to the next ';'. If none is found, endIdx equals the array length.
				for(endIdx = idx+1;endIdx < inputIndices.length;endIdx++)
					if(inputIndices[endIdx] == ';')
						break;

				if(startIdx < inputIndices.length && endIdx < inputIndices.length)
				{
					if(startIdx+1 < endIdx)
					{
						// This skips the '&' and '#'. For a named reference such as "&amp;",
						// parsing fails and the text is kept.
						escIdx = startIdx+2;
						// Escape character (if present)
						if(inputIndices[startIdx+1] == '#')
						{
							if(escIdx < endIdx)
							{
								if(inputIndices[escIdx] == 'x')
								{
									// Radix has to be 16
									escIdx++;
									radix = 16;
								}
							}
						}
						// For "&#x41;", escIdx points past the 'x', entityLen is 2, and 0x41 is
						// parsed in base 16.
						entityLen = endIdx - escIdx;

						if(entityLen > 0)
						{
							try
							{
								decoded.append((char)Integer.parseInt(new String(inputIndices, escIdx, entityLen), radix));
							}
							catch(NumberFormatException nfe)
							{
								// Keep the unparsed reference text
								decoded.append(inputIndices, startIdx, endIdx-startIdx);
							}
						}
						else
							// Keep the unparsed reference text
							decoded.append(inputIndices, startIdx, endIdx-startIdx);

						idx = endIdx + 1;
					}
					else
					{
						// Empty reference ("&;")
						decoded.append(inputIndices, startIdx, endIdx-startIdx);
						idx = endIdx + 1;
					}
				}
				else
				{
					// With no ';', the rest of the input from '&' is copied and the loop ends.
					decoded.append(inputIndices, idx, endIdx-idx);
					idx = endIdx + 1;
				}
			}
			else
				// Normal char
				decoded.append(inputIndices[idx++]);
		}

		return decoded.toString();
	}

}
