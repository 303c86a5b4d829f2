/*
 * Base for objects whose persistent form is a jiXMLNode tree. It keeps a transient persistence
 * status code and caches creation and last-action dates. The dates are written to and parsed from
 * root attributes through one SimpleDateFormat pattern. Loading and saving go through
 * jiXMLSavableObjectFactory. Subclasses build the root from an internal id, made by cutting the
 * extension off an external id, and supply the DOCTYPE name and public id that toXML prints before
 * the tree. Status and cached dates are transient, so they are not serialized with the object.
 */
package ji.persistence;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ji.parser.xml.NodeFilter;
import ji.parser.xml.jiXMLNode;
import ji.util.jiUtil;

public abstract class jiSavableObject implements Serializable
{

  /**
   * Holds one of the constants below; isFailedLoad, isFailedSave and isNotFoundOrNormal each test
   * for either of two of them.
   */
  private transient int persistanceStatus;

  // persistant states
  public static final int UNDEFINED = 800; 
  public static final int NORMAL = 801; 
  public static final int CONCURRENT_ACCESS = 802; 
  public static final int CONCURRENT_MODIFICATION = 803; 
  public static final int DATA_STORE_ERROR = 804; 
  public static final int NOT_FOUND = 805; 


  /**
   * Attribute names on the root node under which the two dates and the date pattern are stored.
   */
  public static final String  CREATION_DATE = "creationDate";
  public static final String LAST_MOD_DATE = "lastModifiedDate";
  public static final String DATE_FORMAT = "dateFormat";

  private static final String defaultDatePattern = "yyyy.MM.dd HH:mm:ss z";

  private static final long serialVersionUID = 2558581494454582414L;

  private String systemPath; // path to dtd
  private String datePattern;
  /**
   * Built from datePattern by setDatePattern and used both for formatting in the setters and for
   * parsing in getDate, so written and read dates share one pattern.
   */
  private transient SimpleDateFormat dateFormat;
  protected transient Date creationDate;
  protected transient Date lastActionDate;
  private transient Throwable dataStoreException; // exception
  protected String ext;

  // XML representation of this object
  protected jiXMLNode rootXMLObject;

  /**
   * Runs before any root exists, so setDatePattern does not write the DATE_FORMAT attribute here;
   * the public constructors add the root afterwards.
   */
  private jiSavableObject(int initialStatus)
  { 
    persistanceStatus = initialStatus;
    setDatePattern(defaultDatePattern);
    
    ext = ".xml";
  }

  public jiSavableObject(int initialStatus, jiXMLNode rootXMLObject)
  {
    this(initialStatus);
    this.rootXMLObject = rootXMLObject;
  }

  /**
   * ext must be set before extractInternalId runs because that method searches for ext; e.g. ext
   * ".json" and _eid "42.json" give makeRoot("42"), and a null _eid gives makeRoot("-1").
   */
  public jiSavableObject(int initialStatus, String ext, String _eid) throws Exception
  {
    this(initialStatus);
    if (ext != null) this.ext = ext;
    rootXMLObject = makeRoot( extractInternalId(_eid) );
  }

  protected abstract jiXMLNode makeRoot(String _id) throws Exception;

  public abstract jiSavableObject create(String id) throws Exception;

  public abstract String getId();

  public abstract String getExternalId();

  public abstract boolean isNew();

  public abstract void setNew(boolean flag);

  /**
   * The formatter is created first, so an invalid pattern throws IllegalArgumentException before
   * datePattern or the root attribute change.
   */
  public void setDatePattern(String datePattern) throws IllegalArgumentException
  {
    this.dateFormat = new SimpleDateFormat(datePattern);
    this.datePattern =  datePattern;
    if (rootXMLObject != null) 
      rootXMLObject.addAttribute(DATE_FORMAT, this.datePattern );
  }

  public String getDatePattern()
  {
    return datePattern;
  }

  /**
   * Reads lazily: a null cache is filled from the CREATION_DATE attribute, which falls back to the
   * current time.
   */
  public Date getCreationDate() {
    if (creationDate == null) {
      creationDate = getDate(CREATION_DATE);
    }
    return creationDate;
  }

  /**
   * A null date clears the cache but leaves any existing attribute in the tree, so the next getter
   * call parses that attribute again.
   */
  public void setCreationDate(Date date)
  {
    this.creationDate = date;

    if (this.creationDate != null && rootXMLObject != null)
      rootXMLObject.addAttribute(CREATION_DATE, dateFormat.format( this.creationDate ) );    
  }

  public void setLastActionDate(Date date)
  {
    lastActionDate = date;
    if (lastActionDate != null &&  rootXMLObject != null)
      rootXMLObject.addAttribute(LAST_MOD_DATE, dateFormat.format( lastActionDate ) );
  }

  public Date getLastActionDate() 
  {
    if (lastActionDate == null) 
      lastActionDate = getDate(LAST_MOD_DATE);
    
    return lastActionDate;
  }

  /**
   * Gives milliseconds since the epoch as text, or "" when nothing is cached; unlike
   * getLastActionDate it never reads the tree.
   */
  public String getLastModifiedTimeStr() 
  {
    if (lastActionDate == null) return "";
    else return "" + lastActionDate.getTime();
  }

  public void setNormal()
  {
    this.persistanceStatus = NORMAL;
  }

