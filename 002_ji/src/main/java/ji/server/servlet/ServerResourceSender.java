/*
 * Serves packaged resources to an HTTP client after checking each name against a registry of
 * permitted path prefixes and their file extensions. addPermittedResource fills the shared
 * pathsAndExtensions map, and it must be called at least once before streamFile, which otherwise
 * throws. streamFile validates the name, gets a sized stream from jiServerResources, sets content
 * type, cache and length headers, and pipes the bytes. The optional extra bytes are written after
 * the resource content.
 */
package ji.server.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.io.SizedInputStream;
import ji.io.jiIOUtil;
import ji.net.multipart.jiMimeTypes;
import ji.util.ServiceException;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

public class ServerResourceSender {
	/**
	 * Milliseconds in a day (86,400,000) times 365, used to push the Expires header one year
	 * ahead.
	 */
	private static final long ONE_YEAR_IN_MILLIS = 86400000L * 365;

	final jiServerResources resources;
	private final String parentId;
	private final long lastModified;
	private final boolean developmentMode;
	/**
	 * Stays null until the first addPermittedResource call.
	 */
	private HashMap<String, Set<String>> pathsAndExtensions; // path to extensions
	public ServerResourceSender(jiServerResources resources, String parentId, long lastModified, boolean developmentMode) {
		this.resources = resources;
		this.parentId = parentId;
		this.lastModified = lastModified;
		this.developmentMode = developmentMode;
	}

	// returns true or false indicating if it has streamed the content
	// no content is written if the resource is not found
	public boolean streamFile(HttpServletRequest request, HttpServletResponse response, String resourceName, byte[] prependBytes) throws ServiceException {
		if (pathsAndExtensions == null) {
			throw new ServiceException("Invalid use of resource sender");
		}
		if (resourceName == null) {
			return false;
		}
		try {
			validateResource(resourceName);
			// In development mode, any name containing "alert.js" gets a fixed script line
			// followed by the extra bytes, and resources is never consulted.
			if (developmentMode && resourceName.indexOf("alert.js") > -1) {
				ServletOutputStream os = response.getOutputStream();
				
				os.println("alert('hello');" + "\n");
				if (prependBytes != null) {
					os.write(prependBytes);
				}
				os.flush();
				return true;
			}
			SizedInputStream sizedInput = resources.extractResourceStream(resourceName);
			if (sizedInput == null) {
				return false;
			}
			try {
				long length = sizedInput.getLength();
				// The extra bytes are counted only when the resource length is known and positive:
				// a 1000-byte resource with 20 extra bytes gives 1020.
				if (length > 0 && prependBytes != null) {
					length += prependBytes.length;
				}
				String mimeType = jiMimeTypes.getMimeTypeFromFilename(resourceName);
				// A JavaScript type without a charset gets one appended, so a type such as
				// "text/javascript" becomes "text/javascript; charset=UTF-8".
				if (!jiUtil.isEmpty(mimeType)
					&& jiUtil.toLowerCase(mimeType).contains("javascript") && !jiUtil.toLowerCase(mimeType).contains("charset")) {
					mimeType += "; charset=UTF-8";
				}
				response.setContentType(mimeType);
				setCacheControl(request, response);
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
					jiLogManager.logText(parentId, "Sending file " + resourceName + " to client");
				}
				if (length > 0) {
					// setContentLength takes an int, so it is used only when the length fits; the
					// header below carries any long value as text.
					if (length <= Integer.MAX_VALUE) {
						response.setContentLength((int) length);
					}
					//Allow long values
					response.setHeader( "Content-Length", Long.toString( length ) );
				}
				OutputStream os = response.getOutputStream();
				long totalSize = jiIOUtil.pipe(sizedInput, os, true);
				if (prependBytes != null) {
					os.write(prependBytes);
					totalSize += prependBytes.length;
				}
				// By this point the body has been sent, so a byte count that differs from the
				// announced length is only logged; a length of -1 skips the check.
				if (totalSize != length && length != -1) {
					jiLogManager.handleException(parentId, new IOException("Incorrect content size " + totalSize + " expected " + length + " for resource " + resourceName));
				}
			} finally {
				// Closes the resource stream whether piping succeeded or threw.
				jiIOUtil.closeQuietly(sizedInput);
			}
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
				jiLogManager.logText(parentId, "Finished sending file " + resourceName + " to client");
			}
			return true;
		} catch (IOException e) {
			jiLogManager.logText(parentId, "An error occurred streaming " + resourceName + " from jiserver.jar");
			jiLogManager.handleException(parentId, e);
			return false;
		}
	}
	public void setCacheControl(HttpServletRequest request, HttpServletResponse response) {
		// Last-Modified always comes from the constructor's timestamp.
		response.setDateHeader("Last-Modified", lastModified);
		response.setHeader("Cache-Control", "public");
		if (!developmentMode) {
			response.setDateHeader("Expires", System.currentTimeMillis() + ONE_YEAR_IN_MILLIS);
		}
	}
	// validate resource name
	private void validateResource(String resource) throws ServiceException {
		boolean found = false;
		// Backslashes become forward slashes on both sides, so a prefix registered as "web\js"
		// matches "web/js/app.js".
		String normalized = jiUtil.strReplace(resource, "\\", "/");
		for (String permitted : pathsAndExtensions.keySet()) {
			if (normalized.startsWith(jiUtil.strReplace(permitted, "\\", "/"))) {
				String extension = null;
				// The extension keeps its dot: "scripts/app.js" yields ".js". At the first
				// matching prefix, a listed extension accepts the name and an unlisted one throws
				// at once, without trying other prefixes. A name with no dot matches no prefix and
				// ends in the path error.
				int index = normalized.lastIndexOf(".");
				if (index != -1) {
					extension = normalized.substring(index);
					if (pathsAndExtensions.get(permitted).contains(extension)) {
						found = true;
						break;
					} else {
						throw new ServiceException("Resource not permitted as invalid file type: " + resource);
					}
				}
			}
		}
		if (!found) {
			throw new ServiceException("Resource path not permitted: " + resource); 
		}
	}
	// add a resource path to the ones that can be streamed
	public synchronized void addPermittedResource(String path, String[] extensions) {
		// Created on first use; this method is synchronized.
		if (pathsAndExtensions == null) {
			pathsAndExtensions = new HashMap<String, Set<String>>();
		}
		// Extensions for a path already registered are merged into its set, and duplicates
		// collapse. Entries need the leading dot to match validateResource.
		Set<String> set = pathsAndExtensions.get(path);
		if (set != null) {
			for (String extension : extensions) {
				set.add(extension);
			}
		} else {
			set = new HashSet<String>();
			for (String extension : extensions) {
				set.add(extension);
			}
			pathsAndExtensions.put(path, set);
		}
	}
}
