/*
 * Decodes DICOM images from a byte array or a file. Every public entry point wraps the input in a
 * little-endian DataReader, checks four marker bytes at offset 128, then scans data elements from
 * offset 132. readDataElement parses one element and records where its value lies as a packed long
 * (position and length), so values are fetched later by seeking back rather than copied during the
 * scan. grabImage collects image size, bit depth, photometric string, transfer syntax UID and the
 * pixel data offsets. It then hands one frame's bytes to a JPEG, JPEG 2000 or lossless JPEG
 * decoder, or to getUncompressed. getFrameCount uses the same scan but stops at the first pixel
 * data element and counts its offsets.
 */
package com.fenrevia.image.dicom;

import com.fenrevia.image.DataByteLittle;
import com.fenrevia.image.DataFileLittle;
import com.fenrevia.image.DataReader;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.ToolBinary;
import com.fenrevia.image.ToolGray;
import com.fenrevia.image.ToolGray16;
import com.fenrevia.image.ToolRGB;
import com.fenrevia.image.jpeg.JpegDecoder;
import com.fenrevia.image.jpeg2000.Jpeg2000Decoder;
import com.fenrevia.image.jpeglossless.JpegLosslessDecoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class to decode a DICOM image from either a File or byte array
 */
public class DicomDecoder extends JDeliImage {

    /**
     * Reader for the call in progress. Every public method replaces it, so one instance should not
     * serve two calls at once.
     */
    private DataReader reader;

    /**
     * Reads a DICOM image from a byte array
     *
     * @param buffer Byte Array
     * @return BufferedImage of the image data
     * @throws Exception
     */
    public BufferedImage read(final byte[] buffer) throws Exception {
        reader = new DataByteLittle(buffer);
        // The marker is expected after a 128-byte prefix. A mismatch in any of the four bytes
        // compared below rejects the input before any element is parsed.
        reader.moveTo(128);
        int[] m = {68, 73, 67, 77};
        for (int a = 0; a < 4; a++) {
            int c = reader.getU8();
            if (c != m[a]) {
                throw new IOException("Not a Valid DICOM file");
            }
        }
        // Frame index 0 selects the first entry of the pixel offset list.
        final BufferedImage img = grabImage(0, reader);
        reader.close();
        return img;
    }

    /**
     * Reads a DICOM image from a file
     *
     * @param file File to be read
     * @return BufferedImage of the image data
     * @throws Exception
     */
    public BufferedImage read(final File file) throws Exception {
        reader = new DataFileLittle(file);
        reader.moveTo(128);
        int[] m = {68, 73, 67, 77};
        for (int a = 0; a < 4; a++) {
            int c = reader.getU8();
            if (c != m[a]) {
                throw new IOException("Not a Valid DICOM file");
            }
        }
        final BufferedImage img = grabImage(0, reader);
        reader.close();
        return img;
    }


    /**
     * Reads a DICOM image from a file based on the frame parameter
     *
     * @param frameNumber Frame which is to be decoded
     * @param file File to be read
     * @return BufferedImage of the image data
     * @throws Exception
     */
    public BufferedImage read(final int frameNumber, final File file) throws Exception {
        // Frame numbers are 1-based here and converted to a 0-based index below. Only zero is
        // rejected up front; a number past the frame count fails later, when the offset list is
        // indexed.
        if (frameNumber == 0) {
            throw new Exception("frameNumber should start from 1");
        }
        reader = new DataFileLittle(file);
        reader.moveTo(128);
        final int[] m = {68, 73, 67, 77};
        for (int a = 0; a < 4; a++) {
            final int c = reader.getU8();
            if (c != m[a]) {
                throw new IOException("Not a Valid DICOM file");
            }
        }
        final BufferedImage img = grabImage(frameNumber -1, reader);
        reader.close();
        return img;
    }

    /**
     * Reads a DICOM image from a byte array based on the frame parameter
     *
     * @param frameNumber Frame which is to be decoded
     * @param buffer Byte Array
     * @return BufferedImage of the image data
     * @throws Exception
     */
    public BufferedImage read(final int frameNumber, final byte[] buffer) throws Exception {
        if (frameNumber == 0) {
            throw new Exception("frameNumber should start from 1");
        }
        reader = new DataByteLittle(buffer);
        reader.moveTo(128);
        final int[] m = {68, 73, 67, 77};
        for (int a = 0; a < 4; a++) {
            final int c = reader.getU8();
            if (c != m[a]) {
                throw new IOException("Not a Valid DICOM file");
            }
        }
        final BufferedImage img = grabImage(frameNumber -1, reader);
        reader.close();
        return img;
    }