  public boolean isNormal()
  {
    return this.persistanceStatus == NORMAL;
  }

  public boolean isFailedLoad()
  {
    // A NOT_FOUND object counts as a failed load but not as a failed save.
    return this.persistanceStatus == DATA_STORE_ERROR  || persistanceStatus == NOT_FOUND;
  }

  public boolean isConcurrentModification()
  {
    return this.persistanceStatus == CONCURRENT_MODIFICATION;
  }

  public boolean isFailedSave()
  {
    return this.persistanceStatus == CONCURRENT_MODIFICATION || persistanceStatus == DATA_STORE_ERROR;
  }

  public boolean isDateStoreError()
  {
    return this.persistanceStatus == DATA_STORE_ERROR;
  }

  public void setNotFound()
  {
    this.persistanceStatus = NOT_FOUND;
  }

  public boolean isNotFound()
  {
    return this.persistanceStatus == NOT_FOUND;
  }

  public boolean isNotFoundOrNormal()
  {
    return this.persistanceStatus == NOT_FOUND || 
           this.persistanceStatus == NORMAL;
  }

  public void setConcurrentAccess()
  {
    this.persistanceStatus = CONCURRENT_ACCESS;
  }

  public boolean isConcurrentAccess()
  {
    return this.persistanceStatus == CONCURRENT_ACCESS;
  }

  public void setConcurrentModification()
  {
    this.persistanceStatus = CONCURRENT_MODIFICATION;
  }

   public void setDataStoreError()
   {
    this.persistanceStatus = DATA_STORE_ERROR;
  }

   public int getPersistanceStatus()
   {
    return this.persistanceStatus;
   }


  protected abstract String getDocType();

  protected abstract String getPublicId();

  /**
   * The factory fills and returns a new instance from create(getId()), not this one, so callers
   * must use the returned object and check its status.
   */
  public jiSavableObject load(InputStream in, NodeFilter filter) throws Exception
  {   
    jiXMLSavableObjectFactory f = new jiXMLSavableObjectFactory(filter);
    return f.readObject(this, in);
  }



  /**
   * Writes the XML with the DOCTYPE header and marks this object NORMAL; the factory closes out
   * afterwards.
   */
  public void save(OutputStream out) throws Exception
  {
    new jiXMLSavableObjectFactory(null).saveObect(this, out);
  }


  public void setSystemPath(String systemPath)
  {
    this.systemPath = systemPath;
  }

  public final jiXMLNode getRootNode()
  {
    return rootXMLObject;
  }

  public final boolean isXML()
  {
    return rootXMLObject != null;
  }

  public final void toXML(PrintWriter out)
  {
   toXML(out, true);
  }


  /**
   * Needs a non-null rootXMLObject; a null systemPath prints an empty system id.
   */
  public final void toXML(PrintWriter out, boolean printDocType) 
  {
    if (printDocType) {
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        out.println("<!DOCTYPE " + getDocType() + " PUBLIC \"" + getPublicId() + "\" \"" + 
                ( systemPath == null ? "" : systemPath ) + "\">");
    }
    rootXMLObject.toXML(out, 0);
  }

  /**
   * Serializes this object to JSON format
   * @param out
   */
  public final void toJSON(PrintWriter out) 
  {

    rootXMLObject.toJSON(out, 0);
  }

  /**
   * Includes the XML declaration and DOCTYPE header; the bytes are written and decoded with the
   * platform default charset.
   */
  public String toString() {
    PrintWriter jowstr = null;
    ByteArrayOutputStream bostr = new ByteArrayOutputStream();
    jowstr = new PrintWriter(bostr);
    this.toXML(jowstr);
    jowstr.flush();
    String str = bostr.toString();
    jowstr.close();
    return str;
  }

  private Date getDate(String dateTag) 
  {
    String dateStr = null;
    
    if (rootXMLObject != null)
      dateStr = rootXMLObject.getAttribute(dateTag);
      
    Date date = null;
    // An absent or empty attribute, or one that does not match the current pattern, yields the
    // current time instead of null, so both date getters never return null.
    if (jiUtil.isEmpty(dateStr)) {
      date = new Date();
    } else {
       try {
        date = dateFormat.parse(dateStr);
       } catch (ParseException pe ) {
         date = new Date();
       }
    }
    
    return date;
  }

  /**
   * Compares against the cached date only and does not load it from the tree first; it is true
   * when no date is cached or when the given date is strictly earlier.
   */
  public boolean isModifiedSince(Date date) 
  {   
    return (lastActionDate == null || date.before(lastActionDate) )? true: false;
  }

  protected String extractInternalId(String eid) 
  {
    String _id = eid;

    if (eid != null) {
      // Cuts at the first occurrence of ext, even in mid-string: with ext ".xml", "a.xml.bak"
      // gives "a".
      int dot = eid.indexOf(ext);
      if ( dot != -1) {
        _id = eid.substring(0, dot);
      }
    }

    if (_id == null) _id = "-1";

    return _id;

  }

  protected String extractExt(String eid) 
  {
    if (eid != null) {
      // Uses the last occurrence and overwrites ext with everything from there on: with ext
      // ".xml", "a.xml.bak" sets ext to ".xml.bak".
      int dot = eid.lastIndexOf(ext);
      if ( dot != -1) {
        ext = eid.substring( dot );
      }
    }

    return ext;
  }

}
