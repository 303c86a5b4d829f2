/*
 * Lists the server front-end modules and maps each to two values: the path segment that follows
 * the deploy location in its URL, and the fully qualified class name of the servlet that serves
 * it. Both mappings are switches on this constant and return null for any constant without a case;
 * GRAB_IMAGE is the only one missing from both. Some values are shared: TILE_STREAMER and TILE
 * both map to "tile", and STANDALONE_REDACTION and LEGACY_REDACTION map to the same servlet class.
 */
package com.ibm.dv.server;

import com.ibm.dv.server.docbuilder.StandaloneDocBuilderServlet;
import com.ibm.dv.server.virtual.TileServlet;

import ji.server.annotation.conversion.servlet.StandaloneAnnotConversionWorkerServlet;
import ji.server.control.ViewOneInternalUploadServlet;
import ji.server.conversion.StandaloneConversionWorkerServlet;
import ji.server.servlet.ClientEntryPointServlet;
import ji.server.servlet.ClientLoggerServlet;
import ji.server.servlet.ClientResourceServlet;
import ji.server.servlet.FileServlet;
import ji.server.servlet.FilterServlet;
import ji.streamer.servlet.StandalonePrintWorkerServlet;
import ji.streamer.servlet.StandaloneRedactionWorkerServlet;
import ji.streamer.servlet.TileStreamerServlet;
import ji.streamer.servlet.jiInternalDefaultStreamerServlet;

/**
 * All the "modules" of content that represent a piece of the server front-end.
 * @see #getModuleOp()
 * @see #getModuleClass()
 * 
 */
public enum ViewOnePlatformModule
{
  STREAMER,
  TILE_STREAMER,
  JS_ENTRYPOINT,
  FILE,
  RESOURCE,
  STANDALONE_PRINT,
  STANDALONE_REDACTION,
  LEGACY_REDACTION,
  UPLOAD,
  CLIENT_LOGGER,
  GRAB_IMAGE,
  STANDALONE_CONVERSION,
  STANDALONE_ANNOTCONVERSION,
  TILE,
  DOCBUILDER,
  CLIENTFILTER,
  /**
   * A new constant needs a case in both switches, or both methods return null for it.
   */
  ;

  /**
   * @return a String like "com" which should come after the deploy location when constructing
   *   the URL to reference this.
   */
  public String getModuleOp()
  {
    switch(this)
    {
      case STREAMER:
        return "streamer";

      // TILE also maps to "tile" but to a different servlet class, so this segment alone does not
      // identify the module.
      case TILE_STREAMER:
        return "tile";

      case JS_ENTRYPOINT:
        // The only constant whose segment is the "com" named in the method's doc.
        return "com";

      case DOCBUILDER:
        return "docbuilder";

      case RESOURCE:
        return "resource";

      case FILE:
        return "file";

      case TILE:
        return "tile";

      // The segment differs from STANDALONE_REDACTION's, yet getModuleClass returns the same
      // servlet for both.
      case LEGACY_REDACTION:
        return "redact";

      case STANDALONE_CONVERSION:
        return "standalone_conversion";

      case STANDALONE_ANNOTCONVERSION:
        return "standalone_annotconversion";

      case STANDALONE_PRINT:
        return "standalone_print";

      case STANDALONE_REDACTION:
        return "standalone_redaction";

      case UPLOAD:
        return "upload";

      case CLIENT_LOGGER:
        return "clientlog";

      case CLIENTFILTER:
        return "filter";

      // Reached only by GRAB_IMAGE.
      default:
        return null;
    }
  }

  /**
   * @return the package and class name of the servlet
   */
  public String getModuleClass()
  {
    switch(this)
    {
      case STREAMER:
        // Class.getName yields the binary name, so renaming a servlet class changes the value here
        // with no string edits.
        return jiInternalDefaultStreamerServlet.class.getName();

      case TILE_STREAMER:
        return TileStreamerServlet.class.getName();

      case JS_ENTRYPOINT:
        return ClientEntryPointServlet.class.getName();

      case FILE:
        return FileServlet.class.getName();

      case RESOURCE:
        return ClientResourceServlet.class.getName();

      case DOCBUILDER:
        return StandaloneDocBuilderServlet.class.getName();

      case TILE:
        return TileServlet.class.getName();

      case UPLOAD:
        return ViewOneInternalUploadServlet.class.getName();

      case STANDALONE_CONVERSION:
        return StandaloneConversionWorkerServlet.class.getName();
        
      case STANDALONE_ANNOTCONVERSION:
        return StandaloneAnnotConversionWorkerServlet.class.getName();
        
      case STANDALONE_PRINT:
        return StandalonePrintWorkerServlet.class.getName();
        
      case STANDALONE_REDACTION:
        return StandaloneRedactionWorkerServlet.class.getName();

      case LEGACY_REDACTION:
        return StandaloneRedactionWorkerServlet.class.getName();

      case CLIENT_LOGGER:
        return ClientLoggerServlet.class.getName();
        
      case CLIENTFILTER:
        return FilterServlet.class.getName();

      // Reached only by GRAB_IMAGE.
      default:
        return null;
    }
  }
}
