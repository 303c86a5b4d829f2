package ji.v1event;

import static org.junit.Assert.assertFalse;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class jiDelayedEventDispatcherTest
{
	@Test
	public void terminateBeforeTheTimeoutSendsNoEvent() throws Exception
	{
		CountDownLatch sent = new CountDownLatch(1);
		new jiDelayedEventDispatcher("test", e -> sent.countDown(), 1, 60000, true).terminate();
		assertFalse(sent.await(1, TimeUnit.SECONDS));
	}
}
