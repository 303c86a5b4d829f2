package pdf.splitter;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pdf.cos.COSArray;
import pdf.cos.COSBase;
import pdf.cos.COSDictionary;
import pdf.cos.COSName;
import pdf.cos.COSNull;
import pdf.cos.COSObject;
import pdf.exceptions.COSVisitorException;
import pdf.persistence.util.COSObjectKey;
import pdf.writer.COSWriter;

/**
 * COSWriter for a page split out of a larger document. Every VirtualCOSObject is written as a
 * plain indirect object, under its original object number when that number is reserved, so the
 * written page is a complete PDF. Resources that pages share are also stored, as the bytes of
 * their indirect object, through a ResourceWriter under their resource key, once for all pages.
 */
public class COSWriterPartial extends COSWriter
{
    /**
     * The same stream is handed to COSWriter, so the capture sees every byte the writer emits.
     */
    private final CaptureOutputStream capture;
    private final boolean preProcess;
    private final boolean onlySplitWhenNeeded;
    private final ResourceWriter resourceWriter;
    /**
     * Keys whose object numbers the written page keeps.
     */
    private final Set<COSObjectKey> reservedKeys = new HashSet<COSObjectKey>();
    /**
     * Objects that virtual objects stand in for, to the virtual object.
     */
    private final Map<COSBase, VirtualCOSObject> virtualTargets = new IdentityHashMap<COSBase, VirtualCOSObject>();

    /**
     * @param output where the page PDF goes.
     * @param preProcess store every resource through the resource writer, not only shared ones.
     * @param onlySplitWhenNeeded the use counts of the virtual objects cover the whole document;
     *            when false they cover this page only and every resource counts as shared.
     * @param resourceWriter store of the shared resources; null to store none.
     */
    public COSWriterPartial(OutputStream output, boolean preProcess, boolean onlySplitWhenNeeded, ResourceWriter resourceWriter)
    {
        // The capture wraps the output before COSWriter gets it; only then can doWriteObject copy
        // exactly the bytes of one object.
        this(new CaptureOutputStream(output), preProcess, onlySplitWhenNeeded, resourceWriter);
    }

    private COSWriterPartial(CaptureOutputStream output, boolean preProcess, boolean onlySplitWhenNeeded, ResourceWriter resourceWriter)
    {
        super(output);
        this.capture = output;
        this.preProcess = preProcess;
        this.onlySplitWhenNeeded = onlySplitWhenNeeded;
        this.resourceWriter = resourceWriter;
    }

    /**
     * Reserves the object numbers of the virtual objects: they keep their numbers and new objects
     * are numbered above them. Call before writing.
     *
     * @param keys the keys (COSObjectKey) of the virtual objects.
     */
    public void setReservedKeys(Collection<COSObjectKey> keys)
    {
        if (keys == null)
        {
            return;
        }
        // Starts from the current number, so reserving never lowers it: with number 10 and keys 3
        // and 25, it becomes 25 and new objects get numbers above 25.
        long max = getNumber();
        for (COSObjectKey key : keys)
        {
            if (key != null)
            {
                reservedKeys.add(key);
                max = Math.max(max, key.getNumber());
            }
        }
        setNumber(max);
    }

    @Override
    public Object visitFromDictionary(COSDictionary obj) throws COSVisitorException
    {
        // A dictionary without virtual values is written as it is. Otherwise a resolved copy is
        // written and the original is left unchanged.
        if (!containsVirtual(obj.getValues()))
        {
            return super.visitFromDictionary(obj);
        }
        COSDictionary resolved = new COSDictionary();
        for (COSName key : obj.keySet())
        {
            COSBase value = obj.getItem(key);
            // Null values are left out of the copy.
            if (value != null)
            {
                resolved.setItem(key, resolve(value));
            }
        }
        return super.visitFromDictionary(resolved);
    }

    @Override
    public Object visitFromArray(COSArray obj) throws COSVisitorException
    {
        if (!containsVirtual(obj))
        {
            return super.visitFromArray(obj);
        }
        COSArray resolved = new COSArray();
        for (int i = 0; i < obj.size(); i++)
        {
            COSBase value = obj.get(i);
            // A null entry becomes COSNull.NULL, so later entries keep their positions.
            resolved.add(value == null ? COSNull.NULL : resolve(value));
        }
        return super.visitFromArray(resolved);
    }

