package ji.util;

import valritor.util.jiStringReplacer;
import valritor.util.jiSystemInfoBaseUtil;

public class jiSystemInfoCommonUtil extends jiSystemInfoBaseUtil {
  
  /**
   * Returns a standardized string representation of the operating system.
   * <ul>
   * <li>Windows -> win32</li>
   * <li>Others -> the lowercase operating system name with all '-' and '.' removed</li>
   * </ul>
   * @return The standard operating system representation.
   */
  public static final String getStandardOperatingSystemStr() {
    
    String os = null;
    
    if ( isWindows() ) {
      os = "win32";
    }
    else {
      // Removes '-' and '.' from the lower-case OS name, so a name containing them becomes a
      // single unbroken token.
      os = jiStringReplacer.replace(jiStringReplacer.replace(getOperatingSystemLowerCaseStr(), "-", ""), ".", "");
    }
    
    return os;
  }
  
}
