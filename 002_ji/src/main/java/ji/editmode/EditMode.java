/*
 * Enumerates the edit modes, each tied to a lowercase parameter string, and finds a mode for a
 * string by comparing it, lowercased through jiBaseUtil, with each mode's parameter.
 */
package ji.editmode;

import ji.galranix.viewone.ui.UIState;

import valritor.util.jiBaseUtil;

public enum EditMode implements UIState {
   MIXED("mixed"), ANNOTATE("annotate"), REDACT("redact"), DOCBUILDER("docbuilder");

   private final String paramName;

   private EditMode(String paramName) {
      this.paramName = paramName;
   }

   public boolean equivalentTo(String str) {
      return getParamName().equals(jiBaseUtil.toLowerCase(str));
   }

   /**
    * Returns the first match in declaration order, or null when no mode matches, so callers must
    * check for null.
    */
   public static EditMode getValid(String str) {
      for (EditMode e : values()) {
         if (e.equivalentTo(str))
            return e;
      }
      return null;
   }

   public String getParamName() {
      return paramName;
   }
};