    /**
     * Gets frame count from a byte array
     *
     * @param buffer Byte Array of the file
     * @return Frame Count
     * @throws IOException
     */
    public int getFrameCount(final byte[] buffer) throws IOException {
        reader = new DataByteLittle(buffer);
        reader.moveTo(128);
        final int[] m = {68, 73, 67, 77};
        for (int a = 0; a < 4; a++) {
            final int c = reader.getU8();
            if (c != m[a]) {
                throw new IOException("Not a Valid DICOM file");
            }
        }

        // A null list means no pixel data element was found, which is reported as zero frames.
        final List<Long> lst = grabPixelList(reader);
        return lst == null ? 0 : lst.size();
    }

    /**
     * Get frame count from file
     *
     * @param file File to be read
     * @return Frame count
     * @throws IOException
     */
    public int getFrameCount(final File file) throws IOException {
        reader = new DataFileLittle(file);
        reader.moveTo(128);
        final int[] m = {68, 73, 67, 77};
        for (int a = 0; a < 4; a++) {
            final int c = reader.getU8();
            if (c != m[a]) {
                throw new IOException("Not a Valid DICOM file");
            }
        }
        final List<Long> lst = grabPixelList(reader);
        reader.close();
        return lst == null ? 0 : lst.size();
    }

    private static byte[] getBytesFromOffsets(final DataReader reader, final long offset) throws IOException {
        // Unpacks the value produced by readDataElement: for example, (200L << 32) | 16 gives off
        // 200 and len 16. The sum is computed as a long so a large offset plus length cannot wrap
        // around and pass the check.
        final int off = (int) (offset >>> 32);
        final int len = (int) offset;
        if (off < 0 || len < 0 || (long) off + len > reader.getLength()) {
            throw new IOException("Data element exceeds file length");
        }
        final byte[] data = new byte[len];
        // The position is saved and restored because grabImage calls this mid-scan, and its loop
        // continues from the current position.
        final int old = reader.getPosition();
        reader.moveTo(off);
        reader.read(data);
        reader.moveTo(old);
        return data;
    }

    private static int getIntFromOffsets(final DataReader reader, final long offset) throws IOException {
        final int off = (int) (offset >>> 32);
        final int len = (int) offset;
        final int old = reader.getPosition();
        reader.moveTo(off);
        int i = 0;
        // Reads an unsigned little-endian value sized by the element length, then restores the
        // reader position. A length of 3 reads two bytes, and any other length, including 0,
        // yields 0.
        switch (len) {
            case 1:
                i = reader.getU8();
                break;
            case 2:
                i = reader.getU16();
                break;
            case 3:
                i = reader.getU16();
                break;
            case 4:
                i = reader.getU32();
                break;
        }
        reader.moveTo(old);
        return i;
    }

    private static List<Long> grabPixelList(final DataReader reader) throws IOException {
        // Skips the prefix and the four marker bytes, which callers have already checked.
        reader.moveTo(128 + 4);
        do {
            final DataElement ele = readDataElement(reader);
            switch (ele.tag) {
                case 0x7FE00010:
                    return ele.dataOffsets;
                default:
                    break;
            }
        } while (reader.getPosition() + 4 <= reader.getLength());
        return null;
    }

