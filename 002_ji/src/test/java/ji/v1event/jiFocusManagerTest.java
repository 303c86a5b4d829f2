package ji.v1event;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class jiFocusManagerTest
{
	@Test
	public void aConsumedEventIsNotPassedToTheLaterListeners()
	{
		List<String> called = new ArrayList<String>();
		jiFocusManager fm = new jiFocusManager("focusManagerTest");
		fm.addJavaScriptListener(e -> { called.add("first"); e.consume(); return null; });
		fm.addJavaScriptListener(e -> { called.add("second"); return null; });
		fm.fireJavaScriptEvent(new jiJavaScriptEvent(this, 1, 1, "event", 0));
		assertEquals(java.util.Arrays.asList("first"), called);
	}
}
