/*
 * Holds one relationship's Id, Type and Target, together with the directory of the part that owns
 * it, and resolves Target to a package path on demand. getTarget overwrites Target and basePath as
 * it resolves, so later calls find nothing left to strip and return the same path.
 */
package com.renririx.opc;

/**
 * @member  private     String          Id;
 * @member  private     String          Type;
 * @member  private     String          Target;
 * @member  private     String          basePath;
 * @method  public                      Relationship(String,String,String,String)
 * @method  public      String          getId()
 * @method  public      String          getType()
 * @method  public      String          getTarget()
 */

public class Relationship
{
    private String Id            = null;
    private String Type          = null;
    private String Target        = null;
    private String basePath      = null;

    public Relationship(String rId, String rType, String rTarget, String aBasePath)
    {
        Id          = rId;
        Type        = rType;
        Target      = rTarget;
        basePath = aBasePath;
    }

    public String getId()       {   return (Id);    }
    public String getType()     {   return (Type);  }

    public String getTarget()
    {
        String retTarget = null;
        // Each leading "../" climbs one directory. For example, basePath "word/sub" with Target
        // "../media/a.png" becomes basePath "word" with Target "media/a.png", which joins to
        // "word/media/a.png".
        while (Target.indexOf("..")==0)
        {
            if (basePath.lastIndexOf("/")!=-1)
            {
                basePath = basePath.substring(0, basePath.lastIndexOf("/"));
            }
            else
            {
                basePath = "";
            }
            Target = Target.substring(3);
        }
        // Here only the leading slash is dropped, so "/word/x.xml" becomes "word/x.xml".
        if(Target.startsWith("/word"))
        {
            retTarget = Target.substring(Target.indexOf("/") + 1,Target.length());
        }
        else if(Target.startsWith("/media"))
        {
            retTarget = Target.substring(Target.indexOf("/") + 1,Target.length());
        }
        else if(basePath.length()==0)
            retTarget = Target;
        else
            retTarget = (basePath + "/" + Target);

        return (retTarget);
    }

}
