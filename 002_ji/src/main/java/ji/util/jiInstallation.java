package ji.util;

import java.awt.Component;
import java.io.File;

import ji.res.jiRepository;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

/**
 * Where installable modules and their native libraries live: below the viewer's folder in the
 * local repository, one sub-folder per library group.
 */
public final class jiInstallation
{
	/** The archive that holds the office filters. */
	public static final String OFFICE_JAR = "jalnelin.jar";

	private jiInstallation()
	{
	}

	public static String getOfficeSanJarFilename()
	{
		return OFFICE_JAR;
	}

	public static String getInstallationPath(String parentId)
	{
		return jiRepository.getRepDir(parentId);
	}

	/** The folder of a library group; the installation folder when the group is empty. */
	public static String getLibraryPath(String subDir, String parentId)
	{
		String base = getInstallationPath(parentId);
		if (subDir == null || subDir.length() == 0)
		{
			return base;
		}
		return base + File.separator + subDir;
	}

	/**
	 * Checks the native libraries of a group, optionally loading them or removing them.
	 * @param unload the libraries are being taken out of use
	 * @param delete the library files are deleted
	 * @param load the libraries are loaded into the process
	 * @return whether every library was present (and loaded, when asked)
	 */
	public static boolean allDllsOK(Component parent, String parentId, jiStatusListener listener, String subDir,
			String[] libraries, boolean unload, boolean delete, boolean load)
	{
		if (libraries == null)
		{
			// No list counts as every library being present.
			return true;
		}
		String dir = getLibraryPath(subDir, parentId);
		boolean ok = true;
		for (String lib : libraries)
		{
			// Empty entries are skipped and do not count as missing.
			if (lib == null || lib.length() == 0)
			{
				continue;
			}
			// The platform file name is tried first, then the name as given. For example, "foo"
			// becomes "foo.dll" on Windows and "libfoo.so" on Linux.
			File f = new File(dir, System.mapLibraryName(lib));
			if (!f.isFile())
			{
				f = new File(dir, lib);
			}
			if (!f.isFile())
			{
				// A missing file makes the result false and is neither loaded nor deleted.
				ok = false;
				continue;
			}
			// Unload wins: when both flags are set, nothing is loaded.
			if (load && !unload)
			{
				try
				{
					System.load(f.getAbsolutePath());
				}
				catch (UnsatisfiedLinkError | SecurityException e)
				{
					jiLogManager.logText(parentId, "Unable to load " + f + ": " + e.getMessage());
					// A load failure still lets the file be deleted below when asked.
					ok = false;
				}
			}
			if (delete)
			{
				if (!f.delete())
				{
					// A file that cannot be removed now is removed when the JVM exits.
					f.deleteOnExit();
				}
				if (listener != null)
				{
					listener.statusChanged(new jiStatusEvent(parent == null ? listener : parent, jiStatusEvent.STATUS_TEXT, f.getName()));
				}
			}
		}
		return ok;
	}
}
