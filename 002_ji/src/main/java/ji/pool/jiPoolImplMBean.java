/*
 * Management interface reporting the pool size and a count of parallel opens.
 */
package ji.pool;

public interface jiPoolImplMBean {
	int getPoolSize();

	int getNumberOfParallelOpens();
}
