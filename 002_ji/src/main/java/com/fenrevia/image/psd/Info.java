/*
 * Carries what the PSD decoder learns from a file: header numbers, the raw colour mode data block,
 * and lists for resource and layer entries; toString reports only the header numbers.
 */
package com.fenrevia.image.psd;

import java.util.ArrayList;
import java.util.List;

class Info {
    public int nComp;
    public int height;
    public int width;
    public int bps;
    public int colorMode;
    public byte[] colorData;

    public List<ImageResource> imageResources = new ArrayList<>();
    public List<LayerRecord> layerRecords = new ArrayList<>();

    @Override
    public String toString() {
        return "nComp:" + nComp +
                " width:" + width +
                " height:" + height +
                " bps:" + bps +
                " ColorMode:" + colorMode;
    }

}