    private static BufferedImage grabImage(final int frame, final DataReader reader) throws Exception {
        List<Long> pixList = null;
        byte[] ts = null;
        // Defaults used when the matching elements are absent; width and height stay 0 unless
        // found.
        String photo = "MONOCHROME1";
        int height = 0, width = 0, bitAllocated = 8;

        reader.moveTo(128 + 4);
        // Unlike grabPixelList, this scan runs to the end of the input, so a later element with
        // the same tag overwrites an earlier value.
        do {
            final DataElement ele = readDataElement(reader);
            switch (ele.tag) {
                case 0x7FE00010:
                    pixList = ele.dataOffsets;
                    break;
                case 0x00280010:
                    height = getIntFromOffsets(reader, ele.dataOffsets.get(0));
                    break;
                case 0x00280004:
                    photo = new String(getBytesFromOffsets(reader, ele.dataOffsets.get(0))).trim();
                    break;
                case 0x00280100:
                    bitAllocated = getIntFromOffsets(reader, ele.dataOffsets.get(0));
                    break;
                case 0x00280011:
                    width = getIntFromOffsets(reader, ele.dataOffsets.get(0));
                    break;
                case 0x00020010:
                    ts = getBytesFromOffsets(reader, ele.dataOffsets.get(0));
                    break;
                default:
                    break;
            }
        } while (reader.getPosition() + 4 <= reader.getLength());
        if (pixList == null) {
            throw new IOException("no pixels found");
        }

        // get(frame) throws IndexOutOfBoundsException when the requested frame exceeds the number
        // of collected offsets.
        final byte[] data = getBytesFromOffsets(reader, pixList.get(frame));
        if (ts == null) {
            // Without a transfer syntax UID, the decoder is chosen from the first two bytes read
            // big-endian. Anything other than the JPEG value goes to the JPEG 2000 decoder, with
            // no uncompressed path.
            final int bt = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
            if (bt == 65496) { // if jpeg
                final JpegDecoder img = new JpegDecoder();
                return img.read(data);
            } else {
                final Jpeg2000Decoder img = new Jpeg2000Decoder();
                return img.read(data);
            }
        }
        final String transferSyntaxUID = (new String(ts)).trim();
        // Routes by the trimmed UID string. trim also strips trailing NUL bytes, because it
        // removes every character up to U+0020 from both ends.
        if (transferSyntaxUID.equals("1.2.840.10008.1.2.4.90") ||
                transferSyntaxUID.equals("1.2.840.10008.1.2.4.91") ||
                transferSyntaxUID.equals("1.2.840.10008.1.2.4.92") ||
                transferSyntaxUID.equals("1.2.840.10008.1.2.4.93")) {
            final Jpeg2000Decoder img = new Jpeg2000Decoder();
            return img.read(data);
        } else if (transferSyntaxUID.equals("1.2.840.10008.1.2.4.50") ||
                transferSyntaxUID.equals("1.2.840.10008.1.2.4.51")) {
            final JpegDecoder img = new JpegDecoder();
            return img.read(data);
        } else if (transferSyntaxUID.equals("1.2.840.10008.1.2.4.57") ||
                transferSyntaxUID.equals("1.2.840.10008.1.2.4.70")) {
            final JpegLosslessDecoder img = new JpegLosslessDecoder();
            return img.read(data);
        } else if (transferSyntaxUID.equals("1.2.840.10008.1.2")) {
            return getUncompressed(photo, height, width, bitAllocated, data);
        } else if (transferSyntaxUID.equals("1.2.840.10008.1.2.1")) {
            return getUncompressed(photo, height, width, bitAllocated, data);
        }

        // Any UID not listed above ends here.
        throw new IOException("Transfer Syntax UID : " + transferSyntaxUID + " is not supported yet");
    }
    /**
     * Two-character codes packed into an int with the first character in the high byte, matching
     * how readDataElement combines q1 and q2.
     */
    private static final int AE = 0x4145;
    private static final int AS = 0x4153;
    private static final int AT = 0x4154;
    private static final int CS = 0x4353;
    private static final int DA = 0x4441;
    private static final int DS = 0x4453;
    private static final int DT = 0x4454;
    private static final int FD = 0x4644;
    private static final int FL = 0x464C;
    private static final int IS = 0x4953;
    private static final int LO = 0x4C4F;
    private static final int LT = 0x4C54;
    private static final int OB = 0x4F42;
    private static final int OD = 0x4F44;
    private static final int OF = 0x4F46;
    private static final int OL = 0x4F4C;
    private static final int OW = 0x4F57;
    private static final int PN = 0x504E;
    private static final int QQ = 0x3F3F;
    private static final int SH = 0x5348;
    private static final int SL = 0x534C;
    private static final int SQ = 0x5351;
    private static final int SS = 0x5353;
    private static final int ST = 0x5354;
    private static final int TM = 0x544D;
    private static final int UC = 0x5543;
    private static final int UI = 0x5549;
    private static final int UL = 0x554C;
    private static final int UN = 0x554E;
    private static final int UR = 0x5552;
    private static final int US = 0x5553;
    private static final int UT = 0x5554;

