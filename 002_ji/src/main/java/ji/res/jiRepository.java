package ji.res;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import ji.io.jiIOUtil;
import ji.util.jiUtil2;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;
import valritor.util.jiResponse;

/**
 * The local repository: a folder per viewer (or per named installation) below one root, holding
 * downloaded resources such as fonts, lists and installable modules.
 * <p>
 * The root is the system property <code>ji.repository</code>, otherwise a folder
 * <code>ji_repository</code> in the temporary folder. Resources shipped in encrypted form
 * (<code>.v1</code>) are not read: only their plain forms are.
 */
public final class jiRepository
{
    /** The file extension of the encrypted form of a resource. */
    public static final String V1_EXTENSION = "v1";
    /** The folder of a viewer's repository that holds the cached button icons. */
    public static final String BUTTONS_DIR = "buttons";

    /**
     * Keys are the context ids, with "" standing for null.
     */
    private static final Set<String> initialised = ConcurrentHashMap.newKeySet();

    private jiRepository()
    {
    }

    public static String getRepositoryRoot(String parentId)
    {
        // The parentId is not used: all viewers share one root. The property is read on every
        // call, so changing it takes effect at once.
        String root = System.getProperty("ji.repository");
        if (root == null || root.trim().length() == 0)
        {
            root = System.getProperty("java.io.tmpdir") + File.separator + "ji_repository";
        }
        return root;
    }

    /** The root folder of the repository. */
    public static String getRepDir()
    {
        return getRepositoryRoot(null);
    }

    /** The folder of the viewer or named installation; the root for null. */
    public static String getRepDir(String id)
    {
        if (id == null || id.length() == 0)
        {
            return getRepDir();
        }
        // Two ids that differ only in replaced characters share one folder.
        return getRepositoryRoot(id) + File.separator + safeName(id);
    }

    private static String safeName(String id)
    {
        StringBuilder sb = new StringBuilder(id.length());
        for (int i = 0; i < id.length(); i++)
        {
            char c = id.charAt(i);
            // Only letters, digits, '-', '_' and '.' are kept, for example "a/b c" becomes
            // "a_b_c".
            sb.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' ? c : '_');
        }
        return sb.toString();
    }

    /** Folders are named by viewer or installation only, not by code version. */
    public static boolean isVersionedRepositoryDir(String id)
    {
        return false;
    }

