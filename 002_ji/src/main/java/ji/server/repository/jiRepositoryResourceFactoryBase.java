package ji.server.repository;

import ji.logging.jiLogger;
import ji.server.util.jiServerModuleException;
import ji.util.jiCaseInsensitivePropertyMap;

/**
 * Provides common functionality for specific types of resource providing factories.
 * All repository resource factories should extend this class.
 *
 */
public abstract class jiRepositoryResourceFactoryBase implements jiRepositoryResourceFactory
{

	/**
	 * This is the map passed to the constructor, kept as-is; subclasses read their settings from
	 * it.
	 */
	protected final jiCaseInsensitivePropertyMap configProperties;
	protected final jiLogger logger;
	protected final String parentId;
	protected final String factoryType;

    /**
     * These are property names and values shared by subclasses; the values are compared as plain
     * strings.
     */
    public static final String BURN_RESPONSE_TYPE		= "burnResponseType";
    public static final String REDACTION_RESPONSE_TYPE  = "redactionResponseType";
    public static final String statusOnly 	    		= "statusOnly";
    public static final String statusAndImage 			= "statusAndImage";


	public jiRepositoryResourceFactoryBase(String factoryType, String parentId, jiCaseInsensitivePropertyMap props, jiLogger logger) throws jiServerModuleException
	{
		this.factoryType = factoryType;
		this.configProperties = props;
		this.logger = logger;
		this.parentId = parentId;

	}


	/**
	 * Gets the factoryType for the factory as set in the constructor.
	 *
	 * @return The factory type decorated on the concrete subclass.
	 */
	@Override
	public String getType()
	{
		return this.factoryType;
	}


	@Override
	public abstract RepositoryDocumentManager getRepositoryDocumentManager();
}
