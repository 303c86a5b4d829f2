package com.ibm.dv.servlet;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletContext;

/*
 * A non-updatable version of an HttpSession. The given session map is wrapped as unmodifiable, and invalidating
 * the session removes nothing.
 */
public class ReadOnlyHttpSessionStub extends HttpSessionStub {

   public ReadOnlyHttpSessionStub(ServletContext context, Map<String, Serializable> sessionMap) {
      // The unmodifiable wrapper makes setAttribute and removeAttribute throw
      // UnsupportedOperationException; a null map still gets the parent's empty HashMap.
      super(context, (sessionMap == null ? sessionMap : Collections.unmodifiableMap(sessionMap)));
   }

   @Override
   protected void removeSessionMapEntires() {
      // do nothing when invalidate is called... No changes should be allowed for this read only class
   }

}
