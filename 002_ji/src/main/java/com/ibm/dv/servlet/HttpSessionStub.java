/*
 * Stands in for an HttpSession whose attributes live in a map of Serializable values, either
 * supplied by the caller or a fresh HashMap when null is passed. setAttribute and putValue reject
 * values that are not Serializable and call valueBound on binding listeners. invalidate goes
 * through the protected removeSessionMapEntires hook, which calls valueUnbound on listeners and
 * empties the map; a subclass overrides this hook to keep its entries. Identity, timing and
 * timeout methods return constants.
 */
package com.ibm.dv.servlet;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/*
 * A stub HttpSession that keeps its attribute data in a map of Serializable values, so that the session data
 * can be captured and passed on.
 */
public class HttpSessionStub implements HttpSession {

   private final transient ServletContext context;
   private final Map<String, Serializable> sessionMap;

   public HttpSessionStub(ServletContext context, Map<String, Serializable> sessionMap) {
      // The caller's map is kept by reference, so attributes set here are visible to whoever holds
      // it.
      if (sessionMap != null) {
         this.sessionMap = sessionMap;
      } else {
         this.sessionMap = new HashMap<String, Serializable>();
      }
      this.context = context;
   }

   public String getId() {
      // Every instance reports the same fixed id.
      return "stubSession";
   }

   public ServletContext getServletContext() {
      return context;
   }

   public HttpSessionContext getSessionContext() {
      return null;

   }

   @SuppressWarnings("unchecked")
   public void setAttribute(String name, Object value) {
      // A null value also fails this check and throws, rather than removing the attribute.
      if (value instanceof Serializable) {
         sessionMap.put(name, (Serializable) value);
         // The listener is told after the put, so valueBound sees the attribute already present.
         if (value instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name, value));
         }
         return;
      } else {
         throw new IllegalArgumentException("This implementation only accepts Serializable objects. Invalid input:" + value);
      }
   }

   public Object getAttribute(String name) {
      return sessionMap.get(name);
   }

   public void removeAttribute(String name) {
      sessionMap.remove(name);
   }

   @SuppressWarnings("unchecked")
   public Enumeration getAttributeNames() {
      // Enumerates the live key set, so changing the map during enumeration can throw
      // ConcurrentModificationException.
      return Collections.enumeration(sessionMap.keySet());
   }

   public long getLastAccessedTime() {
      return 0;
   }

   public int getMaxInactiveInterval() {
      return 0;
   }

   public Object getValue(String name) {
      return sessionMap.get(name);
   }

   public String[] getValueNames() {
      return sessionMap.keySet().toArray(new String[sessionMap.size()]);
   }

   public void putValue(String name, Object value) {
      this.setAttribute(name, value);
   }

   public void removeValue(String name) {
      // Removes the entry without calling valueUnbound; only invalidate sends unbind events.
      sessionMap.remove(name);
   }

   public void setMaxInactiveInterval(int interval) {

   }

   public long getCreationTime() {
      return 0;
   }

   public boolean isNew() {
      return false;
   }

   public void invalidate() {
      removeSessionMapEntires();
   }

   /**
    * Each listener is told before its entry is removed, so valueUnbound still finds the attribute
    * in the map.
    */
   protected void removeSessionMapEntires() {
      for (Iterator<Map.Entry<String, Serializable>> iter = sessionMap.entrySet().iterator(); iter.hasNext();) {
         Map.Entry<String, Serializable> entry = iter.next();
         // if the entry value is a HttpSessionBindingListener, iterate through and
         // alert the stubs that their values are being removed
         if (entry.getValue() instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) entry.getValue()).valueUnbound(new HttpSessionBindingEvent(this, entry.getKey(), entry.getValue()));
         }

         // Must use iterator remove method to avoid a concurrent modification exception
         iter.remove();
      }
   }
}
