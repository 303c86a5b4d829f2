/*
 * Plain holder for one hidden column, with no logic of its own. It carries the column index, its
 * width, an associated padding column, and the offsets and adjustment computed for it.
 */
package com.galranix.asposecells;

public class HiddenColumn {
   private int     column = -1;
   private double  width  = -1.0;
   /**
    * Has no explicit default; the constructor always sets it.
    */
   private int     paddingColumn;
   /**
    * Both offsets and the adjustment hold -1.0 until their setters are called, since the
    * constructor leaves them alone.
    */
   private double  offsetWhenHidden  = -1.0;
   private double  offsetWhenVisible = -1.0;
   private double  adjustment        = -1.0;

   public HiddenColumn(int column, double width, int paddingColumn) {
      this.column = column;
      this.width  = width;
      this.paddingColumn = paddingColumn;
   }

   public int getColumn() { return(this.column); }
   public void setColumn(int column) { this.column = column; }
   public double getWidth() { return(this.width); }
   public void setWidth(double width) { this.width = width; }
   public int getPaddingColumn() { return(this.paddingColumn); }
   public void setPaddingColumn(int paddingColumn) { this.paddingColumn = paddingColumn; }
   public double getOffsetWhenHidden() { return(this.offsetWhenHidden); }
   public void setOffsetWhenHidden(double offsetWhenHidden) { this.offsetWhenHidden = offsetWhenHidden; }
   public double getOffsetWhenVisible() { return(this.offsetWhenVisible); }
   public void setOffsetWhenVisible(double offsetWhenVisible) { this.offsetWhenVisible = offsetWhenVisible; }
   public double getAdjustment() { return(this.adjustment); }
   public void setAdjustment(double adjustment) { this.adjustment = adjustment; }
}
