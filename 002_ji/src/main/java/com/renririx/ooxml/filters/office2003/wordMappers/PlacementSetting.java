/*
 * Holds picture placement codes; the constructor sets the position codes to 1 and 7.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

public class PlacementSetting {
    public PlacementSetting()
    {
        this.Pos_Hor_value = 1;
        this.Pos_Ver_value = 7;
    }
    public int Pos_Hor_value= -1;
    public int Pos_Hor_rel = -1;
    public int Pos_Ver_value = -1;
    public int Pos_Ver_rel = -1;
}
