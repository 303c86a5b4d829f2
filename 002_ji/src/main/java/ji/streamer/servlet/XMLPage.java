/*
 * Sorts page entries by page number and then by sub-page, ignoring the URL. equals follows
 * compareTo, so two entries for the same page and sub-page but different URLs are equal. toString
 * renders the entry back as a self-closing page element with its number, URL and sub-page.
 */
package ji.streamer.servlet;

//---------------------------------------------------------------------------------------------------------------------
//
//       Class:  XMLPage
//      Extends:  -
// Implements  :  Comparable
// Description:  Holds the data for a <page> tag
//---------------------------------------------------------------------------------------------------------------------

class XMLPage implements Comparable<XMLPage>
{
   String strPageURL = null;
   int    intPage    = 0;
   int    intSubPage = 0;

   XMLPage( String strPageURL, int intPage, int intSubPage )
   {
   this.strPageURL = strPageURL;
   this.intPage    = intPage;
   this.intSubPage = intSubPage;
   }

   public String toString()
   {
   return( "<page number=\"" + intPage + "\" url=\"" + strPageURL + "\" subPage=\"" + intSubPage + "\"/>" );
   }

   public boolean equals(Object obj)
   {
   if (obj instanceof XMLPage)
   {
      return (this.compareTo((XMLPage)obj)==0);
   }
   else
   {
      return false;
   }
   }

   /**
    * Example: (2,1) against (2,3) gives -1, (3,0) against (2,5) gives 1, and (2,3) against (2,3)
    * gives 0; a null argument fails instanceof and yields -2.
    */
   public int compareTo(XMLPage other)
   {
   int retVal = 0;
   if (other instanceof XMLPage)
   {
      XMLPage otherPage= other;

      if( this.intPage < otherPage.intPage )
      {
         retVal =  -1;
      }
      else if( this.intPage == otherPage.intPage )
      {
         if( this.intSubPage < otherPage.intSubPage )
         {
            retVal = -1;
         }
         else if( this.intSubPage == otherPage.intSubPage )
         {
            retVal = 0;
         }
         else
         {
            retVal = 1;
         }
      }
      else
      {
         retVal = 1;
      }
   }
   else
   {
      retVal = -2;
   }

   return( retVal );
   }
}
