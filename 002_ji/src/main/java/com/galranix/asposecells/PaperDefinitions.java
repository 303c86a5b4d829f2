/*
 * Holds one shared table of paper sizes and looks a size up by its Aspose paper code; each entry
 * has a name, width, length and that code. The private constructor fills a list in a fixed order
 * and a map from the code, as a string, to the entry's list position. getPaperDefinitions builds
 * this once under a lock and hands out the same instance. getPaperSize turns a code into its key,
 * reads the position from the map and then the entry from the list, falling back to A4 and logging
 * when the code is not positive or not in the table.
 */
package com.galranix.asposecells;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PaperDefinitions {
	
 /**
  * Created lazily by getPaperDefinitions; the private constructor and the clone override keep it
  * the only instance.
  */
 private static PaperDefinitions paperDefinitionsObject;
 /**
  * Raw-typed map whose keys are codes converted with String.valueOf and whose values are Integer
  * positions in paperSizes, hence the casts in getPaperSize.
  */
 Map paperSizeIndex = new HashMap();
 /**
  * Entries are kept in insertion order, and positions matter because the map stores them and the
  * A4 fallback reads position 9 directly.
  */
 ArrayList paperSizes = new ArrayList();
 
 private PaperDefinitions() {
   // Holds the position the next entry will take, so each map value matches that entry's index in
   // paperSizes.
   int          currIndex = 0;
   PaperSize paperSize;

   // Each block builds one entry, maps its code to currIndex, appends it, then advances currIndex.
   // put and add must stay paired, or later map values point at the wrong entry.
   paperSize = new PaperSize();
   paperSize.setName("A5");
   paperSize.setAsposeCode(11);
   paperSize.setWidth(5.83);
   paperSize.setLength(8.27);
   // All twenty codes in this table are distinct, so no put replaces an earlier mapping.
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   paperSize.setName("STATEMENT");
   paperSize.setAsposeCode(6);
   paperSize.setWidth(5.5);
   paperSize.setLength(8.5);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   paperSize.setName("B5");
   paperSize.setAsposeCode(13);
   paperSize.setWidth(6.93);
   paperSize.setLength(9.84);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   paperSize.setName("LETTER SMALL");
   paperSize.setAsposeCode(2);
   paperSize.setWidth(7.68);
   paperSize.setLength(10.16);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   paperSize.setName("A4 SMALL");
   paperSize.setAsposeCode(10);
   paperSize.setWidth(7.47);
   paperSize.setLength(10.85);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   paperSize.setName("LETTER");
   paperSize.setAsposeCode(1);
   paperSize.setWidth(8.5);
   paperSize.setLength(11.0);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   paperSize.setName("9x11");
   paperSize.setAsposeCode(44);
   paperSize.setWidth(9.0);
   paperSize.setLength(11.0);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   paperSize.setName("QUARTO");
   paperSize.setAsposeCode(15);
   paperSize.setWidth(9.0);
   paperSize.setLength(11.0);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   paperSize.setName("10x11");
   paperSize.setAsposeCode(45);
   paperSize.setWidth(10.0);
   paperSize.setLength(11.0);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   // A4 is the tenth entry, position 9, which getPaperSize uses as its default; adding or removing
   // an entry above it shifts that position.
   paperSize.setName("A4");
   paperSize.setAsposeCode(9);
   paperSize.setWidth(8.27);
   paperSize.setLength(11.69);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   paperSize.setName("B4");
   paperSize.setAsposeCode(12);
   paperSize.setWidth(9.84);
   paperSize.setLength(13.9);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   paperSize.setName("LEGAL");
   paperSize.setAsposeCode(5);
   paperSize.setWidth(8.5);
   paperSize.setLength(14.0);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   paperSize.setName("10x14");
   paperSize.setAsposeCode(16);
   paperSize.setWidth(10.0);
   paperSize.setLength(14.0);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   paperSize.setName("15x11");
   paperSize.setAsposeCode(46);
   paperSize.setWidth(11.0);
   paperSize.setLength(15.0);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   paperSize.setName("A3");
   paperSize.setAsposeCode(8);
   paperSize.setWidth(11.69);
   paperSize.setLength(16.54);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   paperSize.setName("11x17");
   paperSize.setAsposeCode(17);
   paperSize.setWidth(11.0);
   paperSize.setLength(17.0);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   paperSize.setName("TABLOID");
   paperSize.setAsposeCode(3);
   paperSize.setWidth(11.0);
   paperSize.setLength(17.0);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   paperSize.setName("C SHEET");
   paperSize.setAsposeCode(24);
   paperSize.setWidth(17.0);
   paperSize.setLength(22.0);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   paperSize.setName("D SHEET");
   paperSize.setAsposeCode(25);
   paperSize.setWidth(22.0);
   paperSize.setLength(34.0);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
   paperSize = new PaperSize();
   paperSize.setName("E SHEET");
   paperSize.setAsposeCode(26);
   paperSize.setWidth(34.0);
   paperSize.setLength(44.0);
   paperSizeIndex.put(String.valueOf(paperSize.getAsposeCode()), new Integer(currIndex));
   paperSizes.add(paperSize);
   currIndex += 1;
  }

  /**
   * Synchronized so concurrent first calls build a single table; every later call returns that
   * same object.
   */
  public static synchronized PaperDefinitions getPaperDefinitions(ExcelRenderingContext renderingContext) {
   if (paperDefinitionsObject == null) {
        paperDefinitionsObject = new PaperDefinitions();
        }
   return paperDefinitionsObject;
  }

  /**
   * Refuses cloning so the singleton cannot be copied.
   */
  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  /**
   * Example: code 1 becomes key "1", which maps to position 5 and returns LETTER. Code 0, a
   * negative code or an unknown one such as 99 returns A4 and logs a level 3 message through
   * renderingContext, which is used only on that path. The result is the stored entry itself, so
   * changing it through its setters changes later lookups.
   */
  public PaperSize getPaperSize(int pageCode, ExcelRenderingContext renderingContext) {
   int           index = 0;
   PaperSize paperSize = null;

   String code = String.valueOf(pageCode);
   // The key is checked before get because the raw map would return null for a missing key, and
   // unboxing that null as an Integer would throw.
   if (pageCode > 0 && paperSizeIndex.containsKey(code)) {
      index = (Integer) paperSizeIndex.get(code);
      paperSize = (PaperSize) paperSizes.get(index);
    } else {
      // Index 9 is A4
      paperSize = (PaperSize) paperSizes.get(9);
      renderingContext.getLogger().log(3, "Paper size not found - defaulting to A4");
    }

   return(paperSize);

  }
}
