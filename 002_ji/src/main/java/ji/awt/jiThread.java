/*
 * Thread-like operations shared by the pooled and standard threads, plus restart and the owning
 * document id.
 */
package ji.awt;

public interface jiThread
{
	public void interrupt();
	public void join(long millis) throws InterruptedException;
	public void join() throws InterruptedException;
	public boolean isAlive();
	public void restart();
	public String getParentId();
}
