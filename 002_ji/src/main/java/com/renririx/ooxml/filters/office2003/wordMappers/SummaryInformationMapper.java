/*
 * Reads a summary-information property stream into a DocProperties object, and copies title,
 * subject and author into both it and the rendering context's keywords.
 * readDocPropertiesFromVirtualStream walks a header and then a table of id/offset entries. For
 * each entry, readProperty jumps to the value, reads it, and seeks back so the table walk can go
 * on. readChars turns a 4-byte length into the bytes of a string value.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.wml.DocProperties;
import com.renririx.structuredstorage.reader.VirtualStream;
import com.renririx.util.ByteUtils;
import com.renririx.util.StringUtils;

public class SummaryInformationMapper
{
    /**
     * Property ids compared with the id in each table entry; readProperty acts only on the
     * codepage, creation time, title, subject and author ids, and others fall through with nothing
     * stored.
     */
    private static final int PIDSI_CODEPAGE = 0x1;
    private static final int PIDSI_TITLE = 0x2;
    private static final int PIDSI_SUBJECT = 0x3;
    private static final int PIDSI_AUTHOR = 0x4;
    private static final int PIDSI_KEYWORDS = 0x5;
    private static final int PIDSI_COMMENTS = 0x6;
    private static final int PIDSI_TEMPLATE = 0x7;
    private static final int PIDSI_LASTAUTHOR = 0x8;
    private static final int PIDSI_REVNUMBER = 0x9;
    private static final int PIDSI_APPNAME = 0x12;
    private static final int PIDSI_EDITTIME = 0xA;
    private static final int PIDSI_LASTPRINTED = 0xB;
    private static final int PIDSI_CREATE_DTM = 0xC;
    private static final int PIDSI_LASTSAVE_DTM = 0xD;
    private static final int PIDSI_PAGECOUNT = 0xE;
    private static final int PIDSI_WORDCOUNT = 0xF;
    private static final int PIDSI_CHARCOUNT = 0x10;
    private static final int PIDSI_DOC_SECURITY = 0x13;

    /**
     * Reads from the current position, which is treated as byte 0, because later offsets are
     * resolved as absolute positions offset + 52. The 48-byte header and 4-byte section offset are
     * skipped in that order before the count.
     */
    public static DocProperties readDocPropertiesFromVirtualStream(VirtualStream vs, RenderingContext rc)
    {
        DocProperties dp = new DocProperties();
        byte[] header = new byte[48];
        vs.Read(header);
        byte[] sectionOffset = new byte[4];
        vs.Read(sectionOffset);
        byte[] formatId = new byte[4];
        vs.Read(formatId);
        // These 4 bytes serve as the number of 8-byte entries; a count of 0 returns an empty
        // DocProperties.
        int formatIdint = ByteUtils.ToInt32(formatId, 0);
        // each entry holds the property id followed by its offset within the section
        for (int i = 0; i < formatIdint; i++)
        {
            byte[] propertyInfo = new byte[8];
            vs.Read(propertyInfo);
            readProperty(dp, vs, ByteUtils.ToInt32(propertyInfo, 0), ByteUtils.ToInt32(propertyInfo, 4),rc);
        }
        return dp;
    }

        /**
         * Offsets count from byte 52, so an offset of 24 is read at absolute position 76. The
         * saved position is restored at the end, so the caller's next entry read is unaffected.
         */
        private static String readProperty(DocProperties d, VirtualStream vs,int type, int offset,RenderingContext rc)
        {

            switch (type)
            {
                case PIDSI_CREATE_DTM:
                    // Saves and restores the position around this 8-byte read, so the general read
                    // below starts from the same place.
                    long createPos = vs.getposition();
                    vs.Seek(offset + 52, 0);
                    byte[] filetime = new byte[8];
                     vs.Read(filetime);
                    vs.Seek(createPos, 0);
                    break;
            }

            long offsetUpass = 0;
            int stringLen = 0;
            String strval = null;
            
            // remember the position so the property table can be read on afterwards
            offsetUpass = vs.getposition();
            vs.Seek(offset + 52, 0);
            // The first 4 bytes at the value's position are taken as the string length for the
            // cases below.
            byte[] length = new byte[4];
            vs.Read(length);
            Object cellValue = null;

            switch (type)
            {
                case PIDSI_CODEPAGE:
                    stringLen = ByteUtils.ToInt32(length, 0);
                    break;
                // A null array, from a length below 1, leaves the property and the keywords unset.
                case PIDSI_SUBJECT:
                      byte[] chars = readChars(vs, length);
                    if (chars != null)
                    {
                     d.setSubject(StringUtils.ParseString(chars));
                     rc.addKeyWord("Subject",StringUtils.ParseString(chars));
                    }
                    break;
                case PIDSI_TITLE:
                      byte[] charst = readChars(vs, length);
                    if (charst != null)
                    {
                     d.setTitle(StringUtils.ParseString(charst));
                     rc.addKeyWord("title",StringUtils.ParseString(charst));
                    }
                   
                    break;
                case PIDSI_AUTHOR:
                     byte[] chars_auther = readChars(vs, length);
                    if (chars_auther != null)
                    {
                     d.setAuthor(StringUtils.ParseString(chars_auther));
                     rc.addKeyWord("auther",StringUtils.ParseString(chars_auther));
                    }
                    break;
            }

            vs.Seek(offsetUpass, 0);

            return strval;
        
    }

    private static byte[] readChars(VirtualStream vs, byte[] length)
    {
        // Reads one byte fewer than the stored length, so a length of 6 yields 5 bytes and a
        // length of 1 yields an empty array; any length below 1 returns null without reading.
        int len = ByteUtils.ToInt32(length, 0);
        if (len < 1)
        {
            return null;
        }
        byte[] chars = new byte[len - 1];
        vs.Read(chars);
        return chars;
    }
}
