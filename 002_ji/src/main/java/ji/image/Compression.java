/*
 * get returns the constant whose ordinal equals the given int, from 0 for C_NONE to 4 for C_24BIT,
 * and null for any other value.
 */
package ji.image;

public enum Compression {
   C_NONE,
   C_MONO,
   C_4BIT,
   C_8BIT,
   C_24BIT;

   public static Compression get( int compression ) {
      for( Compression c : values() ) {
         if ( c.ordinal()==compression ) {
            return c;
         }
      }
      return null;
   }
}
