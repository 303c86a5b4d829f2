// Stand-in for the outside image library's (JDeli) JPEG 2000 decoder: hands on to the JJ2000
// decoder (served relocated as drasarel.*), for JP2 files and raw codestreams.
package com.fenrevia.image.jpeg2000;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.ImageIcon;

import com.fenrevia.image.JDeliImage;

import drasarel.colorspace.ColorSpace;
import drasarel.j2k.codestream.HeaderInfo;
import drasarel.j2k.codestream.reader.BitstreamReaderAgent;
import drasarel.j2k.codestream.reader.HeaderDecoder;
import drasarel.j2k.decoder.Decoder;
import drasarel.j2k.decoder.DecoderSpecs;
import drasarel.j2k.entropy.decoder.EntropyDecoder;
import drasarel.j2k.fileformat.reader.FileFormatReader;
import drasarel.j2k.image.BlkImgDataSrc;
import drasarel.j2k.image.ImgDataConverter;
import drasarel.j2k.image.invcomptransf.InvCompTransf;
import drasarel.j2k.io.BEBufferedRandomAccessFile;
import drasarel.j2k.quantization.dequantizer.Dequantizer;
import drasarel.j2k.roi.ROIDeScaler;
import drasarel.j2k.util.ParameterList;
import drasarel.j2k.wavelet.synthesis.InverseWT;
import jj2000.disp.BlkImgDataSrcImageProducer;

public class Jpeg2000Decoder extends JDeliImage {

	@Override
	public BufferedImage read(byte[] data) throws Exception {
		File temp = File.createTempFile("j2k", ".jp2");
		try {
			Files.write(temp.toPath(), data);
			return read(temp);
		} finally {
			temp.delete();
		}
	}

	@Override
	public BufferedImage read(File file) throws Exception {
		ParameterList defaults = new ParameterList();
		for (String[] parameter : Decoder.getAllParameters()) {
			if (parameter[3] != null) {
				defaults.put(parameter[0], parameter[3]);
			}
		}
		ParameterList params = new ParameterList(defaults);

		BEBufferedRandomAccessFile in = new BEBufferedRandomAccessFile(file, "r");
		try {
			FileFormatReader ff = new FileFormatReader(in);
			ff.readFileFormat();
			if (ff.JP2FFUsed) {
				in.seek(ff.getFirstCodeStreamPos());
			}
			HeaderInfo headerInfo = new HeaderInfo();
			HeaderDecoder header = new HeaderDecoder(in, params, headerInfo);
			int components = header.getNumComps();
			DecoderSpecs specs = header.getDecoderSpecs();
			int[] depth = new int[components];
			for (int i = 0; i < components; i++) {
				depth[i] = header.getOriginalBitDepth(i);
			}
			BitstreamReaderAgent reader = BitstreamReaderAgent.createInstance(in, header, params, specs, false, headerInfo);
			EntropyDecoder entropy = header.createEntropyDecoder(reader, params);
			ROIDeScaler roi = header.createROIDeScaler(entropy, params, specs);
			Dequantizer dequantizer = header.createDequantizer(roi, depth, specs);
			InverseWT wavelet = InverseWT.createInstance(dequantizer, specs);
			wavelet.setImgResLevel(reader.getImgRes());
			ImgDataConverter converter = new ImgDataConverter(wavelet, 0);
			BlkImgDataSrc source = new InvCompTransf(converter, specs, depth, params);
			if (ff.JP2FFUsed) {
				ColorSpace colorSpace = new ColorSpace(in, header, params);
				BlkImgDataSrc channels = header.createChannelDefinitionMapper(source, colorSpace);
				BlkImgDataSrc resampled = header.createResampler(channels, colorSpace);
				BlkImgDataSrc palettized = header.createPalettizedColorSpaceMapper(resampled, colorSpace);
				BlkImgDataSrc mapped = header.createColorSpaceMapper(palettized, colorSpace);
				if (mapped != null) {
					source = mapped;
				}
			}
			Image image = new ImageIcon(BlkImgDataSrcImageProducer.createImage(source)).getImage();
			int width = image.getWidth(null);
			int height = image.getHeight(null);
			if (width <= 0 || height <= 0) {
				throw new IOException("JPEG 2000 image could not be decoded");
			}
			BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = result.createGraphics();
			try {
				g.drawImage(image, 0, 0, null);
			} finally {
				g.dispose();
			}
			return result;
		} finally {
			in.close();
		}
	}
}
