/*
 * Builds a small table of magnifier zoom shortcuts and resolves a pressed key to a tool id. The
 * constructor maps key names to the actions "zoominmag" and "zoomoutmag" and passes that map to
 * the decoder. For each action it stores one item that holds parallel arrays of key codes and
 * modifier masks. getToolIdForKey scans those items only while the document processes keys and is
 * in magnifier mode with its options shown. With a null decoder no items are stored, so every
 * lookup returns null.
 */
package ji.document;

import java.util.Hashtable;
import java.util.Vector;

import valritor.logging.jiLogManager;

public class jiMagnifierKeyShortcutsConfig
{
	// zoom in, out
	Vector keys = new Vector();
	
	public jiMagnifierKeyShortcutsConfig(jiDocumentMenusConfig.KeyDecoder decoder, jiDocumentConfig config)
	{		
		// init keys
		if (decoder != null)
		{
			Hashtable keyMap = decoder.generateActionKeyMap(getKeyShortcuts(config));

			// Zoom in
			processAction(keyMap, "zoominmag", decoder);

			// Zoom out
			processAction(keyMap, "zoomoutmag", decoder);

		}

	}

	/**
	 * Adds an item only when the decoder finds keys for the action. Its arrays are sized to that
	 * key count, and decodeKey fills them in place.
	 */
	protected void processAction(Hashtable actionKeyMap, String actionName, jiDocumentMenusConfig.KeyDecoder decoder)
	{
		Vector keysForAction = decoder.lookupKeyShortcut(actionKeyMap, actionName);
		if (keysForAction != null)
		{
			KeyShortCutItem item = new KeyShortCutItem(actionName, keysForAction.size());
			decoder.decodeKey(keysForAction, item.hotKey, item.modifiers);
			keys.add(item);
		}
	}

    private final Hashtable getKeyShortcuts(jiDocumentConfig config)
    {
		String keyZoomIn = "S-EQUALS";
		String keyZoomOut = "S-DASH";
		
		String keyZoomInAlt, keyZoomOutAlt;
		// When DEFAULT_ZOOM_DOC is set, the keypad alternates also need shift; otherwise plain ADD
		// and SUB are bound.
		if (config.isSet(jiDocumentConfig.DEFAULT_ZOOM_DOC))
		{
			keyZoomInAlt = "S-ADD";
			keyZoomOutAlt = "S-SUB";
		}
		else
		{
			keyZoomInAlt = "ADD";
			keyZoomOutAlt = "SUB";
		}

        // Keys are key names and values are action names, so two names map to each action.
        Hashtable keys = new Hashtable();

		keys.put(keyZoomInAlt, "zoominmag");
		keys.put(keyZoomOutAlt, "zoomoutmag");
		
		keys.put(keyZoomIn, "zoominmag");
		keys.put(keyZoomOut, "zoomoutmag");
		
        return keys;
    }
    
    public void releaseResources()
    {
		keys.clear();
    }

	public final String getToolIdForKey(jiDocument document, int keyCode, int modifiers)
    {
		String result = null;
		
		if (!document.isProcessKeys())
		{
			return result;
		}
		
		if (document.isMagnifier() && document.isMagOptions())
        {

			try
			{
				if (keys != null)
				{
					for (int i = 0; i < keys.size(); i++)
					{
						KeyShortCutItem item = (KeyShortCutItem) keys.get(i);
						if (item != null && item.keyEnabled && item.hotKey != null)
						{
							for (int j = 0; j < item.hotKey.length; j++)
							{
								if (item.hotKey[j] == keyCode)
								{
									// Only the low two bits of the event modifiers are compared,
									// so 0x41 masks to 0x01 and matches an entry stored with 1. An
									// event with no modifiers matches only an entry stored with 0.
									// The first match in list order wins.
									if (modifiers != 0)
									{
										// The modifiers from Swing (SHIFT, ALT, CTRL, META) can be > 2 but we need just 1 and 2 (SHIFT + CTRL)
										int maskedModifiers = (modifiers & 0x03);
										if (maskedModifiers == item.modifiers[j])
										{
											return item.id;
										}
									}
									else
									{
										if ((item.modifiers[j]) == 0)
										{
											return item.id;
										}
									}
								}
							}
						}
					}
				}
			}
            catch (Exception e)
			{
                // Any exception during the scan is logged, and the method falls through to return
                // null.
                jiLogManager.handleException(null, e);
            }
        }
		
		return result;
	}
	
	/**
	 * Key item - defines the information for a key, this can be single or multi line with multiple HotKeys
	 * that will trigger the lookup.
	 */
	public class KeyShortCutItem
	{
		int[] hotKey;
		int[] modifiers;
		public boolean keyEnabled = true;
		private String id;

		public KeyShortCutItem(String id, int items)
		{
			this.id = id;
			hotKey = new int[items];
			modifiers = new int[items];
		}
	}
}
