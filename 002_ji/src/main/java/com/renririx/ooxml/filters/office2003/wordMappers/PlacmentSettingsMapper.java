/*
 * Translates a shape's placement option entries into a PlacementSetting and copies such a setting
 * onto a VML picture's graphic properties. Only pids 0x038f to 0x0392 are read and other entries
 * are ignored. A relative code whose option is absent stays -1.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.OptionEntry;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;
import com.renririx.ooxml.vml.Picture;

import java.util.ArrayList;

public class PlacmentSettingsMapper {
    static PlacementSetting mapPlacementSettings(ArrayList placmentOptions) {

        PlacementSetting ps = new PlacementSetting();
        for (int i = 0; i<placmentOptions.size(); i++) {
            OptionEntry oe = (OptionEntry) placmentOptions.get(i);
            switch (oe.pid) {
                case 0x038f:
                    ps.Pos_Hor_value = mapHorizontalPosition(oe.op);
                    break;
                case 0x0390:
                    ps.Pos_Hor_rel = mapHorizontalPositionRelative(oe.op);
                    break;
                case 0x0391:
                    ps.Pos_Ver_value = mapVerticalPosition(oe.op);
                    break;
                case 0x0392:
                    ps.Pos_Ver_rel = mapVerticalPositionRelative(oe.op);
                    break;
            }


        }
        return ps;
    }

    /**
     * Option values 0, 1, 2 and 3 map to 1, 2, 8 and 3; any other value falls back to 1.
     */
    private static int mapVerticalPositionRelative(long vRel) {
        switch ((int) vRel) {
            case 0:
                return 1;

            case 1:
                return 2;

            case 2:
                return 8;
            case 3:
                return 3;
        }
        return 1;
    }

    /**
     * Values 1 to 6 are shifted up by 6 to 7 through 12; anything else gives 7, the same as the
     * default.
     */
    private static int mapVerticalPosition(long vPosition) {
        switch ((int) vPosition) {
            case 1:
                return 7;

            case 2:
                return 8;

            case 3:
                return 9;

            case 4:
                return 10;

            case 5:
                return 11;

            case 6:
                return 12;
        }
        return 7;
    }

    /**
     * Values 0 to 3 become 1 to 4; anything else gives 1.
     */
    private static int mapHorizontalPositionRelative(long hRel) {
        switch ((int) hRel) {
            case 0:
                return 1;

            case 1:
                return 2;

            case 2:
                return 3;

            case 3:
                return 4;
        }
        return 1;
    }

    /**
     * Values 1 to 6 pass through unchanged; anything else gives 1, matching the default.
     */
    private static int mapHorizontalPosition(long hPosition) {
        switch ((int) hPosition) {
            case 1:
                return 1;

            case 2:
                return 2;

            case 3:
                return 3;

            case 4:
                return 4;

            case 5:
                return 5;

            case 6:
                return 6;
        }
        return 1;
    }

    /**
     * All four values are copied as they stand, so an absent relative code is written as -1.
     */
    public static void applyPlacementSettingsToPictureObject(Picture pic, PlacementSetting ps) {
        GraphicObjectProperties props = pic.getProps();

        props.setHAlignRel(ps.Pos_Hor_rel);
        props.setHAlign(ps.Pos_Hor_value);
        props.setVAlignRel(ps.Pos_Ver_rel);
        props.setVAlign(ps.Pos_Ver_value);
    }
}
