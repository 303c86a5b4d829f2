package ji.util;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ji.logging.jiLogger;

import valritor.logging.jiLogManager;

/**
 * Responsible for protocol handler lookup, according to passed in
 * <code>repositoryProtocolHandlerPackages</code>.
 */
public class CustomProtocolHandlerCache {

   /**
    * Key: protocol; value: constructor. If there is no custom handler available
    * for the given protocol, then the constructor will be <code>null</code>.
    * Otherwise, the constructor is used for creating protocol handler instances.
    */
   private final Map<String, Constructor<URLStreamHandler>> cachedConstructors;
   /**
    * The package prefixes are split on commas without trimming, so a space around a comma becomes
    * part of the class name that is looked up.
    */
   private final List<String> repositoryProtocolHandlerPackages;

   public CustomProtocolHandlerCache(String repositoryProtocolHandlerPackages) {
      if (repositoryProtocolHandlerPackages == null || repositoryProtocolHandlerPackages.isEmpty()) {
         this.repositoryProtocolHandlerPackages = Collections.emptyList();
      } else {
         this.repositoryProtocolHandlerPackages = Collections.unmodifiableList(
               Arrays.asList(repositoryProtocolHandlerPackages.split(",")));
      }
      cachedConstructors = new HashMap<>();
   }

   /**
    * Returns a protocol handler instance for the given protocol, if there is any custom handler
    * available for this protocol. Otherwise, returns <code>null</code>, so that the default
    * handling for this protocol will take place.
    *
    * <p>
    * If there are any exceptions while creating the handler instance, then these exceptions
    * are logged and <code>null</code> is returned.
    * </p>
    */
   public URLStreamHandler getHandler(URI uriObject, Map<String, Serializable> params, jiLogger instanceLogger) {
      String protocol = uriObject.getScheme();
      Constructor<URLStreamHandler> constructor = null;

      boolean isTraceOn = instanceLogger != null && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET);

      if (isTraceOn) instanceLogger.log("Searching for cached constructor using protocol " + protocol + " and map " + params);

      // Lookups are cached per protocol, including misses, which are stored as null so the class
      // search runs only once per scheme.
      synchronized (cachedConstructors) {
         if (!cachedConstructors.containsKey(protocol)) {
            // The search does not stop at the first hit, so when several packages provide a
            // handler the last one found wins.
            for (String f: repositoryProtocolHandlerPackages) {
               String name = f + "." + protocol + ".Handler";
               try {
                  Class classObject = Class.forName(name);
                  try {
                     // A constructor that takes a Map is preferred, and the no-arg constructor is
                     // used only when none exists. A Throwable from either lookup counts as no
                     // handler in that package.
                     constructor = classObject.getConstructor(new Class[] {Map.class});
                     if (isTraceOn) instanceLogger.log("Found Map constructor for " + name);
                  } catch (NoSuchMethodException ex) {
                     constructor = classObject.getConstructor(new Class[] {});
                     if (isTraceOn) instanceLogger.log("Found no-arg constructor for " + name);
                  }
               } catch (Throwable t) {
                  if (isTraceOn) instanceLogger.log("Info: No handler available called " + name);
               }
            }
            cachedConstructors.put(protocol, constructor);
         } else {
            constructor = cachedConstructors.get(protocol);
         }
      }

      try {
         if (constructor == null) {
            if (isTraceOn) instanceLogger.log("Cannot find constructor on Handler for " + protocol);
            return null;
         } else if (constructor.getParameterTypes().length == 1) {
            if (isTraceOn) instanceLogger.log("Creating new handler for " + constructor.getDeclaringClass().getName() + " using map " + params);
            return constructor.newInstance(params);
         } else {
            if (isTraceOn) instanceLogger.log("Creating new handler for " + constructor.getDeclaringClass().getName());
            return constructor.newInstance();
         }
      } catch (InstantiationException ex) {
         if (instanceLogger != null) instanceLogger.log("Problem creating protocol handler instance.", ex);
         return null;
      } catch (IllegalAccessException ex) {
         if (instanceLogger != null) instanceLogger.log("Problem creating protocol handler instance.", ex);
         return null;
      } catch (InvocationTargetException ex) {
         if (instanceLogger != null) instanceLogger.log("Problem creating protocol handler instance.", ex);
         return null;
      }
   }

}
