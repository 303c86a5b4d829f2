/*
 * Extracts entries of a zip file into temporary files of the cache named by pkgName, either only
 * the first file entry or all of them, and returns the first temporary name. Each extracted entry
 * is recorded in unzippedFiles as its trimmed, lowercased entry name, the separator "<:>" and the
 * temporary name. getUnzippedFileList hands this array out until the next call replaces it.
 */
package ji.zip;

import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiOutputStreamWrapper;
import ji.util.jiUtil;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;
import valritor.util.jiExtensionUtil;
import valritor.zip.jiZip;
import valritor.zip.jiZipRandomAccess;

public class jiZipList
{
	/**
	 * The array is sized to the full header count, so the slots of skipped directory or
	 * empty-named entries, and of entries after an early return, stay null.
	 */
	String[] unzippedFiles=null;


	public final String getFirstFromZip(String fname			, String pkgName		,
										 boolean extractAll		, String keyPrefix		,
										 boolean unique 		, boolean ignoreError	)
	{
		String zipName;
		String firstFileName=null;
		boolean isBlockTrace = jiLogManager.blockTrace;
		jiZip.jiRandomAccessFileImpl zip = null;

		try
		{
			jiLogManager.blockTrace = true;

			zipName = fname;
			jiZip.jiFileHeader	fh[] = null;


			jiZip zipFile;

			int i;
			String filename, shortFileName, extra;
			boolean found=false;

			fh = jiZip.getZipFileList(zipName);
			if(fh == null)
				return null;

			// The finally block closes this handle on every exit, including the return after the
			// first entry when extractAll is false.
			zip = new jiZip.jiRandomAccessFileImpl(zipName, "r");
			zipFile = new jiZip(pkgName);

			i=0;
			filename = null;

			unzippedFiles = new String[fh.length];

			while(!found && i<fh.length)
			{
				shortFileName = fh[i].filename;

				if(jiUtil.isEmpty(shortFileName))
				{
					i++;
					continue;
				}

				shortFileName = jiUtil.strTrim(shortFileName.toLowerCase());

				// Directory entries are skipped
				if(shortFileName.endsWith("\\") || shortFileName.endsWith("/"))
				{
					i++;
					continue;
				}

				jiCacheFile cacheFile = jiCacheFile.getCacheFile(pkgName);
				extra=null;
				if(unique)
				{
					// The key is computed from keyPrefix, a slash and the lowercased entry name,
					// for example "pkg/docs/a.txt" for prefix "pkg" and entry "Docs/A.txt".
					long key = jiUtil.getKeyOnString(keyPrefix + "/" + shortFileName);
					filename = cacheFile.getTempFilename(jiCacheFile.getTmpExtension(),false,key,extra);
				}
				else
				{
					// Give the temporary file the extension of the zip entry
					String tempName = cacheFile.getTempFilename();
					// Swaps the temporary name's extension text for the entry's extension, which
					// is taken from the original-case entry name rather than the lowercased one.
					filename = jiUtil.strReplace(tempName,
												 jiExtensionUtil.getExtension(tempName),
												 jiExtensionUtil.getExtension(fh[i].filename));
				}

				if(firstFileName == null)
					firstFileName = filename;
					

				jiFile tWrap = jiFileFactory.get().createInstance(filename,
														true, false,
														0, false,
														pkgName);
				jiOutputStreamWrapper wrapperOut = new jiOutputStreamWrapper(tWrap);
				
				zipFile.getFileFromZipWithHeader((jiZipRandomAccess)(Object)zip,fh[i],wrapperOut);
				wrapperOut.close();
				wrapperOut=null;
				tWrap.close();
				tWrap = null;

				unzippedFiles[i] = shortFileName + "<:>" + filename;
				
				if(!extractAll)
					return firstFileName;

				i++;
			}

		}catch(Exception e)
			{
				// Errors are printed and null is returned; names already put in unzippedFiles stay there.
				e.printStackTrace();
				// On any failure the result is null, even if some files were already extracted.
				firstFileName = null;
			}
			finally
			{
				jiLogManager.blockTrace = isBlockTrace;
				if(zip != null)
				{
					try { zip.close(); } catch(Exception ce) { ce.printStackTrace(); }
				}
			}

		return firstFileName;
	}


	public final String[] getUnzippedFileList()
		{
			return unzippedFiles;
		}

}
