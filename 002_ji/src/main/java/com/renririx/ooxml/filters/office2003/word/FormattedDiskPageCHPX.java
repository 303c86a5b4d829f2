/*
 * Parses one 512-byte character-property page into run boundaries and per-run property exceptions.
 * GetAllCHPXFKPs reads the bin table from the table stream and builds one page for each page
 * number listed there, reading each page from the word stream.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.VirtualStream;
import com.renririx.util.ByteUtils;

public class FormattedDiskPageCHPX extends FormattedDiskPage
{  
    
    public byte[] rgb;
    public CharacterPropertyExceptions[] grpchpx;

    public FormattedDiskPageCHPX(VirtualStream stream, int offset, byte[] buffer)
    {
        this.Type = FormattedDiskPage.FKPType.Character;
        // The caller's buffer is overwritten here. Everything this page keeps is copied into its
        // own arrays, so the next page can reuse the buffer.
        stream.Read(buffer, 0, 512, offset);
        this.crun = buffer[511];
        int runCount = this.crun & 0xFF;
        // Rejects run counts whose boundaries and offset bytes would overrun the page; for
        // example, 101 runs need 509 bytes and are accepted, while 102 runs need 514 bytes and
        // throw.
        if (4 * (runCount + 1) + runCount > 512)
        {
            throw new wordException("Cannot parse the CHPX FKP, the run count doesn't fit the page");
        }
        this.rgfc = new int[runCount + 1];
        int index = 0;
        for (int i = 0; i < this.rgfc.length; i++)
        {
            rgfc[i] = ByteUtils.ToInt32(buffer, index);
            index += 4;
        }
        this.rgb = new byte[runCount];
        this.grpchpx = new CharacterPropertyExceptions[runCount];
        int pos = ((4 * (runCount+ 1)));
        for (int i = 0; i < this.rgb.length; i++)
        {
            // Pairs the byte with a zero high byte so it reads as unsigned; for example, 0x80
            // reads as 128.
            byte[] t = new byte[] { buffer[pos], 0 };
            char wordOffset = ByteUtils.ToUInt16(t, 0);
            this.rgb[i] = buffer[pos];
            pos++;

            if (wordOffset != 0)
            {
                char fakeIndex = wordOffset;
                // The offset counts 2-byte words: an offset of 200 puts the length byte at 400 and
                // the data from 401 on, which must end within the page.
                int cb = buffer[fakeIndex * 2] & 0xFF;
                if (fakeIndex * 2 + 1 + cb > 512)
                {
                    throw new wordException("Cannot parse the CHPX, the length of the struct exceeds the page");
                }
                byte[] bb = new byte[cb];
                System.arraycopy(buffer, (fakeIndex * 2 + 1) , bb,0, bb.length);
                this.grpchpx[i] = new CharacterPropertyExceptions(bb);
            }
            else
            {
                // A zero offset means the run has no property exceptions.
                this.grpchpx[i] = new CharacterPropertyExceptions();
            }
        }

    }


    public static java.util.ArrayList GetAllCHPXFKPs(FileInformationBlock fib, VirtualStream wordStream, VirtualStream tableStream)
    {
        byte[] Buffer = new byte[512];
        java.util.ArrayList rvt = new java.util.ArrayList();
        if ((int) fib.lcbPlcfBteChpx < 0)
        {
            throw new wordException("Cannot parse the CHPX bin table, the length of the struct is invalid");
        }
        
        byte[] CHPX_FKP_PLCF = new byte[(int) fib.lcbPlcfBteChpx];
        tableStream.Read(CHPX_FKP_PLCF, 0, CHPX_FKP_PLCF.length, (int) fib.fcPlcfBteChpx);
        
        // A bin table with n entries holds n+1 file offsets followed by n page numbers, 4 bytes
        // each. This value is the byte offset of the first page number; for example, a 28-byte
        // table has 3 entries, with page numbers at 16, 20 and 24.
        int cpnCount = ( ( (int)fib.lcbPlcfBteChpx - 4 ) / 8 + 1 ) * 4 ;

        for (int i = cpnCount ; i < CHPX_FKP_PLCF.length; i += 4)
        {
            // Each page number times 512 gives the page's offset in the word stream.
            int pageOffset = ByteUtils.ToInt32(CHPX_FKP_PLCF, i) * 512;
            FormattedDiskPageCHPX page = new FormattedDiskPageCHPX(wordStream, pageOffset, Buffer);
            rvt.add(page);
        
        }

        return rvt;
    }

}
