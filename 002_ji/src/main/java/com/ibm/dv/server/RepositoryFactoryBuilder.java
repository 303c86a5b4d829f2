/*
 * Picks and constructs the resource factory for a repository from its configured type string. A
 * null type, "http" or "url" gives a URL-based factory, "file" gives a file factory, and "custom"
 * hands off to the factory registered earlier through setCustomResourceFactory, held in a static
 * field shared by every caller. Any other type, or "custom" before a custom factory is registered,
 * fails with IllegalArgumentException.
 */
package com.ibm.dv.server;

import ji.logging.jiLogger;
import ji.server.repository.CustomRepositoryResourceFactory;
import ji.server.repository.URLRepositoryResourceFactory;
import ji.server.repository.jiFileRepositoryResourceFactory;
import ji.server.repository.jiRepositoryResourceFactory;
import ji.streamer.servlet.DocInfoManager;
import ji.util.CustomProtocolHandlerCache;
import ji.util.jiCaseInsensitivePropertyMap;

/**
 * The {@code RepositoryFactoryBuilder} creates a {@code jiRepositoryResourceFactory} responsible for retrieving resources for a specific repository type.
 */
public abstract class RepositoryFactoryBuilder {

    /**
     * The helpers compare these against the lowercased type, so they must stay lowercase for any
     * match to succeed.
     */
    public static final String FILE = "file";
    public static final String HTTP = "http";
    public static final String URL = "url";

    /**
     * Null until setCustomResourceFactory is called; one value serves all repositories.
     */
    private static CustomRepositoryResourceFactory customFactory;

    /**
     * Builds a {@code jiRepositoryResourceFactory} for the given repository type.
     * @param repositoryID - the identifier of the repository being configured
     * @return jiRepositoryResourceFactory
     */
    public static jiRepositoryResourceFactory createRepositoryResourceFactory(String repositoryID, String repositoryType, jiCaseInsensitivePropertyMap props, jiLogger logger, ViewOnePlatformService vo1Service, DocInfoManager docInfoManager, CustomProtocolHandlerCache protocolCache) throws Exception {
        jiRepositoryResourceFactory result = null;
        // Null is tested first because the is*Repository helpers call toLowerCase and would throw
        // NullPointerException on it.
        if (repositoryType == null) {
            result = new URLRepositoryResourceFactory(repositoryID, props, logger, vo1Service, docInfoManager, protocolCache);
        }
        else if (isFileRepository(repositoryType)) {
            result = new jiFileRepositoryResourceFactory(repositoryID, props, logger, vo1Service);
        }
        else if (isHttpRepository(repositoryType) || isURLRepository(repositoryType)) {
            result = new URLRepositoryResourceFactory(repositoryID, props, logger, vo1Service, docInfoManager, protocolCache);
        }
        else if ("custom".equals(repositoryType) && customFactory != null) {
            result = customFactory.initRepositoryResourceFactory(repositoryID, repositoryType, props, logger, vo1Service, docInfoManager, protocolCache);
        }
        else {
            // Also reached for "custom" when no custom factory has been registered.
            throw new IllegalArgumentException("Invalid repository type configured:  " + repositoryType);
        }

        return result;
    }

    /**
     * Requires a non-null type; "FILE" and "File" both match after lowercasing.
     */
    protected static boolean isFileRepository(String repositoryType) {
        return FILE.equals(repositoryType.toLowerCase());
    }

    protected static boolean isHttpRepository(String repositoryType) {
        return HTTP.equals(repositoryType.toLowerCase());
    }

    protected static boolean isURLRepository(String repositoryType) {
        return URL.equals(repositoryType.toLowerCase());
    }

    /**
     * Sets the factory used for the "custom" repository type.
     *
     * @param customFactory - the factory for custom repositories
     */
    static void setCustomResourceFactory(
            CustomRepositoryResourceFactory customFactory) {
        // Replaces any earlier factory and affects only later createRepositoryResourceFactory
        // calls.
        RepositoryFactoryBuilder.customFactory = customFactory;
    }
}