    private static DataElement readDataElement(final DataReader reader) throws IOException {
        final int group = reader.getU16();
        final int element = reader.getU16();
        final int tag = (group << 16) | element;

        int q1 = reader.getU8();
        int q2 = reader.getU8();

        int len;
        int vr = (q1 << 8) | q2;

        // Codes in the first group are followed by a 16-bit length. Codes in the second group are
        // followed by two ignored bytes and a 32-bit length. Two bytes that match no code are
        // taken as the start of an implicit length.
        switch (vr) {
            case FL:
            case FD:
            case UL:
            case SL:
            case US:
            case SS:
            case AE:
            case AS:
            case CS:
            case DA:
            case DS:
            case DT:
            case IS:
            case LO:
            case PN:
            case SH:
            case TM:
            case UI:
            case LT:
            case QQ:
            case AT:
            case ST:
                len = reader.getU16();
                break;
            case OB:
            case OW:
            case OF:
            case OD:
            case OL:
            case UC:
            case UR:
            case SQ:
            case UN:
            case UT:
                reader.getU16();
                len = reader.getU32();
                break;
            default:
                // implicit VR: the two VR bytes are the low half of a 32-bit length
                vr = 0;
                final int q3 = reader.getU8();
                final int q4 = reader.getU8();
                // Example: bytes 10 00 00 00 give q1 = 0x10 and a length of 16.
                len = (q4 << 24) | (q3 << 16) | (q2 << 8) | q1;
                break;
        }
        // A length of -1 is treated as 0, which sends pixel data down the item-list path below.
        if (len == -1) {
            len = 0;
        }
        // Any other negative length cannot be a size and stops parsing.
        if (len < 0) {
            throw new IOException("Invalid data element length");
        }
        final DataElement ele = new DataElement();
        ele.tag = tag;
        ele.vl = len;
        ele.vr = vr;

        // offsets pack the data position in the high 32 bits and the length in the low 32 bits
        if (len == 0) {
            // Zero-length pixel data holds a list of items rather than one value, so its offsets
            // come from readPixelOffsets. Other empty elements record their position with length
            // 0, and nothing is skipped.
            if (tag == 0x7FE00010) {
                ele.dataOffsets = readPixelOffsets(reader);
            } else {
                ele.dataOffsets.add(((long) reader.getPosition() << 32));
            }
        } else {
            // Example: data at position 300 with length 8 packs to (300L << 32) | 8. The value is
            // then skipped so the reader lands on the next element's tag.
            final long loc = ((long) reader.getPosition() << 32) | len;
            reader.skip(len);
            ele.dataOffsets.add(loc);
        }
        return ele;
    }

    private static List<Long> readPixelOffsets(final DataReader reader) throws IOException {
        // The first item's data is skipped over and never kept as a frame.
        readDataElement(reader); //first item is skipped
        boolean eos = false;
        final List<Long> temp = new ArrayList<>();
        // Each following element adds its packed offset, so each item becomes one entry in the
        // list that callers index by frame. The loop ends only at tag 0xfffee0dd.
        while (!eos) {
            final DataElement s1 = readDataElement(reader);
            if (s1.tag == 0xfffee0dd) {
                eos = true;
            } else {
                temp.addAll(s1.dataOffsets);
            }
        }
        return temp;
    }

    private static BufferedImage getUncompressed(final String photo, final int height, final int width, final int bitAllocated, final byte[] data) {
        // Only photometric strings starting with MONO or RGB are handled; anything else returns
        // null.
        if (photo.startsWith("MONO")) {
            if (photo.equals("MONOCHROME1")) {
                // For MONOCHROME1, every byte of the caller's array is inverted in place before
                // the bit depth is checked.
                for (int a = 0; a < data.length; a++) {
                    data[a] = (byte) ~(data[a] & 0xff);
                }
            }
            // Bit depths of 8, 16 or below 8 each pick a tool. Any other depth, such as 12, falls
            // through to return null.
            if (bitAllocated == 8) {
                final ToolGray rgb = new ToolGray(width, height);
                rgb.setData(data);
                return rgb.getBufferedImage();
            } else if (bitAllocated == 16) {
                final ToolGray16 rgb = new ToolGray16(width, height);
                rgb.setData(data);
                return rgb.getBufferedImage();
            } else if (bitAllocated < 8) {
                final ToolBinary rgb = new ToolBinary(width, height, bitAllocated);
                rgb.setData(data);
                return rgb.getBufferedImage();
            }
        } else if (photo.startsWith("RGB")) {
            // RGB data ignores bitAllocated and is handed to ToolRGB as it is.
            final ToolRGB rgb = new ToolRGB(width, height);
            rgb.setData(data);
            return rgb.getBufferedImage();
        }
        return null;
    }
}