    public static void initRepository(String parentId)
    {
        File dir = new File(getRepDir(parentId));
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            // A failure is only logged; later writes into the folder will then fail.
            jiLogManager.logText(parentId, "Unable to create repository " + dir);
        }
        initialised.add(parentId == null ? "" : parentId);
    }

    public static void releaseResources(String parentId)
    {
        initialised.remove(parentId == null ? "" : parentId);
    }

    public static boolean isButtonIconsCached(String parentId)
    {
        return new File(getRepDir(parentId), BUTTONS_DIR).isDirectory();
    }

    /** The name of the encrypted form of a resource: its extension replaced by "v1". */
    public static String getV1Filename(String name)
    {
        int dot = name.lastIndexOf('.');
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        // A dot before the last separator is not an extension, for example "dir.x/readme" gives
        // "dir.x/readme.v1" while "fonts/list.txt" gives "fonts/list.v1".
        String base = dot > slash ? name.substring(0, dot) : name;
        return base + "." + V1_EXTENSION;
    }

    /** A path for the file in a sub-folder of the viewer's repository; the folder is created. */
    public static String getRespositorySubFilename(String name, String subDir, String parentId)
    {
        File dir = new File(getRepDir(parentId), subDir);
        if (!dir.isDirectory())
        {
            dir.mkdirs();
        }
        return new File(dir, name).getPath();
    }

    /** The path of the file in the repository (optionally in a sub-folder), or null when it is not there. */
    public static String loadDataFileFromRepository(String name, String subDir, String parentId)
    {
        if (name == null)
        {
            return null;
        }
        File dir = subDir == null ? new File(getRepDir(parentId)) : new File(getRepDir(parentId), subDir);
        File f = new File(dir, name);
        return f.isFile() ? f.getPath() : null;
    }

    /**
     * Fetches the source into the viewer's repository under the name, unless it is there already
     * and alwaysUpdate is not set.
     * @return the local path, or null when it could not be fetched
     */
    public static String downloadFileIntoRepository(URL source, String name, Component parent, String parentId,
            jiStatusListener listener, boolean alwaysUpdate)
    {
        String local = loadDataFileFromRepository(name, null, parentId);
        // An existing copy is returned without contacting the source.
        if (local != null && !alwaysUpdate)
        {
            return local;
        }
        String toPath = new File(getRepDir(parentId), name).getPath();
        try
        {
            loadDataFileWithException(2, name, source.toString(), listener, parent, parentId, toPath, null, null, alwaysUpdate);
            return toPath;
        }
        catch (IOException e)
        {
            jiLogManager.handleException(parentId, e);
            // On failure the earlier copy is returned when there is one, otherwise null.
            return local;
        }
    }

    /**
     * Copies the resource at location (a URL, or a path relative to the viewer's code base) to
     * toPath, reporting progress to the listener.
     */
    public static void loadDataFileWithException(int type, String name, String location, jiStatusListener listener,
            Component parent, String parentId, String toPath, jiResponse response, Map<String, String> requestProperties,
            boolean forceDownload) throws IOException
    {
        File target = new File(toPath);
        // An existing file is kept unless the download is forced.
        if (target.isFile() && !forceDownload)
        {
            return;
        }
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException("Unable to create " + dir);
        }
        URL url = toURL(location, parentId);
        URLConnection conn = url.openConnection();
        if (requestProperties != null)
        {
            for (Map.Entry<String, String> e : requestProperties.entrySet())
            {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        if (listener != null)
        {
            listener.statusChanged(new jiStatusEvent(parent == null ? listener : parent, jiStatusEvent.STATUS_TEXT, name));
        }
        // The data is written to a ".part" file and renamed only when complete, so a failed
        // transfer leaves the target unchanged.
        File part = new File(toPath + ".part");
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part))
        {
            jiIOUtil.pipe(in, out);
        }
        if (response != null)
        {
            // URLConnection reports 0 when the modification time is unknown.
            response.lastConnectionModDate = conn.getLastModified();
        }
        // The old file is deleted first because renameTo may fail onto an existing file. Between
        // the delete and the rename, no target exists.
        if (target.exists() && !target.delete())
        {
            part.delete();
            throw new IOException("Unable to replace " + target);
        }
        if (!part.renameTo(target))
        {
            part.delete();
            throw new IOException("Unable to write " + target);
        }
        if (listener != null)
        {
            listener.statusChanged(new jiStatusEvent(parent == null ? listener : parent, jiStatusEvent.PROGRESS, "100"));
        }
    }

    private static URL toURL(String location, String parentId) throws IOException
    {
        // A scheme needs at least two characters before the colon, so a Windows drive path such as
        // "C:\x" (colon at index 1) is treated as a file.
        if (location.indexOf(':') > 1)
        {
            return new URL(location);
        }
        File f = new File(location);
        if (f.isAbsolute() || f.exists())
        {
            return f.toURI().toURL();
        }
        URL base = jiUtil2.getCodeBase(parentId);
        if (base == null)
        {
            throw new IOException("No code base to resolve " + location);
        }
        // A relative location that is not an existing file is resolved against the viewer's code
        // base.
        return new URL(base, location);
    }

    /** Reads the first of the places that holds the name: the folder, the repository, the class path. */
    private static byte[] read(String name, String dir, String parentId, jiResponse response)
    {
        if (name == null)
        {
            return null;
        }
        try
        {
            // A relative name in the last candidate is resolved against the process's working
            // folder.
            File[] candidates = {
                dir == null ? null : new File(dir, name),
                new File(getRepDir(parentId), name),
                new File(name) };
            for (File f : candidates)
            {
                if (f != null && f.isFile())
                {
                    try (InputStream in = new FileInputStream(f))
                    {
                        return readAll(in);
                    }
                }
            }
            // Backslashes are turned into slashes for the class path. A name without a slash is
            // then also tried relative to this class's package.
            InputStream in = jiRepository.class.getResourceAsStream("/" + name.replace('\\', '/'));
            if (in == null && name.indexOf('/') < 0)
            {
                in = jiRepository.class.getResourceAsStream(name);
            }
            if (in != null)
            {
                try
                {
                    return readAll(in);
                }
                finally
                {
                    jiIOUtil.closeQuietly(in);
                }
            }
        }
        catch (IOException e)
        {
            jiLogManager.handleException(parentId, e);
        }
        if (response != null)
        {
            // This is set only when the resource was not found or could not be read.
            response.strDataError = name;
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        jiIOUtil.pipe(in, out);
        return out.toByteArray();
    }

    /**
     * A resource for the viewer; the encrypted form named by the second name is not read.
     */
    public static byte[] loadDataFile(int type, Component parent, String name, String encryptedName,
            jiStatusListener listener, String dir, String parentId, jiResponse response)
    {
        byte[] data = read(name, dir, parentId, response);
        if (data == null && response != null && encryptedName != null)
        {
            // This records whether only the encrypted form exists; a null response keeps that
            // second read from overwriting strDataError.
            response.dataFileCrypted = read(encryptedName, dir, parentId, null) != null;
        }
        return data;
    }

    /** A resource from the folder or the repository. */
    public static byte[] loadDataFile(int type, String name, String dir, int repositoryType, Component parent,
            jiStatusListener listener, String parentId, jiResponse response, boolean quiet)
    {
        byte[] data = read(name, dir, parentId, response);
        if (data == null && !quiet)
        {
            jiLogManager.logText(parentId, "Resource not found: " + name);
        }
        return data;
    }

    /** A shared resource (no viewer) from the folder; the encrypted form is not read. */
    public static byte[] loadDataFile(int type, String name, String encryptedName, Component parent,
            jiStatusListener listener, String dir, boolean quiet, jiResponse response, boolean cache)
    {
        byte[] data = read(name, dir, null, response);
        if (data == null && !quiet)
        {
            jiLogManager.logText(null, "Resource not found: " + name);
        }
        return data;
    }

    /** An image resource; the encrypted form is not read. */
    public static Image loadImageResource(int type, Component parent, String name, String encryptedName,
            ImageObserver observer, String parentId)
    {
        byte[] data = read(name, null, parentId, null);
        if (data == null)
        {
            return null;
        }
        try
        {
            // ImageIO.read returns null when no reader understands the data.
            return ImageIO.read(new java.io.ByteArrayInputStream(data));
        }
        catch (IOException e)
        {
            jiLogManager.handleException(parentId, e);
            return null;
        }
    }
}
