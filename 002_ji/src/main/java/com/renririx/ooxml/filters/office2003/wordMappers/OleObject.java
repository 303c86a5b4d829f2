package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.PictureDescriptor;
import com.renririx.structuredstorage.reader.StructuredStorageReader;
import com.renririx.structuredstorage.reader.VirtualStream;

/**
 * An embedded OLE object of a binary document: the storage "ObjectPool/_id", whose id is the
 * picture location of the object's run, and whether its contents and presentation are there.
 */
public class OleObject
{
    public long ObjectId = -1;
    public String ObjectPath;
    public boolean HasContents;
    public boolean HasPresentation;

    public OleObject(CharacterPropertyExceptions chpx, StructuredStorageReader storage)
    {
        ObjectId = PictureDescriptor.GetFcPic(chpx);
        if (ObjectId < 0 || storage == null)
            return;
        ObjectPath = "ObjectPool/_" + ObjectId;
        VirtualStream info = storage.GetStream(ObjectPath + "/\u0003ObjInfo");
        VirtualStream pres = storage.GetStream(ObjectPath + "/\u0003PIC");
        HasPresentation = pres != null || storage.GetStream(ObjectPath + "/\u0002OlePres000") != null;
        HasContents = info != null;
    }
}
