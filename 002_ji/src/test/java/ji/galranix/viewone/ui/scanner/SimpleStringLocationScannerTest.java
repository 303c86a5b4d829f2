package ji.galranix.viewone.ui.scanner;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ji.galranix.viewone.ui.scanner.SimpleStringLocationScanner.Match;

public class SimpleStringLocationScannerTest
{
	@Test
	public void decodesMatchesFromUTF16LittleEndianInput() throws Exception
	{
		SimpleStringLocationScanner scanner = new SimpleStringLocationScanner();
		scanner.add("<meta", '>');
		scanner.add("</html>", null);
		byte[] html = "<html><meta charset=utf-16></html>".getBytes(StandardCharsets.UTF_16LE);

		List<Match> matches = scanner.scan(new ByteArrayInputStream(html));

		assertEquals(2, matches.size());
		assertEquals("<meta charset=utf-16>", matches.get(0).getAllFoundString());
		assertEquals("</html>", matches.get(1).getAllFoundString());
	}

	@Test
	public void notifiesTheCallbackOfSingleCharacterMatches() throws Exception
	{
		SimpleStringLocationScanner scanner = new SimpleStringLocationScanner("x");
		final List<Long> notified = new ArrayList<Long>();
		scanner.setCallback(new SimpleStringLocationScanner.MatchFound() {
			public void match(Match match) {
				notified.add(match.getPosition());
			}

			public void cancelled() {
			}
		});

		scanner.scan(new ByteArrayInputStream("axbx".getBytes(StandardCharsets.US_ASCII)));

		assertEquals(2, notified.size());
		assertEquals(Long.valueOf(1), notified.get(0));
		assertEquals(Long.valueOf(3), notified.get(1));
	}
}
