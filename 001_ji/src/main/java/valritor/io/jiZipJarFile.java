/*
 * Wraps one jiZip archive as a JarClassloaderJarFile for jiJarBaseClassLoader. open reads the
 * archive headers and keeps the archive in memory only when allowed and the file is small enough.
 * getURL returns a jar: URL whose stream handler reads through this same jiZip, and stamps the
 * access time that the loader's releaseMemory compares against. Logging is forwarded to the owning
 * loader.
 */
package valritor.io;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import valritor.zip.jiZip;

public class jiZipJarFile implements JarClassloaderJarFile,jiZipURLStreamHandler.StreamHandleLogger 
{
	/**
	 * 4194304 bytes is 4 × 1024 × 1024; a larger file is never kept in memory, even when caching
	 * is allowed.
	 */
	private static final long MAX_FILESIZE_INMEMORY=4194304;
	private jiJarBaseClassLoader cl;
	private boolean cacheInMemoryAllowed;
	private boolean searchUncompressedEmbeddedArchives;
	
	private jiZip zip; 
	private long lastAccess;
	
	public jiZipJarFile(String stubId,boolean cacheInMemoryAllowed,jiJarBaseClassLoader cl) {
		this.cl=cl;
		this.cacheInMemoryAllowed=cacheInMemoryAllowed;
		this.searchUncompressedEmbeddedArchives=false;
		this.lastAccess=0;
		zip = new jiZip(stubId);
	}

	/**
	 * open reads this flag, so it must be set before open to take effect.
	 */
	public void setSearchUncompressedEmbeddedArchives(boolean doSearch) {
		this.searchUncompressedEmbeddedArchives=doSearch;
	}
	
	public void open(File file) throws IOException {
		boolean cacheInMem=cacheInMemoryAllowed;
		if (file.length()>MAX_FILESIZE_INMEMORY) {
			cacheInMem=false;
		}
		long started = System.currentTimeMillis();  // time the header reading

		zip.open(file.getAbsolutePath(),true,cacheInMem,searchUncompressedEmbeddedArchives,false);
		
		long took = System.currentTimeMillis() - started;
		if (isLogEx()) {
			log("Reading headers for "+file.getName()+" took "+took+" ms, cached in mem: "+cacheInMem);
		}
	}
	
	public void close(){
		zip.close();
	}

	/**
	 * The access time is updated even when the name is missing, so a search that finds nothing
	 * still keeps the archive in memory.
	 */
	public URL getURL(String name) throws IOException {
		lastAccess=System.currentTimeMillis();
		if (zip.hasEntry(name)) {
			URL jar = zip.getFile().toURI().toURL();
			return new URL(null,"jar:"+jar+"!/"+name,new jiZipURLStreamHandler(zip,this));
		}
		return null;
	}

	public long getLastAccessed() {
		return lastAccess;
	}

	public boolean isMemoryBased() {
		return zip.isMemoryBased();
	}

	public void releaseMemory() throws IOException {
		zip.releaseMemory();
	}
	
	@Override
	public String toString() {
		return zip.getFile().toString();
	}

	@Override
	public boolean isLog() {
		return cl.isLog();
	}

	@Override
	public boolean isLogEx() {
		return cl.isLogEx();
	}

	@Override
	public void log(String text) {
		cl.log(text);
		
	}
}
