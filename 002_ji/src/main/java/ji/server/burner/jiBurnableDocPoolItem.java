/*
 * Document pool item that takes its defaults entirely from the splittable document pool item.
 */
package ji.server.burner;

import ji.streamer.splitter.jiSplittableDocumentDefaults;
import ji.streamer.splitter.jiSplittableDocumentPoolItem;

public class jiBurnableDocPoolItem extends jiSplittableDocumentPoolItem {
	public jiBurnableDocPoolItem(jiSplittableDocumentDefaults special) {
		super(special);
	}
}
