package ji.filter.office.asp.xslx;

/**
 * this class is intended to centralise core version number for the filter.
 */
public class jiFilterXlsxVersion
{
  /** major version number */
  public static final int majorVersion = 2;
  /** minor version number */
  public static final int minorVersion = 830;
  /** user-visible version */
  public static final String userVisibleVersion = "v2";
  
}
