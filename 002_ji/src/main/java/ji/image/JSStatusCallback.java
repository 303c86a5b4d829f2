package ji.image;

import ji.util.MacroSubstitution;
import ji.v1event.JavaScriptEventCallback;

class JSStatusCallback implements JavaScriptEventCallback {

   private MacroSubstitution macroSubs;
   private jiImageHandler handler;

   JSStatusCallback( MacroSubstitution macroSubs, jiImageHandler handler ) {
      this.macroSubs = macroSubs;
      this.handler = handler;
   }

   /**
    * A null result is ignored; otherwise the text is passed on as-is to macro substitution.
    */
   public void onComplete( String returnValue, Object returnObject ) {
      if ( returnValue!=null ) {
         // returnValue may be XML representing an array of statuses, but we will just macroSub it in without parsing it
         String s = returnValue;
         if ( macroSubs!=null ) {
            macroSubs.parseInput( s );
         }
      }
   }

   /**
    * With no handler, this reports the fixed value "noHandler" as the result.
    */
   public void onIgnore() {
      onComplete( "noHandler", null );
   }
}
