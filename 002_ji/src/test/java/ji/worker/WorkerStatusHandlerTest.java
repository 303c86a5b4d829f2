package ji.worker;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class WorkerStatusHandlerTest
{
	@Test
	public void relativeResultLinkIsResolvedAgainstTheStatusUrl() throws Exception
	{
		// The status URL carries a path and a query that the result link must not keep.
		WorkerStatusHandler handler = new WorkerStatusHandler(new URL("http://host/app/status?id=7"));
		Map<String, String> none = new HashMap<String, String>();
		handler.startElement("workstatus", none);
		handler.startElement("complete", none);
		handler.endElement("complete");
		handler.startElement("url", none);
		// A relative link: under /app/ it resolves to /app/result/7.pdf, without the query.
		handler.text("result/7.pdf");
		handler.endElement("url");
		handler.endElement("workstatus");
		handler.endDocument();
		assertEquals(new URL("http://host/app/result/7.pdf"), ((CompleteWorkerStatus) handler.status).getURL());
	}
}
