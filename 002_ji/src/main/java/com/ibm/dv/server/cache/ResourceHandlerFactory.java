/*
 * Chooses a resource handler from the ResourceHandlerConfig property. It falls back to a
 * file-based handler whenever none of the configured kinds applies.
 */
package com.ibm.dv.server.cache;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;

import ji.logging.jiLogger;
import ji.streamer.cache.BlueMixConfiguration;
import ji.streamer.cache.JCSResourceHandler;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.SQLBlobResourceHandler;
import ji.streamer.cache.SQLConfiguration;
import ji.util.jiPropertyMap;

public class ResourceHandlerFactory {
	public static ResourceHandlerFactory get() {
		return new ResourceHandlerFactory();
	}

	public ResourceHandler getResourceHandler(String id,
			jiPropertyMap properties, jiLogger logger, File tempDir,
			ScheduledExecutorService executorService) throws IOException {
		// A null or empty id yields no handler at all, not even the file fallback.
		if (id == null || id.length() == 0) {
			return null;
		}
		final String type = properties.getProperty("ResourceHandlerConfig",
				null);
		ResourceHandler handler = null;
		if (type != null) {
			SQLConfiguration sqlConfig = null;

			sqlConfig = BlueMixConfiguration
					.getSQLConfigurationFromEnvironment(logger);
			boolean sqlDisabled = properties
					.getBooleanProperty("SQLDisabled", false);

			// Order matters. A JCSResourceHandler: prefix wins first. Next, SQL settings found in
			// the environment win over the type, unless SQLDisabled is true. Only then are the
			// SQLBlob and EmbeddedSQLServer prefixes checked. Any other value leaves handler null,
			// so the file fallback is used.
			if (type.startsWith("JCSResourceHandler:")) {
				handler = new JCSResourceHandler(id, type, logger);
			} else if (sqlDisabled == false && sqlConfig != null) {
				// These puts change the caller's property map, replacing its JDBC settings with
				// the ones from the environment.
				properties.put("jdbcUrl", sqlConfig.url);
				properties.put("jdbcDriver", "com.ibm.db2.jcc.DB2Driver");
				properties.put("jdbcJdni", null);
				properties.put("jdbcUser", sqlConfig.username);
				properties.put("jdbcPass", sqlConfig.password);

				handler = new SQLBlobResourceHandler(id, type, properties,
						logger);
			} else if (type.startsWith("SQLBlob")) {
				handler = new SQLBlobResourceHandler(id, type, properties,
						logger);
			} else if (type.startsWith("EmbeddedSQLServer")) {
				properties.put("jdbcUser", null);
				properties.put("jdbcPass", null);
				properties.put("jdbcDriver", "org.h2.Driver");
				properties.put("jdbcJdni", null);
				// The embedded H2 database lives in the temp directory and has no user or
				// password.
				properties.put("jdbcUrl", "jdbc:h2:"
						+ tempDir.getAbsolutePath() + "/ResourceHandler");

				handler = new SQLBlobResourceHandler(id, type, properties,
						logger);
			}
		}
		if (handler == null) {
			handler = getFileResourceHandler(id,
					tempDir, logger, executorService);
		}
		return handler;
	}

	public ResourceHandler getFileResourceHandler(String id, File tempDir,
			jiLogger logger, ScheduledExecutorService executorService)
			throws IOException {
		return new FileResourceHandler(id, tempDir, logger, executorService);
	}

	/**
	 * Uses the directory-only constructor, with no id or logger.
	 */
	public FileResourceHandler getResourceHandlerFromFilesystem(
			File directory, ScheduledExecutorService executorService) {
		return new FileResourceHandler(directory, executorService);
	}
}
