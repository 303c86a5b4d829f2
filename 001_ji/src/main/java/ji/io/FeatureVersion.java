package ji.io;

/**
 * Reports whether the legacy feature set is in effect.
 */
public interface FeatureVersion {

    boolean isLegacyFeatures();

}
