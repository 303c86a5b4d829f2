/*
 * Builds Word runs that carry a picture. The first constructPictureRun reads the picture
 * descriptor for a character run from the data stream. It renders WordArt as a text-box picture,
 * or chooses between a VML picture and a DrawingML drawing for an ordinary image, and returns null
 * when nothing should be emitted. The second overload wraps an already resolved resource as a
 * floating VML picture at given coordinates.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.common.DocResourceInfo;
import com.renririx.ooxml.common.ResourceInfo;
import com.renririx.ooxml.dml.BlipFill;
import com.renririx.ooxml.dml.Drawing;
import com.renririx.ooxml.dml.DrawingProperties;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeOptions;
import com.renririx.ooxml.filters.office2003.common.Crop;
import com.renririx.ooxml.filters.office2003.common.CropMapper;
import com.renririx.ooxml.filters.office2003.common.WordArtMapper;
import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.PictureDescriptor;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.vml.Picture;
import com.renririx.ooxml.wml.WmlRun;

public class PictureRunMapper {

    static WmlRun constructPictureRun(WordDocument wordDocument, CharacterPropertyExceptions chpx, int cp) {



        WmlRun pictureRun = new WmlRun();

        int width = 0;
        int height = 0;
        PictureDescriptor pd = new PictureDescriptor(chpx, wordDocument.DataStream);
        if ((pd.ShapeContainer != null) && (WordArtMapper.isWordArt(pd.ShapeContainer))) {
            WordArtMapper txtboxmapper = new WordArtMapper(pd.ShapeContainer);
            // Size in points is the scale factor in thousandths times the goal size in twips over
            // 20, so mx 1000 with dxaGoal 1440 gives 72. Non-positive results leave width and
            // height at 0, and here the text box is still built at that size.
            double mx = 0.001 * (double) pd.mx;
            double my = 0.001 * (double) pd.my;
            int xInPoint = (int) (mx * pd.dxaGoal / 20.0);
            int yInPoint = (int) (my * pd.dyaGoal / 20.0);
            if (xInPoint > 0 && yInPoint > 0) {

                width = xInPoint;
                height = yInPoint;
            }
            Picture pic = VmlpictureMapper.mapTextBoxPicture(wordDocument, width, height);
            txtboxmapper.AddContentToTextBoxDoc(pic, wordDocument.getContext().getRenderingContext(), false);
            pictureRun.addContent(new RunContent(RunContent.TYPE_GRAPHIC_OBJECT, pic));
            return pictureRun;


        } else {

            if (pd == null)
                return null;
            // An ordinary picture needs a blip store entry holding a blip; without one, no run is
            // produced.
            if (pd.BlipStoreEntry == null)
                return null;
            if (pd.BlipStoreEntry.Blip == null)
                return null;

            if (((cp >= wordDocument.getStartRangeBulletPicture()) && (cp < wordDocument.getEndRangeBulletPicture()))) { // pictures in the bullet picture range get no run
                return null;
            }

            // Cropping comes from the shape container's first ShapeOptions child, if any, and is
            // applied only on the drawing path.
            Crop crop = null;
            if (pd.ShapeContainer.FirstChildWithType(ShapeOptions.class) != null) {
                crop = CropMapper.getCropFromShapeOptions(pd.ShapeContainer.FirstChildWithType(ShapeOptions.class));
            }


            double mx = 0.001 * (double) pd.mx;
            double my = 0.001 * (double) pd.my;
            int xInPoint = (int) (mx * pd.dxaGoal / 20.0);
            int yInPoint = (int) (my * pd.dyaGoal / 20.0);

            if (xInPoint > 0 && yInPoint > 0) {

                width = xInPoint;
                height = yInPoint;
            }


            // Unlike the WordArt branch, a picture whose computed size is zero in either direction
            // yields no run.
            if (width == 0 || height == 0) {
                return null;
            }


            ResourceInfo ri = new DocResourceInfo(pd.BlipStoreEntry, wordDocument, pd.BlipStoreEntry.Blip,
                    null, width,
                    height);

            if (ri != null) {
                // Image type 2 goes through the VML picture mapper. Every other type becomes a
                // DrawingML drawing, type 1, whose blip fill references the resource and takes the
                // crop rectangle as its source rectangle when a crop exists.
                if (ri.getImgType() == 2) {
                    Picture vmlPicture = VmlpictureMapper.mapVmlPictureFromWmfInputStream(ri, wordDocument, width, height);


                    pictureRun.addContent(new RunContent(RunContent.TYPE_GRAPHIC_OBJECT, vmlPicture));


                } else {
                    Drawing dr = new Drawing();
                    DrawingProperties props = new DrawingProperties();
                    props.setWidth(width);
                    props.setHeight(height);
                    BlipFill blipFill = new BlipFill();
                    blipFill.setRl(ri);
                    props.setBlipFill(blipFill);
                    dr.setProps(props);


                    if ((crop != null) && (props.getBlipFill() != null)) {
                        props.getBlipFill().setSourceRect(crop.getCropRect());


                    }
                    props.setDrawingType(1);
                    pictureRun.addContent(new RunContent(RunContent.TYPE_GRAPHIC_OBJECT, dr));


                }

            }
        }
        return pictureRun;
    }

    /**
     * Both alignments are set to the absolute constants, the relative-to codes come from the
     * caller, and positionX and positionY become the left and top of a floating object.
     */
    public static WmlRun constructPictureRun(WordDocument wordDocument, ResourceInfo ri, int positionX, int positionY, int width, int height, int Pos_Hor_rel, int Pos_ver_rel, String descr) {
        WmlRun pictureRun = new WmlRun();
        Picture vmlPicture = VmlpictureMapper.mapVmlPictureFromWmfInputStream(ri, wordDocument, width, height);
        GraphicObjectProperties props = vmlPicture.getProps();
        props.setHAlign(GraphicObjectProperties.H_ALIGN_ABS);
        props.setVAlign(GraphicObjectProperties.V_ALIGN_ABS);

        props.setHAlignRel(Pos_Hor_rel);
        props.setVAlignRel(Pos_ver_rel);

        props.setLeft(positionX);
        props.setTop(positionY);


        props.setPosition(GraphicObjectProperties.POSITION_FLOATING);
        pictureRun.addContent(new RunContent(RunContent.TYPE_GRAPHIC_OBJECT, vmlPicture));

        return pictureRun;
    }
}