    /**
     * Writes the object; when it is a resource to store apart, its bytes are also handed to the
     * resource writer.
     */
    @Override
    public void doWriteObject(COSBase obj) throws COSVisitorException
    {
        VirtualCOSObject virtual = virtualTargets.get(obj);
        // Objects that no virtual object stands for, or that are not stored apart, are only
        // written into the page.
        if (virtual == null || !isStoredApart(virtual))
        {
            super.doWriteObject(obj);
            return;
        }
        String key = virtual.getResourceKey();
        boolean store;
        try
        {
            // Asked for each key. When it answers false, the bytes are not stored again and the
            // object is written only into the page.
            store = resourceWriter.pageResourceNeedsWriting(key);
        }
        catch (IOException e)
        {
            throw new COSVisitorException(e);
        }
        if (!store)
        {
            super.doWriteObject(obj);
            return;
        }
        // Copying covers this one object only. The finally stops it even when the write fails, so
        // later objects are not copied by mistake.
        capture.start();
        byte[] data;
        try
        {
            super.doWriteObject(obj);
        }
        finally
        {
            data = capture.stop();
        }
        try
        {
            OutputStream out = resourceWriter.getPageResourceOutputStream(key);
            // A null stream stores nothing; the object is already in the page either way.
            if (out != null)
            {
                try
                {
                    out.write(data);
                }
                finally
                {
                    // Closed even when the write fails.
                    out.close();
                }
            }
        }
        catch (IOException e)
        {
            throw new COSVisitorException(e);
        }
    }

    private boolean isStoredApart(VirtualCOSObject virtual)
    {
        // Example: with preProcess false and onlySplitWhenNeeded true, an object used once stays
        // only in the page; one used twice is also stored apart.
        return resourceWriter != null && (preProcess || !onlySplitWhenNeeded || virtual.getUseCount() > 1);
    }

    private static boolean containsVirtual(Iterable<COSBase> values)
    {
        // Stops at the first virtual value.
        for (Iterator<COSBase> it = values.iterator(); it.hasNext();)
        {
            if (it.next() instanceof VirtualCOSObject)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces a virtual object by what it stands in for, and numbers that as reserved.
     */
    private COSBase resolve(COSBase value)
    {
        if (!(value instanceof VirtualCOSObject))
        {
            return value;
        }
        VirtualCOSObject virtual = (VirtualCOSObject)value;
        COSBase target = virtual.getObject();
        // A chain of virtual objects is followed to its end; the last one's key and resource key
        // are the ones used.
        while (target instanceof VirtualCOSObject)
        {
            virtual = (VirtualCOSObject)target;
            target = virtual.getObject();
        }
        if (target == null)
        {
            // A virtual object with no target is written as null.
            return COSNull.NULL;
        }
        // Both the COSObject and its content are registered, since the writer may reach either of
        // them.
        COSBase actual = target instanceof COSObject ? ((COSObject)target).getObject() : target;
        // The first virtual object that reaches a target decides its key; later ones do not change
        // it.
        if (!virtualTargets.containsKey(target))
        {
            virtualTargets.put(target, virtual);
            if (actual != null && actual != target)
            {
                virtualTargets.put(actual, virtual);
            }
            COSObjectKey key = new COSObjectKey(virtual.getObjectNumber().longValue(), virtual.getGenerationNumber().longValue());
            Map<COSBase, COSObjectKey> keys = getObjectKeys();
            // The reserved number is used only when it is above 0, is reserved, and neither form
            // of the object has a number yet; otherwise COSWriter numbers it as usual.
            if (key.getNumber() > 0 && reservedKeys.contains(key) && !keys.containsKey(target)
                    && (actual == null || !keys.containsKey(actual)))
            {
                keys.put(target, key);
                if (actual != null)
                {
                    keys.put(actual, key);
                }
            }
        }
        return target;
    }

    /**
     * Passes everything on and, while capturing, keeps a copy of it.
     */
    private static final class CaptureOutputStream extends FilterOutputStream
    {
        private ByteArrayOutputStream copy;

        CaptureOutputStream(OutputStream out)
        {
            super(out);
        }

        void start()
        {
            copy = new ByteArrayOutputStream();
        }

        byte[] stop()
        {
            byte[] data = copy == null ? new byte[0] : copy.toByteArray();
            copy = null;
            return data;
        }

        @Override
        public void write(int b) throws IOException
        {
            out.write(b);
            if (copy != null)
            {
                copy.write(b);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            out.write(b, off, len);
            if (copy != null)
            {
                copy.write(b, off, len);
            }
        }
    }
}
