/*
 * Plain holder for one hidden row, with no logic of its own. It carries the row index, its height,
 * an associated padding row, and the offsets and adjustment computed for it.
 */
package com.galranix.asposecells;

public class HiddenRow {
   private int     row = -1;
   private double  height  = -1.0;
   /**
    * Has no explicit default; the constructor always sets it.
    */
   private int     paddingRow;
   /**
    * Both offsets and the adjustment hold -1.0 until their setters are called, since the
    * constructor leaves them alone.
    */
   private double  offsetWhenHidden  = -1.0;
   private double  offsetWhenVisible = -1.0;
   private double  adjustment        = -1.0;

   public HiddenRow(int row, double height, int paddingRow) {
      this.row = row;
      this.height  = height;
      this.paddingRow = paddingRow;
   }

   public int getRow() { return(this.row); }
   public void setRow(int row) { this.row = row; }
   public double getHeight() { return(this.height); }
   public void setHeight(double height) { this.height = height; }
   public int getPaddingRow() { return(this.paddingRow); }
   public void setPaddingRow(int paddingRow) { this.paddingRow = paddingRow; }
   public double getOffsetWhenHidden() { return(this.offsetWhenHidden); }
   public void setOffsetWhenHidden(double offsetWhenHidden) { this.offsetWhenHidden = offsetWhenHidden; }
   public double getOffsetWhenVisible() { return(this.offsetWhenVisible); }
   public void setOffsetWhenVisible(double offsetWhenVisible) { this.offsetWhenVisible = offsetWhenVisible; }
   public double getAdjustment() { return(this.adjustment); }
   public void setAdjustment(double adjustment) { this.adjustment = adjustment; }
}
