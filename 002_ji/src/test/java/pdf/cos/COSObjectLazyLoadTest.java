package pdf.cos;

import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import pdf.persistence.util.COSObjectKey;

public class COSObjectLazyLoadTest
{
	/**
	 * The timeout keeps a deadlock from hanging the build.
	 */
	@Test(timeout = 10000)
	public void readerDuringLoadGetsTheLoadedObject() throws Exception
	{
		final CountDownLatch entered = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final COSObjectLazyLoad object = new COSObjectLazyLoad(new COSObjectKey(1, 0), new COSObjectLazyLoad.Loader()
		{
			@Override
			public COSBase load(COSObjectLazyLoad o) throws IOException
			{
				entered.countDown();
				try
				{
					release.await();
				}
				catch (InterruptedException e)
				{
					throw new IOException(e);
				}
				return COSInteger.ONE;
			}
		});
		Thread first = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				object.getObject();
			}
		});
		first.start();
		// The second read starts only once the first load is inside the loader.
		entered.await();
		// the first load ends only after this thread has asked too
		Thread releaser = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The delay lets the main thread call getObject while the load is still
					// blocked.
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
				}
				release.countDown();
			}
		});
		releaser.start();
		// The second reader must wait and get the loaded object.
		assertSame(COSInteger.ONE, object.getObject());
		first.join();
	}
}
