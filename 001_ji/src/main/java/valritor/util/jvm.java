/*
 * Gives a lazily created id: the millisecond clock reading at the first getId call, reused
 * afterwards.
 */
package valritor.util;

public class jvm {
  private static String id = null;

  public static final String getId() {
    if (jvm.id == null) {
      jvm.id = "" + System.currentTimeMillis();
    }
    return jvm.id;
  }
}
