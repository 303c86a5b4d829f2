package ji.server.burner;

/**
 * Base interface for a runtime environment.
 */
public interface jiRuntimeEnvironment
{
}
