/*
 * Keeps one viewer configuration per document id as parallel typed arrays (booleans, ints,
 * strings, string arrays, doubles, colors, longs and closed-list states), plus class-wide default
 * arrays of the same shapes. The typed Config constructors take the next slot index from their
 * type's static counter and register the Config under its lower-cased name and aliases, or add it
 * to hiddenParameters for hidden configs. Because of this, every Config constant must exist before
 * init() or initArrays() sizes the arrays. Parameter text flows from a provider through parse into
 * Config.parseInternal, which validates it and calls the typed setters on the target instance.
 * Instances live in the shared configs map keyed by parent id; the static accessors look them up
 * there and fall back to the default arrays when none is stored. Non-default values are read back
 * through isChanged, getConfigPairs and getValue for getPropertyValues, toString and writeConfig,
 * skipping blacklisted slots.
 */
package ji.document;

import java.awt.Color;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import ji.io.FeatureVersion;
import ji.logging.jiLogger;
import ji.util.jiArrayUtil;
import ji.util.jiConfig;
import ji.util.jiSHA;
import ji.util.jiURLUtils;
import ji.util.jiUtilSimple;

import valritor.logging.jiLogManager;
import valritor.util.NamesParameterProvider;
import valritor.util.jiParameterProvider;

/**
 * The constructor only runs the static init(). createNew then gives the instance its per-document
 * arrays, either through initArrays plus setDefaultValues or through copyFrom.
 */
public abstract class jiAbstractConfig {

	/*
	 * The get, containsKey and put methods are overridden to always use lower
	 * case keys when interacting with the hashtable.
	 */

	static Hashtable<String, Config> registeredParameters = new Hashtable<String, Config>() {
		// Each override lower-cases the key first, so lookups and stores ignore case; a non-String
		// key passed to get or containsKey throws ClassCastException. Methods that are not
		// overridden, such as remove and values, see the stored lower-case keys as they are.
		@Override
        public synchronized Config get(Object key) {
			return super.get(jiUtilSimple.toLowerCase((String) key));
		}

		@Override
        public synchronized boolean containsKey(Object key) {
			return super.containsKey(jiUtilSimple.toLowerCase((String) key));
		}

		@Override
        public synchronized Config put(String key, Config value) {
			return super.put(jiUtilSimple.toLowerCase(key), value);
		}

	};

	/**
	 * Object which controls viewer feature toggles.
	 */
	private static FeatureVersion featureVersion = null;

	/**
	 * Configurations that are not registered by name; their defaults are
	 * still initialised together with the registered ones.
	 */
	private static Vector<Config> hiddenParameters = new Vector<Config>();

	/*
	 * Booleans
	 */
	protected static int BOOL_INDEX_COUNTER = 0;

	/*
	 * Integers
	 */
	protected static int INT_INDEX_COUNTER = 0;

	/*
	 * Strings
	 */
	protected static int STRING_INDEX_COUNTER = 0;

	/*
	 * String Arrays
	 */
	protected static int STRING_ARRAY_INDEX_COUNTER = 0;

	/*
	 * Doubles
	 */
	protected static int DOUBLE_INDEX_COUNTER = 0;

	/*
	 * Colors
	 */
	protected static int COLOR_INDEX_COUNTER = 0;

	/*
	 * Longs
	 */
	protected static int LONG_INDEX_COUNTER = 0;

	/*
	 * Closed Lists
	 */
	protected static int CLOSED_INDEX_COUNTER = 0;

	/*
	 * Fields
	 */

	private boolean[] bools = null;

	/**
	 * Class-wide default per boolean slot, built by initDefaultValues; setDefaultValues copies
	 * from it, and isChanged and toString compare against it.
	 */
	protected static boolean[] defaultBools = null;

	/**
	 * Boolean slot indexes that getPropertyValues and writeConfig never output; built by init(),
	 * so isBlacklisted needs init() to have run first.
	 */
	private static int[] blackListBools;

	/**
	 * Per-document values indexed by IntegerConfig.index. The array is null until initArrays or
	 * copyFrom runs, and null again after releaseResources.
	 */
	private int[] ints = null;

	protected static int[] defaultInts = null;

	private static int[] blackListInts;

	private String[] strs = null;

	protected static String[] defaultStrs = null;

	private static int[] blackListStrs;

	/**
	 * Each element is a whole array replaced by setStrArray; after setDefaultValues an element can
	 * be the very same array object as in defaultStrArrays.
	 */
	private String[][] stringArrays = null;

	protected static String[][] defaultStrArrays = null;

	private static int[] blackListStrArrays;

	private double[] doubles = null;

	protected static double[] defaultDoubles = null;

	private static int[] blackListDoubles;

	/**
	 * NamedColor wrappers keep a literal name such as none next to a null color; setDefaultValues
	 * fills every slot with a non-null wrapper, which ColorConfig.isChanged and getValue
	 * dereference.
	 */
	private NamedColor[] colors = null;

	protected static Color[] defaultColors = null;

	private static int[] blackListColors;

	private long[] longs = null;

	protected static long[] defaultLongs = null;

	private static int[] blackListLongs;

	/**
	 * Per ClosedStringListConfig, the index of the chosen entry in that config's listValues.
	 */
	private int[] closedList = null;

	protected static int[] defaultClosedList = null;

	private static int[] blackListClosedList;

	/*
	 * Guards the one-time initialisation of defaults and blacklists.
	 */

	private static PropertiesSet propertiesSet = new PropertiesSet();

	/* configuration hashtable */
	protected static Map<String, jiDocumentConfig> configs = new HashMap<String, jiDocumentConfig>();

	/**
	 * Key of this instance in the configs map; releaseResources removes that entry.
	 */
	protected String parentId;

	/**
	 * Cached hex digest from getHash; every typed setter and setDefaultValues reset it to null so
	 * the next getHash recomputes it.
	 */
	private String hash;

	/**
	 * Carried over by copyFrom and printed in the toString header; nothing else here reads it.
	 */
	private URL codebase;

	public static final String viewerConfig = "viewerConfig";

	private static boolean toLower = true;
	/**
	 * Returned by getRootNode as the name of the root element for written configurations.
	 */
	private static final String rootNode = "documentConfig";
	private static final String trueStr = "true";
	private static final String falseStr = "false";

	/**
	 * Sets a FeatureVersion to control viewer feature toggles.
	 * 
	 * @param _fv
	 */
	public static void setFeatureVersion(FeatureVersion _fv) {
		featureVersion = _fv;
	}

	/**
	 * Convenience method which checks the underlying FeatureVersion to see if
	 * the viewer should use legacy features and configuration options. If the
	 * FeatureVersion is null, returns true.
	 */
	public static boolean isLegacy() {
		return (featureVersion == null ? true : featureVersion
				.isLegacyFeatures());
	}

	/**
	 * Digests the per-document values in a fixed order: colors, ints, closed lists, booleans,
	 * longs, doubles, strings, string arrays. Reordering the loops changes every hash. Requires
	 * live arrays, so calling it after releaseResources throws NullPointerException.
	 */
	public String getHash() throws UnsupportedEncodingException {
		// The cache is valid until a setter clears it, so repeated calls on an unchanged config
		// reuse one string.
		if (hash == null) {
			jiSHA digest = new jiSHA();
			byte[] buf = new byte[8];
			// Colors go in as big-endian ARGB: getRGB 0xFF102030 yields bytes FF 10 20 30. A slot
			// whose color is null (for example set to none) adds nothing.
			for (int i = 0; i < colors.length; i++) {
				Color c = colors[i].color;
				if (c != null) {
					final int rgb = c.getRGB();
					int bufPos = 0;
					buf[bufPos++] = (byte) (rgb >> 24);
					buf[bufPos++] = (byte) ((rgb >> 16) & 0xff);
					buf[bufPos++] = (byte) ((rgb >> 8) & 0xff);
					buf[bufPos++] = (byte) (rgb & 0xff);
					// buf.length / 2 is 4, so just the four bytes written above reach the digest.
					digest.update(buf, 0, buf.length / 2);
				}
			}
			// Ints and, below, closed-list indexes use the same four-byte big-endian layout, e.g.
			// 258 becomes 00 00 01 02.
			for (int i = 0; i < ints.length; i++) {
				int val = ints[i];
				int bufPos = 0;
				buf[bufPos++] = (byte) (val >> 24);
				buf[bufPos++] = (byte) ((val >> 16) & 0xff);
				buf[bufPos++] = (byte) ((val >> 8) & 0xff);
				buf[bufPos++] = (byte) (val & 0xff);
				digest.update(buf, 0, buf.length / 2);
			}
			for (int i = 0; i < closedList.length; i++) {
				int val = closedList[i];
				int bufPos = 0;
				buf[bufPos++] = (byte) (val >> 24);
				buf[bufPos++] = (byte) ((val >> 16) & 0xff);
				buf[bufPos++] = (byte) ((val >> 8) & 0xff);
				buf[bufPos++] = (byte) (val & 0xff);
				digest.update(buf, 0, buf.length / 2);
			}
			// One byte per boolean, 1 for true and 0 for false.
			for (int i = 0; i < bools.length; i++) {
				digest.update((byte) (bools[i] ? 1 : 0));
			}
			for (int i = 0; i < longs.length; i++) {
				long val = longs[i];
				int bufPos = 0;
				buf[bufPos++] = (byte) (val >> 56);
				buf[bufPos++] = (byte) ((val >> 48) & 0xff);
				buf[bufPos++] = (byte) ((val >> 40) & 0xff);
				buf[bufPos++] = (byte) ((val >> 32) & 0xff);
				buf[bufPos++] = (byte) ((val >> 24) & 0xff);
				buf[bufPos++] = (byte) ((val >> 16) & 0xff);
				buf[bufPos++] = (byte) ((val >> 8) & 0xff);
				buf[bufPos++] = (byte) (val & 0xff);
				digest.update(buf, 0, buf.length / 2);
			}
			for (int i = 0; i < doubles.length; i++) {
				// serialize the whole and the fractional part as integers
				int w = (int) Math.floor(doubles[i]);
				int val = w;
				int bufPos = 0;
				buf[bufPos++] = (byte) (val >> 24);
				buf[bufPos++] = (byte) ((val >> 16) & 0xff);
				buf[bufPos++] = (byte) ((val >> 8) & 0xff);
				buf[bufPos++] = (byte) (val & 0xff);
				digest.update(buf, 0, buf.length / 2);

				int f = (int) (doubles[i] - w);
				val = f;
				bufPos = 0;
				buf[bufPos++] = (byte) (val >> 24);
				buf[bufPos++] = (byte) ((val >> 16) & 0xff);
				buf[bufPos++] = (byte) ((val >> 8) & 0xff);
				buf[bufPos++] = (byte) (val & 0xff);
				digest.update(buf, 0, buf.length / 2);
			}
			// Strings go in as UTF-8 bytes with no separator between them, and null entries are
			// skipped.
			for (int i = 0; i < strs.length; i++) {
				if (strs[i] != null) {
					digest.update(strs[i].getBytes("UTF-8"));
				}
			}
			// Each non-null element of each non-null array is appended in order, again without
			// separators.
			for (int i = 0; i < stringArrays.length; i++) {
				String[] val = stringArrays[i];
				if (val != null) {
					for (int j = 0; j < val.length; j++) {
						if (val[j] != null) {
							digest.update(val[j].getBytes("UTF-8"));
						}
					}
				}
			}
			// jiURLUtils.hex is applied to each digest byte in turn and the pieces are
			// concatenated into the cached hash.
			byte[] _hash = digest.digest();
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < _hash.length; i++) {
				buffer.append(jiURLUtils.hex(_hash[i]));
			}
			hash = buffer.toString();
		}
		return hash;
	}

	/**
	 * Sizes each array from the current type counter; contents stay zero or null until
	 * setDefaultValues or copyFrom fills them. A Config constructed after this call has no slot
	 * here.
	 */
	private void initArrays() {
		this.colors = new NamedColor[COLOR_INDEX_COUNTER];
		this.bools = new boolean[BOOL_INDEX_COUNTER];
		this.doubles = new double[DOUBLE_INDEX_COUNTER];
		this.ints = new int[INT_INDEX_COUNTER];
		this.strs = new String[STRING_INDEX_COUNTER];
		this.stringArrays = new String[STRING_ARRAY_INDEX_COUNTER][];
		this.longs = new long[LONG_INDEX_COUNTER];
		this.closedList = new int[CLOSED_INDEX_COUNTER];
	}

	/**
	 * Runs the static init() so the default arrays exist before any getter falls back to them.
	 * Failures are only printed, and the per-document arrays are not allocated here.
	 */
	protected jiAbstractConfig(String parentId) {
		this.parentId = parentId;
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same as createNew(_parentId, true, null): a default-valued config stored under _parentId.
	 */
	public static jiConfig createNew(String _parentId) {
		return createNew(_parentId, true, null);
	}

	/**
	 * With makeKey false the config is built with defaults but not stored, so getDocumentConfig
	 * will not return it.
	 */
	public static jiConfig createNew(String _parentId, boolean makeKey) {
		return createNew(_parentId, makeKey, null);
	}

	/**
	 * Builds a jiConfig for _parentId. It is either filled from the defaults or copied from
	 * aNewConfig, and then optionally stored in configs.
	 */
	public static jiConfig createNew(String _parentId, boolean makeKey,
			jiAbstractConfig aNewConfig) {
		jiConfig config = new jiConfig(_parentId);
		// initArrays must precede setDefaultValues, which writes into the arrays it allocates. The
		// copy branch relies on copyFrom allocating arrays itself when bools is still null.
		if (aNewConfig == null) {
			((jiAbstractConfig) config).initArrays();
			config.setDefaultValues();
		} else {
			config.copyFrom(aNewConfig);
		}

		// A null id or makeKey false leaves the config unstored. A stored config replaces any
		// earlier one for the same id without releasing it.
		if (_parentId != null && makeKey && configs != null) {
			synchronized (configs) {
				configs.put(_parentId, config);
			}
		}
		return config;
	}

	/**
	 * Stores config under parentId, replacing any earlier entry; a null id is ignored.
	 */
	public static synchronized void saveConfig(String parentId,
			jiDocumentConfig config) {
		if (parentId != null && configs != null) {
			synchronized (configs) {
				configs.put(parentId, config);
			}
		}
	}

	/**
	 * Lookup only; returns null when nothing is stored for the id.
	 */
	public static jiDocumentConfig getDocumentConfig(String _parentId) {
		return getDocumentConfig(_parentId, false);
	}

	/**
	 * With useDefaultConfig false this only reads the map. With it true, a missing id gets a new
	 * default config that is stored, so later lookups return that same object.
	 */
	public static jiDocumentConfig getDocumentConfig(String _parentId,
			boolean useDefaultConfig) {
		jiDocumentConfig config = null;
		if (_parentId != null) {
			if (configs != null) {
				synchronized (configs) {
					config = configs.get(_parentId);
					if (config == null && useDefaultConfig) {
						// Save the config so future references point to the
						// same config; release() removes it again.
						config = createNew(_parentId, true);
					}
				}
			}
		} else if (useDefaultConfig) {
			// Without an id, each call builds a fresh default-valued config that is never stored.
			config = createNew(null, false);
		}
		return config;
	}

	/**
	 * Copies codebase and all typed values from fromConfig, whose arrays must still be live. The
	 * first branch allocates arrays sized like the source. The second copies into the existing
	 * arrays using this instance's lengths, so the source arrays must be at least as long. Color
	 * slots share the source's NamedColor objects, whose fields are final. Each inner string array
	 * is copied.
	 */
	public final void copyFrom(jiAbstractConfig fromConfig) {
		if (fromConfig != null) {
			this.codebase = fromConfig.codebase;
			if (bools == null) {
				bools = java.util.Arrays.copyOf(fromConfig.bools,
						fromConfig.bools.length);
				ints = java.util.Arrays.copyOf(fromConfig.ints,
						fromConfig.ints.length);
				strs = java.util.Arrays.copyOf(fromConfig.strs,
						fromConfig.strs.length);
				colors = java.util.Arrays.copyOf(fromConfig.colors,
						fromConfig.colors.length);
				doubles = java.util.Arrays.copyOf(fromConfig.doubles,
						fromConfig.doubles.length);
				longs = java.util.Arrays.copyOf(fromConfig.longs,
						fromConfig.longs.length);
				closedList = java.util.Arrays.copyOf(fromConfig.closedList,
						fromConfig.closedList.length);
				stringArrays = new String[fromConfig.stringArrays.length][];
				for (int i = 0; i < fromConfig.stringArrays.length; i++) {
					if (fromConfig.stringArrays[i] != null) {
						stringArrays[i] = java.util.Arrays.copyOf(
								fromConfig.stringArrays[i],
								fromConfig.stringArrays[i].length);
					}
				}
			} else {
				System.arraycopy(fromConfig.bools, 0, bools, 0, bools.length);
				System.arraycopy(fromConfig.ints, 0, ints, 0, ints.length);
				System.arraycopy(fromConfig.strs, 0, strs, 0, strs.length);
				System.arraycopy(fromConfig.colors, 0, colors, 0, colors.length);
				System.arraycopy(fromConfig.doubles, 0, doubles, 0,
						doubles.length);
				System.arraycopy(fromConfig.longs, 0, longs, 0, longs.length);
				System.arraycopy(fromConfig.closedList, 0, closedList, 0,
						closedList.length);
				// In this branch a null source entry leaves this config's own entry as it was.
				for (int i = 0; i < fromConfig.stringArrays.length; i++) {
					if (fromConfig.stringArrays[i] != null) {
						stringArrays[i] = java.util.Arrays.copyOf(
								fromConfig.stringArrays[i],
								fromConfig.stringArrays[i].length);
					}
				}
			}
		}
	}

	/**
	 * No bounds check here: an index past the array throws ArrayIndexOutOfBoundsException.
	 */
	protected boolean isSet(int _index) {
		return this.bools[_index];
	}

	/**
	 * True when the closed-list slot holds the list index checkState.
	 */
	protected boolean isSet(int _index, int checkState) {
		return closedList[_index] == checkState;
	}

	/**
	 * Has no effect when no config is stored for parentId; setBoolean ignores indexes beyond the
	 * boolean count.
	 */
	public static void set(String parentId, BooleanConfig booleanConfig,
			boolean value) {
		jiAbstractConfig config = getDocumentConfig(parentId);
		if (config != null) {
			config.setBoolean(booleanConfig.index, value);
		}
	}

	/**
	 * With no stored config the answer comes from defaultBools. The init() call ensures that array
	 * exists even if no config was ever created.
	 */
	protected static final boolean isSet(String parentId, int _index) {
		boolean toReturn = false;
		jiAbstractConfig config = getDocumentConfig(parentId);
		if (config != null)
			toReturn = config.isSet(_index);
		else {
			init();
			toReturn = defaultBools[_index];
		}
		return toReturn;
	}

	/**
	 * Same fallback pattern for closed lists: compares the default list index with _state when no
	 * config is stored.
	 */
	protected static final boolean isSet(String parentId, int _index, int _state) {
		boolean toReturn = false;
		jiAbstractConfig config = getDocumentConfig(parentId);
		if (config != null)
			toReturn = config.isSet(_index, _state);
		else {
			init();
			toReturn = defaultClosedList[_index] == _state;
		}
		return toReturn;
	}

	public static String getStr(String parentId, StringConfig sc) {
		return getStr(parentId, sc.index);
	}

	/**
	 * Returns the stored config's string, or the class default when nothing is stored under
	 * parentId, including a null id.
	 */
	protected static String getStr(String parentId, int _index) {
		String toReturn = null;
		jiAbstractConfig config = getDocumentConfig(parentId);
		if (config != null)
			toReturn = config.getStr(_index);
		else {
			init();
			toReturn = defaultStrs[_index];
		}
		return toReturn;
	}

	/**
	 * Looks up without creating, so releasing an unknown or null id does nothing.
	 */
	public static final void release(String parentId) {
		if (parentId != null) {
			jiDocumentConfig config = getDocumentConfig(parentId);
			if (config != null) {
				config.releaseResources();
			}
		}
	}

	/**
	 * Removes this instance from configs and drops its arrays. Afterwards the guarded getters log
	 * and return null or 0, and isSet(BooleanConfig) returns false. copyFrom can refill the
	 * instance because it reallocates when bools is null.
	 */
	public final void releaseResources() {
		log(this.parentId, "Releasing config resources");
		synchronized (configs) {
			configs.remove(this.parentId);
		}
		this.colors = null;
		this.bools = null;
		this.strs = null;
		this.ints = null;
		this.stringArrays = null;
		this.doubles = null;
		this.longs = null;
		this.closedList = null;
	}

	protected static void releaseStaticResources() {
	}

	/**
	 * Indexes at or above BOOL_INDEX_COUNTER are ignored. A negative index or released arrays
	 * throw, since this setter has no catch.
	 */
	protected void setBoolean(int _index, boolean _value) {
		if (_index < BOOL_INDEX_COUNTER) {
			this.hash = null;
			this.bools[_index] = _value;

		}
	}

	/**
	 * Stores a new NamedColor copied from _color, or null to clear the slot. Errors such as
	 * released arrays or a negative index are logged through handleException rather than thrown.
	 */
	protected void setColor(int _index, NamedColor _color) {
		try {
			if (_index < COLOR_INDEX_COUNTER) {
				this.hash = null;
				if (_color == null) {
					this.colors[_index] = null;
				} else {
					this.colors[_index] = new NamedColor(_color);
				}

			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId,e);
		}
	}

	/**
	 * A null value clears the slot; otherwise a new String with the same characters is stored.
	 */
	protected void setStr(int _index, String _newVal) {
		try {
			if (_index < STRING_INDEX_COUNTER) {
				this.hash = null;
				if (_newVal == null) {
					this.strs[_index] = null;
				} else {
					this.strs[_index] = new String(_newVal);
				}

			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId,e);
		}
	}

	/**
	 * Indexes at or above the string count give null; errors such as released arrays are logged
	 * and also give null.
	 */
	protected String getStr(int _index) {
		try {
			if (_index >= STRING_INDEX_COUNTER) {
				return null;
			}
			return this.strs[_index];
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId,e);
			return null;
		}
	}

	/**
	 * Falls back to defaultColors when no config is stored, which returns a plain Color, not a
	 * NamedColor.
	 */
	public static Color getColor(String parentId, ColorConfig cc) {
		Color toReturn = null;
		jiAbstractConfig config = getDocumentConfig(parentId);
		if (config != null)
			toReturn = config.getColor(cc.index);
		else {
			init();
			toReturn = defaultColors[cc.index];
		}
		return toReturn;
	}

	public Color getColor(ColorConfig cc) {
		return getColor(cc.index);
	}

	public void setColor(ColorConfig cc, NamedColor color) {
		setColor(cc.index, color);
	}

	/**
	 * Unwraps the NamedColor, so a slot set to none and an empty slot both give null.
	 */
	protected Color getColor(int _index) {
		Color toReturn = null;
		NamedColor namedColor = getNamedColor(_index);
		if (namedColor != null) {
			toReturn = namedColor.color;
		}
		return toReturn;
	}

	protected NamedColor getNamedColor(int _index) {
		try {
			if (_index >= COLOR_INDEX_COUNTER) {
				return null;
			}
			return this.colors[_index];
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId,e);
			return null;
		}

	}

	/**
	 * Returns the stored config's long, or the class default when no config is stored for
	 * parentId.
	 */
	public static long getLong(String parentId, LongConfig lc) {
		long toReturn = 0L;
		jiAbstractConfig config = getDocumentConfig(parentId);
		if (config != null)
			toReturn = config.getLong(lc.index);
		else {
			init();
			toReturn = defaultLongs[lc.index];
		}
		return toReturn;
	}

	public long getLong(LongConfig lc) {
		return getLong(lc.index);
	}

	/**
	 * Has no effect when no config is stored for parentId.
	 */
	public static void setLong(String parentId, LongConfig lc, long value) {
		jiAbstractConfig config = getDocumentConfig(parentId);
		if (config != null)
			config.setLong(lc.index, value);
	}

	public void setLong(LongConfig lc, long value) {
		setLong(lc.index, value);
	}

	/**
	 * Indexes at or above LONG_INDEX_COUNTER are ignored; other failures are logged, not thrown.
	 */
	protected void setLong(int index, long value) {
		try {
			if (index < LONG_INDEX_COUNTER) {
				this.hash = null;
				this.longs[index] = value;
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId,e);
		}

	}

	/**
	 * Out-of-range indexes give 0; errors such as released arrays are logged and give 0.
	 */
	protected long getLong(int _index) {
		try {
			if (_index >= LONG_INDEX_COUNTER) {
				return 0L;
			}
			return longs[_index];
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId,e);
			return 0L;
		}
	}

	protected void setInt(int _index, int _newVal) {
		try {
			if (_index < INT_INDEX_COUNTER) {
				this.hash = null;
				this.ints[_index] = _newVal;
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId,e);
		}

	}

	/**
	 * Falls back to defaultInts, which holds the legacy or current default chosen when init() last
	 * built the defaults.
	 */
	protected static int getInt(String parentId, int _index) {
		int toReturn = 0;
		jiAbstractConfig config = getDocumentConfig(parentId);
		if (config != null)
			toReturn = config.getInt(_index);
		else {
			init();
			toReturn = defaultInts[_index];
		}
		return toReturn;
	}

	protected int getInt(int _index) {
		try {
			if (_index >= INT_INDEX_COUNTER) {
				return 0;
			}
			return this.ints[_index];
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId,e);
			return 0;
		}

	}

	/**
	 * Stores the caller's array itself, not a copy.
	 */
	private void setStrArray(int _index, String[] _newVal) {
		try {
			if (_index < STRING_ARRAY_INDEX_COUNTER) {
				this.hash = null;
				this.stringArrays[_index] = _newVal;
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId,e);
		}
	}

	/**
	 * Returns the stored array itself, so a caller writing into it changes this config directly.
	 */
	protected String[] getStrArray(int _index) {
		try {
			if (_index >= STRING_ARRAY_INDEX_COUNTER) {
				return null;
			}
			return stringArrays[_index];
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId,e);
			return null;
		}
	}

	/**
	 * Returns null for a negative or too-large index. When the stored array is null, length throws
	 * NullPointerException, which is logged and also gives null. Example: stored {"a","b"},
	 * arrayIndex 1 gives "b" and arrayIndex 2 gives null.
	 */
	private final String getStrArrayValue(int _index, int arrayIndex) {
		try {
			if (_index < 0 || arrayIndex < 0
					|| _index >= STRING_ARRAY_INDEX_COUNTER
					|| stringArrays[_index].length <= arrayIndex) {
				return null;
			} else {
				return stringArrays[_index][arrayIndex];
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId,e);
			return null;
		}
	}

	private final void setStrArrayValue(int _index, int arrayIndex,
			String _newVal) {
		try {
			if (_index < STRING_ARRAY_INDEX_COUNTER) {
				this.hash = null;
				stringArrays[_index][arrayIndex] = _newVal;
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId,e);
		}
	}

	/**
	 * Indexes at or above DOUBLE_INDEX_COUNTER are ignored; other failures are logged, not thrown.
	 */
	protected void setDouble(int _index, double _newVal) {
		try {
			if (_index < DOUBLE_INDEX_COUNTER) {
				this.hash = null;
				this.doubles[_index] = _newVal;
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId,e);
		}

	}

	private double getDouble(int _index) {
		try {
			if (_index >= DOUBLE_INDEX_COUNTER) {
				return 0.0;
			}
			return doubles[_index];
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId,e);
			return 0.0;
		}
	}

	/**
	 * Clears the flag so the next init() rebuilds defaults and blacklists from the current
	 * registry. For example, after setFeatureVersion changes isLegacy, defaultInts picks up the
	 * matching IntegerConfig default. Existing instances keep their values until setDefaultValues
	 * runs on them.
	 */
	protected static void reinit() {

		propertiesSet.value = false;
		init();

	}

	/**
	 * Runs the body once, under the propertiesSet lock, until reinit clears the flag; repeated
	 * calls are cheap. Building the blacklists reads jiDocumentConfig constants, so that class is
	 * initialised here if it was not already.
	 */
	protected static void init() {
		synchronized (propertiesSet) {
			if (!propertiesSet.value) {
				initDefaultValues();
				blackListBools = new int[] {
						jiDocumentConfig.ROUTE_DOCS.getIndex(),
						jiDocumentConfig.SEND_VIEWER_CONFIG.getIndex(),
						jiDocumentConfig.OBFUSCATE.getIndex(),
						jiDocumentConfig.VIEWONE_SERVER_CHECK.getIndex(),
						jiDocumentConfig.KEEPSCROLL.getIndex(),
						jiDocumentConfig.ENABLE_SCROLL.getIndex(),
						jiDocumentConfig.PRINT_USE_MANUAL_DOWNLOAD.getIndex(),
						jiDocumentConfig.SHOW_PRINT_OPTIONS_DIALOG.getIndex() };

				blackListInts = new int[] {
						jiDocumentConfig.VIEWONE_SERVER_CHECK_RETRY.getIndex(),
						jiDocumentConfig.TILE_X_SIZE.getIndex(),
						jiDocumentConfig.TILE_Y_SIZE.getIndex(),
						jiDocumentConfig.TOOLBAR_SIZE.getIndex(),
						jiDocumentConfig.PREFETCH_PARAM.getIndex(),
						jiDocumentConfig.CLIENT_PREFETCH_PARAM.getIndex() };

				blackListStrs = new int[] {
						jiDocumentConfig.BURNER_URL.getIndex(),
						jiDocumentConfig.DOCUMENT_COOKIES.getIndex(),
						jiDocumentConfig.DOCUMENT_WINDOW_COOKIES.getIndex(),
						jiDocumentConfig.ROUTE_DOCS_TARGET.getIndex(),
						jiDocumentConfig.STREAMER_URL.getIndex(),
						jiDocumentConfig.DESIGN_PACKAGE.getIndex() };
				// Empty lists mean no double, long or color slot is ever blacklisted.
				blackListDoubles = new int[] {};
				blackListLongs = new int[] {};
				blackListColors = new int[] {};
				blackListStrArrays = new int[] {
						jiDocumentConfig.REDACT_ALLOW_MIME_TYPE.getIndex(),
						jiDocumentConfig.REDACT_DENY_MIME_TYPE.getIndex() };
				blackListClosedList = new int[] { jiDocumentConfig.ANN_TOOLBAR_MODE
						.getIndex() };

				// Set last, so a failure above leaves the flag false and the next init() tries
				// again.
				propertiesSet.value = true;

			}
		}
	}

	/**
	 * True when aspectName equals allAspectNames or, if that contains a comma, one of its
	 * comma-separated tokens. An empty or null list gives false, and matching is case-sensitive.
	 */
	private static final boolean checkName(String allAspectNames,
			String aspectName) {
		boolean ret = false;
		if (!jiUtilSimple.isEmpty(allAspectNames)) {
			if (allAspectNames.indexOf(',') > -1) {
				StringTokenizer st = new StringTokenizer(allAspectNames, ",");
				String curName;
				while (st.hasMoreTokens()) {
					curName = st.nextToken();
					if (!jiUtilSimple.isEmpty(curName)
							&& curName.equals(aspectName)) {
						ret = true;
						break;
					}
				}
			} else {
				ret = allAspectNames.equals(aspectName);
			}
		}
		return ret;
	}

	/**
	 * Case-insensitive thanks to the registry's overrides; for array configs the registered key
	 * ends in <>.
	 */
	public static final boolean isPropertyName(String name) {
		return registeredParameters.containsKey(name);
	}

	/**
	 * Turns a map of parameter names to values into a provider and parses it. Every key and value
	 * must be a String, or the casts throw ClassCastException.
	 */
	public final void setProperties(Map<?, ?> props) {
		init();
		if (props != null) {
			// Keys are lower-cased so that any case in props matches the lower-cased registry
			// keys.
			final Map lcValues = new HashMap();
			Iterator i = props.entrySet().iterator();
			Map.Entry e;
			while (i.hasNext()) {
				e = (Map.Entry) i.next();
				lcValues.put(jiUtilSimple.toLowerCase((String) e.getKey()),
						(String) e.getValue());
			}
			// Config.parse asks for names in their declared case, so the lookup tries the exact
			// name first and then its lower-case form.
			NamesParameterProvider provider = new NamesParameterProvider() {

				public String getParameterWithDefault(String name, String _default) {
					String ret = _default;
					if (lcValues.containsKey(name)) {
						ret = (String) lcValues.get(name);
					} else {
						// fall back to the lower-case key, as that is what
						// the lcValues keys were created as.
						final String lcName = jiUtilSimple.toLowerCase(name);
						if (lcValues.containsKey(lcName)) {
							ret = (String) lcValues.get(lcName);
							// add old-case as an alias for a quick way to get it
							// later
							lcValues.put(name, ret);
						}
					}
					return ret;
				}

				public Iterator<String> namesIterator() {
					// Iterates a snapshot of the keys, because getParameterWithDefault adds alias
					// keys to lcValues while parse is still iterating; a live key iterator would
					// then throw ConcurrentModificationException.
					final HashSet set = new HashSet<String>(lcValues.keySet());
					final Iterator delegate = set.iterator();
					return delegate;
				}

			};
			this.parse(provider);
		}
	}

	/**
	 * Used only for display in getPropertyValues. It replaces two fixed substrings of the name
	 * with marker text; the first is kept when the matching jiDocumentConfig boolean is set for
	 * parentId. Matching is case-sensitive, and a null name comes back as null.
	 */
	private String sanity(String name, String parentId) {
		String value = name;
		if (value == null) {
			return value;
		} else {
			if (value.indexOf("filenet") > -1) {
				if (!jiDocumentConfig.isSet(parentId,
						jiDocumentConfig.FILENET)) {
					value = jiUtilSimple.strReplace(value, "filenet", "*oem1*");
				}
			}
			if (value.indexOf("iconect") > -1) {
				value = jiUtilSimple.strReplace(value, "iconect", "*oem2*");
			}
		}
		return value;
	}

	/**
	 * Reset all of the config properties and set any new ones as expressed in
	 * the hashtable.
	 * 
	 * @param props
	 */
	public void reset(Hashtable props) {
		// Resets to defaults first, so any parameter missing from props ends up at its default
		// rather than its previous value.
		setDefaultValues();
		if (props != null) {
			setProperties(props);
		}
	}

	/**
	 * Empty or null names give null; the lookup ignores case. Array configs are registered with a
	 * trailing <>, so a plain array name is not found.
	 */
	public static Config getConfigFromName(String name) {
		Config config = null;
		if (!jiUtilSimple.isEmpty(name)) {
			config = registeredParameters.get(name);
		}
		return config;
	}

	/**
	 * Lists each non-blacklisted parameter that differs from its default as "dc: index: name =
	 * value", one line each; for example, int slot 3 named x holding 5 gives "dc: 3: x = 5". A
	 * null value prints as an empty string.
	 */
	public final String getPropertyValues() {
		StringBuffer sb = new StringBuffer();
		Iterator iter = registeredParameters.values().iterator();
		Config curConfig = null;
		int index = -1;

		while (iter.hasNext()) {
			curConfig = (Config) iter.next();
			index = curConfig.getIndex();

			// Array configs expand through getConfigPairs into one line per element, named with a
			// 1-based suffix.
			if (!curConfig.isBlacklisted() && curConfig.isChanged(this)) {
				Enumeration e = curConfig.getConfigPairs(this);

				while (e.hasMoreElements()) {
					Config parse = (Config) e.nextElement();
					String configName = parse.getName();
					Object value = parse.getValue(this);
					String stringVal = (value == null ? "" : value.toString());

					sb.append("dc: " + parse.getIndex() + ": "
							+ sanity(configName, this.parentId) + " = "
							+ stringVal + "\n");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * The writer decides the format; it is flushed right after writing.
	 */
	public void streamNonDefaultParamsAsXML(IConfigWriter writer)
			throws Exception {
		writer.write(this);
		writer.flush();
	}

	public final static String getRootNode() {
		return rootNode;
	}

	/**
	 * Lists non-default booleans, ints, doubles, strings and string arrays after a header with
	 * parentId and codebase, one per CRLF-terminated line. Colors, longs and closed lists are not
	 * listed. The registry is iterated once per type, and a Config registered under several keys
	 * is visited once per key.
	 */
	@Override
	public String toString() {
		String SEPARATOR = " = ";
		String NEWLINE = "\r\n";
		Iterator iter = null;
		StringBuffer out = new StringBuffer();
		Config parameter = null;
		int index = -1;

		out.append("Viewer Configuration for ");
		out.append(this.parentId);
		out.append(" at codebase ");
		out.append(this.codebase);
		out.append(NEWLINE);

		// boolean values
		iter = registeredParameters.values().iterator();
		while (iter.hasNext()) {
			parameter = (Config) iter.next();
			if (parameter instanceof BooleanConfig) {
				index = parameter.getIndex();
				// Boolean lines print the literal true or false text.
				if (this.bools[index] == defaultBools[index]) {
					continue;
				}
				out.append(parameter.getName());
				out.append(SEPARATOR);
				out.append(this.bools[index] ? trueStr : falseStr);
				out.append(NEWLINE);
			}
		}

		// Integer values
		iter = registeredParameters.values().iterator();
		while (iter.hasNext()) {
			parameter = (Config) iter.next();
			if (parameter instanceof IntegerConfig) {
				index = parameter.getIndex();
				if (this.ints[index] == defaultInts[index]) {
					continue;
				}
				out.append(parameter.getName());
				out.append(SEPARATOR);
				out.append(Integer.toString(this.ints[index]));
				out.append(NEWLINE);
			}
		}

		// Double values
		iter = registeredParameters.values().iterator();
		while (iter.hasNext()) {
			parameter = (Config) iter.next();
			if (parameter instanceof DoubleConfig) {
				index = parameter.getIndex();
				if (this.doubles[index] == defaultDoubles[index]) {
					continue;
				}
				out.append(parameter.getName());
				out.append(SEPARATOR);
				out.append(Double.toString(this.doubles[index]));
				out.append(NEWLINE);
			}
		}

		// String values
		iter = registeredParameters.values().iterator();
		while (iter.hasNext()) {
			parameter = (Config) iter.next();
			if (parameter instanceof StringConfig) {
				index = parameter.getIndex();
				// A null string is skipped even when its default is not null.
				if (this.strs[index] == null
						|| this.strs[index].equals(defaultStrs[index])) {
					continue;
				}
				out.append(parameter.getName());
				out.append(SEPARATOR);
				out.append(this.strs[index]);
				out.append(NEWLINE);
			}
		}

		// String Array values
		iter = registeredParameters.values().iterator();
		while (iter.hasNext()) {
			parameter = (Config) iter.next();
			if (parameter instanceof StringArrayConfig) {
				index = parameter.getIndex();
				// jiArrayUtil.isEqual decides whether the array matches its default; a null array
				// is skipped.
				if (this.stringArrays[index] == null
						|| jiArrayUtil.isEqual(this.stringArrays[index],
								defaultStrArrays[index])) {
					continue;
				}
				out.append(parameter.getName());
				out.append(SEPARATOR);
				// Elements are joined with "; ", e.g. {"a","b"} prints as a; b.
				boolean hasValue = false;
				for (int i = 0; i < this.stringArrays[index].length; i++) {
					if (hasValue)
						out.append("; ");
					out.append(this.stringArrays[index][i]);
					hasValue = true;
				}
				out.append(NEWLINE);
			}
		}

		return out.toString();
	}

	/**
	 * Allocates the default arrays at the current counter sizes and fills them from both the named
	 * registry and hiddenParameters. Hidden configs have no name but still own a slot, so they get
	 * defaults here too.
	 */
	private static void initDefaultValues() {
		Config curConfig = null;
		Iterator iter = null;

		defaultColors = new Color[COLOR_INDEX_COUNTER];
		defaultBools = new boolean[BOOL_INDEX_COUNTER];
		defaultInts = new int[INT_INDEX_COUNTER];
		defaultStrs = new String[STRING_INDEX_COUNTER];
		defaultStrArrays = new String[STRING_ARRAY_INDEX_COUNTER][];
		defaultDoubles = new double[DOUBLE_INDEX_COUNTER];
		defaultLongs = new long[LONG_INDEX_COUNTER];
		defaultClosedList = new int[CLOSED_INDEX_COUNTER];

		// A Config registered under several keys is visited once per key; initDefault writes the
		// same value each time.
		iter = registeredParameters.values().iterator();
		while (iter.hasNext()) {
			curConfig = (Config) iter.next();
			initDefault(curConfig);

		}

		Enumeration hiddenEnum = hiddenParameters.elements();
		while (hiddenEnum.hasMoreElements()) {
			initDefault((Config) hiddenEnum.nextElement());
		}
	}

	/**
	 * Zero, false and null defaults are skipped because the freshly allocated arrays already hold
	 * them. For an IntegerConfig with a non-zero defaultValue, getTypedDefault is stored, which
	 * picks the legacy default when isLegacy() is true and that default is non-zero.
	 */
	private static void initDefault(Config curConfig) {
		if (curConfig instanceof BooleanConfig) {
			defaultBools[curConfig.index] = ((BooleanConfig) curConfig).defaultValue;
		} else if (curConfig instanceof StringConfig) {
			if (((StringConfig) curConfig).defaultValue != null) {
				defaultStrs[curConfig.index] = ((StringConfig) curConfig).defaultValue;
			}
		} else if (curConfig instanceof IntegerConfig) {
			if (((IntegerConfig) curConfig).defaultValue != 0) {
				defaultInts[curConfig.index] = ((IntegerConfig) curConfig)
						.getTypedDefault();
			}
		} else if (curConfig instanceof DoubleConfig) {
			if (((DoubleConfig) curConfig).defaultValue != 0.0) {
				defaultDoubles[curConfig.index] = ((DoubleConfig) curConfig).defaultValue;
			}
		} else if (curConfig instanceof StringArrayConfig) {
			if (((StringArrayConfig) curConfig).defaultValue != null) {
				defaultStrArrays[curConfig.index] = ((StringArrayConfig) curConfig).defaultValue;
			}
		} else if (curConfig instanceof ColorConfig) {
			if (((ColorConfig) curConfig).defaultValue != null) {
				defaultColors[curConfig.index] = ((ColorConfig) curConfig).defaultValue;
			}
		} else if (curConfig instanceof LongConfig) {
			if (((LongConfig) curConfig).defaultValue != 0L) {
				defaultLongs[curConfig.index] = ((LongConfig) curConfig).defaultValue;
			}
		} else if (curConfig instanceof ClosedStringListConfig) {
			if (((ClosedStringListConfig) curConfig).defaultValue != 0) {
				defaultClosedList[curConfig.index] = ((ClosedStringListConfig) curConfig).defaultValue;
			}
		}
	}

	/**
	 * Needs initArrays or copyFrom to have allocated the arrays, and init() to have built default
	 * arrays at least as long.
	 */
	protected void setDefaultValues() {
		this.hash = null;
		for (int i = 0; i < this.bools.length; i++) {
			this.bools[i] = defaultBools[i];
		}

		for (int i = 0; i < this.colors.length; i++) {
			// Each color slot gets a new NamedColor with no name, so no slot stays null after
			// this.
			this.colors[i] = new NamedColor(null, defaultColors[i]);
		}

		for (int i = 0; i < this.strs.length; i++) {
			this.strs[i] = defaultStrs[i];
		}

		for (int i = 0; i < this.ints.length; i++) {
			this.ints[i] = defaultInts[i];
		}

		for (int i = 0; i < this.stringArrays.length; i++) {
			// Default arrays are shared by reference, not copied.
			this.stringArrays[i] = defaultStrArrays[i];
		}

		for (int i = 0; i < this.doubles.length; i++) {
			this.doubles[i] = defaultDoubles[i];
		}

		for (int i = 0; i < this.longs.length; i++) {
			this.longs[i] = defaultLongs[i];
		}

		for (int i = 0; i < this.closedList.length; i++) {
			this.closedList[i] = defaultClosedList[i];
		}

	}

	/**
	 * Parses only the names the provider lists; names that are not registered are ignored.
	 */
	public void parse(NamesParameterProvider provider) {
		Iterator keys = provider.namesIterator();
		Config config = null;
		String name;

		while (keys.hasNext()) {
			name = (String) keys.next();
			config = registeredParameters.get(name);
			if (config == null) {
				// Array configs that are not comma-delimited are registered as name<>, and their
				// values arrive as name1, name2 and so on. For example, trace1 is looked up as
				// trace<>, and that config then reads trace1, trace2, ... itself. A name that only
				// has later indexes, such as trace2 alone, finds nothing.
				if (name.length() > 1) {
					// see if we've been given a 1's based index instead of a
					// 0's based index version
					if (name.charAt(name.length() - 1) == '1') {
						config = registeredParameters.get(name.substring(0,
								name.length() - 1)
								+ "<>");// static array string value (indexed
										// form of config name)
					}
				}
			}
			if (config != null) {
				config.parse(provider, this);
			}
		}
	}

	/**
	 * Every registered Config asks the provider for its own names and aliases, so unknown provider
	 * keys are never consulted. Hidden configs are not in the registry, so their throwing
	 * parseInternal is not reached from here.
	 */
	public void parse(jiParameterProvider provider) {
		Iterator iter = null;
		Config curConfig = null;

		iter = registeredParameters.values().iterator();
		while (iter.hasNext()) {
			curConfig = (Config) iter.next();
			curConfig.parse(provider, this);
		}
	}

	/**
	 * Parses a single Config from the provider into this instance.
	 */
	public void parse(Config config, jiParameterProvider provider, String configName) {
		config.parse(provider, this);
	}

	/**
	 * Released arrays raise NullPointerException here, which is turned into false.
	 */
	public boolean isSet(BooleanConfig bc) {
		try
		{
			return this.bools[bc.index];
		}
		catch(NullPointerException e)
		{
			return false;
		}
	}

	/**
	 * No bounds or null checks; the raw list index is returned.
	 */
	public int getClosedListIndex(ClosedStringListConfig c) {
		return this.closedList[c.index];
	}

	public int getClosedListIndex(int index) {
		return this.closedList[index];
	}

	public final boolean isSet(ClosedStringListConfig c, int _state) {
		return this.closedList[c.index] == _state;
	}

	/**
	 * Indexes at or above CLOSED_INDEX_COUNTER are ignored; other failures are logged, not thrown.
	 */
	protected void setClosedList(int _index, int _newValue) {
		try {
			if (_index < CLOSED_INDEX_COUNTER) {
				this.hash = null;
				closedList[_index] = _newValue;
			}
		} catch (Exception e) {
			jiLogManager.handleException(this.parentId,e);
		}
	}

	public static boolean isSet(String parentId, ClosedStringListConfig c,
			int _state) {
		// Delegates to the index form, which falls back to defaultClosedList when no config is
		// stored.
		return isSet(parentId, c.index, _state);
	}

	public static boolean isSet(String parentId, BooleanConfig bc) {
		return isSet(parentId, bc.index);
	}

	public void setBoolean(BooleanConfig bc, boolean _value) {
		setBoolean(bc.index, _value);
	}

	/**
	 * Has no effect when no config is stored for parentId.
	 */
	public static void setBoolean(String parentId, BooleanConfig bc,
			boolean _value) {
		jiAbstractConfig config = getDocumentConfig(parentId);
		if (config != null) {
			config.setBoolean(bc.index, _value);
		}
	}

	public void setStr(StringConfig sc, String _newVal) {
		setStr(sc.index, _newVal);
	}

	/**
	 * Has no effect when no config is stored for parentId.
	 */
	public static void setStr(String parentId, StringConfig sc, String _newVal) {
		jiAbstractConfig config = getDocumentConfig(parentId);
		if (config != null) {
			config.setStr(sc.index, _newVal);
		}
	}

	public String getStr(StringConfig sc) {
		return getStr(sc.index);
	}

	/**
	 * Has no effect when no config is stored for parentId.
	 */
	public static void setClosedStringList(String parentId,
			ClosedStringListConfig c, int _state) {
		jiDocumentConfig config = getDocumentConfig(parentId);
		if (config != null) {
			config.setClosedStringList(c, _state);
		}
	}

	public void setClosedStringList(ClosedStringListConfig c, int _state) {
		this.setClosedList(c.index, _state);
	}

	/**
	 * Has no effect when no config is stored for parentId.
	 */
	public static void setInt(String parentId, IntegerConfig ic, int _value) {
		jiAbstractConfig config = getDocumentConfig(parentId);
		if (config != null) {
			config.setInt(ic.index, _value);

		}
	}

	public void setInt(IntegerConfig ic, int _value) {
		setInt(ic.index, _value);
	}

	public static int getInt(String parentId, IntegerConfig ic) {
		return getInt(parentId, ic.index);
	}

	/**
	 * The fallback returns the default array itself, so callers must not write into it.
	 */
	public static String[] getStrArray(String parentId, StringArrayConfig sac) {
		String[] toReturn;
		jiAbstractConfig config = getDocumentConfig(parentId);
		if (config != null)
			toReturn = config.getStrArray(sac.index);
		else {
			init();
			toReturn = defaultStrArrays[sac.index];
		}
		return toReturn;
	}

	public String[] getStrArray(StringArrayConfig sac) {
		return getStrArray(sac.index);
	}

	public int getInt(IntegerConfig ic) {
		return getInt(ic.index);
	}

	public void setStrArray(StringArrayConfig sac, String[] _newVal) {
		setStrArray(sac.index, _newVal);
	}

	/**
	 * Has no effect when no config is stored for parentId; the array is stored by reference.
	 */
	public static void setStrArray(String parentId, StringArrayConfig sac,
			String[] _newVal) {
		jiAbstractConfig config = getDocumentConfig(parentId);
		if (config != null) {
			config.setStrArray(sac.index, _newVal);
		}
	}

	/**
	 * Returns a single element; out-of-range indexes and null arrays give null in both branches.
	 */
	public static String getStrArrayValue(String parentId,
			StringArrayConfig sac, int arrayIndex) {
		String toReturn = null;
		jiAbstractConfig config = getDocumentConfig(parentId);
		if (config != null)
			toReturn = config.getStrArrayValue(sac.index, arrayIndex);
		else {
			init();
			// With no stored config, this reads the array default for sac by arrayIndex.
			String[] defaults = defaultStrArrays[sac.index];
			if (defaults != null && arrayIndex >= 0 && arrayIndex < defaults.length) {
				toReturn = defaults[arrayIndex];
			}
		}
		return toReturn;
	}

	public double getDouble(DoubleConfig dc) {
		return getDouble(dc.index);
	}

	/**
	 * Returns the stored config's double, or the class default when no config is stored for
	 * parentId.
	 */
	public static double getDouble(String parentId, DoubleConfig dc) {
		double toReturn = 0.0;
		jiAbstractConfig config = getDocumentConfig(parentId);
		if (config != null)
			toReturn = config.getDouble(dc.index);
		else {
			init();
			toReturn = defaultDoubles[dc.index];
		}
		return toReturn;
	}

	public void setDouble(DoubleConfig dc, double _value) {
		setDouble(dc.index, _value);
	}

	/**
	 * Has no effect when no config is stored for parentId.
	 */
	public static void setDouble(String parentId, DoubleConfig dc, double _value) {
		jiAbstractConfig config = getDocumentConfig(parentId);
		if (config != null) {
			config.setDouble(dc.index, _value);
		}
	}

	/**
	 * Writes only when TRACE-level tracing is on, so callers can log freely.
	 */
	protected static final void log(String parentId, String error) {
		if (jiLogManager
				.isTrace(jiLogManager.TraceParameter.TRACE)) {
			jiLogManager.logText(parentId, error);
		}
	}

	/**
	 * Writes name and value pairs for every non-blacklisted parameter whose value differs from a
	 * baseline. When defaultsMap has an entry for the name, that text is the baseline; otherwise
	 * isChanged compares against the class default. For example, a map entry "2" and a current int
	 * value 3 make the parameter count as changed.
	 */
	public void writeConfig(jiConfigStringWriter writer,
			Map<String, String> defaultsMap) {
		Iterator iter = null;
		Config curConfig = null;
		int index = -1;
		boolean blacklisted = false;
		boolean defaultChanged = false;
		String defaultConfigValue = null;

		iter = registeredParameters.values().iterator();
		while (iter.hasNext()) {
			curConfig = (Config) iter.next();
			index = curConfig.getIndex();

			blacklisted = curConfig.isBlacklisted();

			if (!blacklisted) {
				defaultConfigValue = defaultsMap.get(curConfig.getName());
				// An array config's getStringValue is null, so a defaultsMap entry for it always
				// counts as a change.
				if (defaultConfigValue == null) {
					defaultChanged = curConfig.isChanged(this);
				} else {
					String configVal = curConfig.getStringValue(this);
					defaultChanged = !defaultConfigValue.equals(configVal);
				}
				// From here on, blacklisted also means unchanged, so both kinds of entry are
				// skipped by the test below.
				blacklisted = !defaultChanged;
			}

			if (blacklisted) {
				continue;
			}

			// Array configs expand to one pair per element with a 1-based suffix; a null value is
			// written as null.
			Enumeration e = curConfig.getConfigPairs(this);
			Config parse = null;
			while (e.hasMoreElements()) {
				parse = (Config) e.nextElement();
				if (parse != null) {
					Object value = parse.getValue(this);
					writer.write(parse.getName(),
							value == null ? null : value.toString());
				}
			}
		}
	}

	public String getParentId() {
		return parentId;
	}

	public URL getCodebase() {
		return codebase;
	}

	public void setCodebase(URL codebase) {
		this.codebase = codebase;
	}

	/**
	 * Parses one Config from a map of objects into the stored config for parentId. The stored
	 * config is looked up without creating one, so a missing config raises NullPointerException;
	 * that is caught and only logged at trace level.
	 */
	public static void initConfigString(Config config,
			final Map<String, Object> parameters, final jiLogger logger,
			String parentId) {
		String name = config.getName();
		if (parameters != null && name != null) {
			try {
				jiDocumentConfig docConfig = jiDocumentConfig
						.getDocumentConfig(parentId);
				final String finalId = docConfig.getParentId();
				// The provider uses map values only when they are Strings; any other value,
				// including null, is logged and the default is returned instead.
				docConfig.parse(config, new jiParameterProvider() {

					public String getParameterWithDefault(String name, String _default) {
						String toReturn = _default;
						Object value = parameters.get(name);
						if (value instanceof String) {
							if (logger != null) {
								logger.log("Setting " + name + "=" + value);
							}
							toReturn = (String) value;
						} else {
							if (logger != null) {
								logger.log("Setting " + name + "=" + value);
							}
						}
						return toReturn;
					}
				}, finalId);
			} catch (Exception e) {
				jiLogManager.logTraceStackTrace("", e);
			}
		}

	}

	/**
	 * Strips all trailing digits, e.g. trace12 gives trace and 12 gives an empty string. A name
	 * with no trailing digit, or a single character, gives null. An empty name throws
	 * StringIndexOutOfBoundsException, because charAt runs before the length test.
	 */
	public static String removeIndexFromParameter(String name) {
		int index = name.length() - 1;
		if (Character.isDigit(name.charAt(name.length() - 1))
				&& name.length() > 1) {
			// strip all trailing digits
			for (index = name.length() - 2; index >= 0
					&& Character.isDigit(name.charAt(index)); index--) {
			}
			// The loop stops one position before the first trailing digit, so index is moved back
			// onto that digit to form the substring end.
			index++;
		} else {
			return null;
		}

		return name.substring(0, index);
	}

	/**
	 * Receives one name and value per call from writeConfig; the value can be null.
	 */
	public static interface jiConfigStringWriter {

		public void write(String name, String value);
	}

	/**
	 * Serves both as the lock for init() and as its done flag; reinit clears value outside that
	 * lock.
	 */
	protected static class PropertiesSet {
		public boolean value;

		public PropertiesSet() {
		}
	}

	/**
	 * Immutable pair of an optional literal name (such as none) and a color; the copy constructor
	 * duplicates both references.
	 */
	public static class NamedColor {
		private final String name;
		private final Color color;

		public NamedColor(String name, Color color) {
			this.color = color;
			this.name = name;
		}

		public NamedColor(NamedColor color2) {
			this.color = color2.color;
			this.name = color2.name;
		}

	}

	/**
	 * A typed parameter bound to one slot index of its type's arrays. Subclasses supply parsing,
	 * default, change detection, blacklisting and value reading for that slot.
	 */
	public static abstract class Config {

		/**
		 * Slot in the typed array; -1 means the Config is neither registered nor backed by a slot.
		 */
		protected int index;
		private String name;
		/**
		 * All names in a comma-separated declaration except the last one; null when there is only
		 * one name.
		 */
		private String[] aliases;
		protected ParamValidator validator;
		/**
		 * For array configs, true means one comma-separated value rather than numbered name1,
		 * name2 parameters.
		 */
		protected boolean delimitedValues;

		/**
		 * Registers nothing and leaves index at 0 and validator null.
		 */
		protected Config() {
			this.delimitedValues = false;
		}

		/**
		 * Index -1 skips registration; the per-element configs from getConfigPairIndex use this
		 * path.
		 */
		public Config(String name) {
			this(name, -1);
		}

		public Config(String name, int index) {
			this(name, false, index, null);
		}

		public Config(String name, int index, ParamValidator validator) {
			this(name, false, index, validator);
		}

		/**
		 * Splits a comma-separated name into aliases and a main name, then registers it when index
		 * is at least 0. Registration calls addRegisteredParameter, which subclasses override, so
		 * hidden and array configs change where and under which key they are stored.
		 */
		public Config(String name, boolean delimitedValues, int index,
				ParamValidator validator) {
			this.delimitedValues = delimitedValues;

			String allNames = name;
			int commaIndex = -1;
			if (name != null) {
				commaIndex = allNames.indexOf(',');
			}
			if (commaIndex > -1) {
				StringTokenizer st = new StringTokenizer(allNames, ",");
				// Example: "a,b,c" gives aliases {"a","b"} and main name "c".
				aliases = new String[st.countTokens() - 1];
				int aliasIndex = 0;
				while (st.hasMoreTokens() && aliasIndex < aliases.length) {
					aliases[aliasIndex++] = st.nextToken();
				}
				this.name = st.nextToken();
			} else {
				this.name = name;
				this.aliases = null;
			}
			this.index = index;
			this.validator = validator;
			if (index > -1) {
				// The full declared text is registered first, commas included; for "a,b,c" the
				// registry keys become "a,b,c", "c", "a" and "b".
				addRegisteredParameter(name, this);
				if (this.aliases != null && this.aliases.length > 0) {
					boolean addLiteralAsIndex = false;
					// Array configs are registered with a trailing <>, so the existence checks
					// below test that form.
					if (this instanceof ConfigArray) {
						addLiteralAsIndex = true;
					}
					String literalName = this.name;
					if (addLiteralAsIndex) {
						literalName = literalName + "<>";
					}
					if (!isRegisteredParameter(literalName)) {
						addRegisteredParameter(this.name, this);
					}
					for (int i = 0; i < this.aliases.length; i++) {
						String alias = this.aliases[i];
						if (addLiteralAsIndex) {
							alias = alias + "<>";
						}
						if (!isRegisteredParameter(alias)) {
							addRegisteredParameter(this.aliases[i], this);
						}
					}
				}
			}
		}

		public boolean isDelimitedValues() {
			return this.delimitedValues;
		}

		/**
		 * Scalar configs return themselves as their only name and value pair.
		 */
		public Enumeration getConfigPairs(jiAbstractConfig parseIn) {
			Vector v = new Vector();
			v.addElement(this);
			return v.elements();
		}

		/**
		 * Returns true if the parameter should be prohibited from output.
		 * 
		 * @return whether or not the parameter should be written out
		 */
		protected abstract boolean isBlacklisted();

		/**
		 * Returns true if the current value of corresponding object in the
		 * supplied doc config is different from the default value.
		 * 
		 * @param dc
		 *            the documentConfig
		 * @return whether or not the configuration is different from the default
		 */
		protected abstract boolean isChanged(jiAbstractConfig dc);

		protected abstract Object getValue(jiAbstractConfig documentConfig);

		/**
		 * Asks the provider with a null default, so a missing parameter gives null and callers
		 * leave the slot unchanged.
		 */
		protected String getValidatedParameter(jiParameterProvider provider,
				jiAbstractConfig parseIn, String parameter) {
			if (provider != null && parseIn != null) {
				return valid(provider.getParameterWithDefault(parameter, null),
						parseIn);
			} else {
				return null;
			}
		}

		/**
		 * The registry lower-cases keys itself, so this extra toLowerCase does not change the
		 * result.
		 */
		public boolean isRegisteredParameter(String name) {
			return registeredParameters
					.containsKey(jiUtilSimple.toLowerCase(name));
		}

		/**
		 * Both a null name and a name already in the registry throw IllegalArgumentException.
		 * Since Configs are built as constants, such an error surfaces while the declaring class
		 * is initialised.
		 */
		protected void addRegisteredParameter(String name, Config config) {
			if (name == null) {
				throw (new IllegalArgumentException(
						"Configuration parameters should have a name"));
			} else if (registeredParameters.containsKey(name)) {
				throw (new IllegalArgumentException(
						"Duplicate configuration parameter detected: " + name));
			}
			registeredParameters.put(name, this);
		}

		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}

		public abstract String getDefault();

		/**
		 * Null values skip the validator. A validator that returns null rejects the value, which
		 * is logged at trace level and leaves the slot unchanged.
		 */
		protected String valid(String value, jiAbstractConfig parseIn) {
			String toReturn = value;
			if (value != null) {
				if (validator != null) {
					toReturn = validator.validate(toReturn, this, parseIn);
					if (toReturn == null) {
						log(parseIn.parentId,
								"Unable to set parameter: " + name
										+ ", could not validate");
					}
				}
			}
			return toReturn;
		}

		/**
		 * The provider answers every name with the same value, so the main name and each alias all
		 * receive it.
		 */
		public final void parse(final String value, jiAbstractConfig parseIn) {
			parse(new jiParameterProvider() {

				public String getParameterWithDefault(String name, String _default) {
					return value;
				}

			}, parseIn);
		}

		/**
		 * Takes the paramProvider and jiAbstractConfig and finds the proper
		 * parameter to feed to the parseInternal method. This method simply
		 * translates the parameter and delegates the work to the
		 * parseInternal() method.
		 * 
		 * @param provider
		 * @param newConfig
		 */
		public final void parse(jiParameterProvider provider, jiAbstractConfig newConfig) {
			// Aliases are parsed first and the main name last, so when several are present the
			// main name's value is the one that stays.
			if (hasAliases()) {
				String[] aliases = getNames();
				for (int i = 0; i < aliases.length; i++) {
					parseInternal(provider, newConfig, aliases[i]);
				}
			}
			parseInternal(provider, newConfig, getName());
		}

		/**
		 * The provider is not consulted; the slot simply returns to this Config's own default.
		 */
		public final void reset(jiParameterProvider provider, jiAbstractConfig newConfig) {
			resetToDefault(newConfig);
		}

		protected abstract void parseInternal(jiParameterProvider provider,
				jiAbstractConfig parseIn, String name);

		protected abstract void resetToDefault(jiAbstractConfig resetIn);

		public String[] getNames() {
			return this.aliases;
		}

		public boolean hasAliases() {
			return this.aliases != null;
		}

		/**
		 * Gives the value's toString form, or null when getValue returns null.
		 */
		public String getStringValue(jiAbstractConfig fromConfig) {
			String toReturn = null;
			Object obj = this.getValue(fromConfig);
			if (obj != null) {
				toReturn = obj.toString();
			}
			return toReturn;
		}
	}

	/**
	 * Returns the text to parse, possibly rewritten, or null to reject it.
	 */
	protected static interface ParamValidator {
		public String validate(String value, Config parameter,
				jiAbstractConfig parseIn);
	}

	/**
	 * Each constructor takes the next boolean slot from BOOL_INDEX_COUNTER.
	 */
	public static class BooleanConfig extends Config implements Serializable {
		private boolean defaultValue = false;

		protected BooleanConfig(String name) {
			super(name, BOOL_INDEX_COUNTER++);
		}

		protected BooleanConfig(String _name, boolean defaultValue) {
			this(_name);
			this.defaultValue = defaultValue;
		}

		protected BooleanConfig(String _name, boolean defaultValue,
				ParamValidator validator) {
			super(_name, BOOL_INDEX_COUNTER++, validator);
			this.defaultValue = defaultValue;
		}

		/**
		 * Missing or rejected text leaves the slot as it is; text that jiUtilSimple.parseBoolean
		 * cannot read gives this Config's default.
		 */
		protected void parseInternal(jiParameterProvider provider,
				jiAbstractConfig newConfig, String name) {
			String value = getValidatedParameter(provider, newConfig, name);
			if (value != null) {
				boolean toSet = jiUtilSimple.parseBoolean(value,
						defaultValue);
				newConfig.setBoolean(index, toSet);
			}
		}

		/**
		 * Only a true default is reported; a false default gives null.
		 */
		public String getDefault() {
			if (this.defaultValue) {
				return trueStr;
			} else {
				return null;
			}
		}

		protected void resetToDefault(jiAbstractConfig resetIn) {
			resetIn.setBoolean(this.getIndex(), this.defaultValue);
		}

		/**
		 * Linear scan of blackListBools, which exists only after init().
		 */
		protected boolean isBlacklisted() {
			boolean pass = false;
			for (int i = 0; i < blackListBools.length; i++) {
				if (blackListBools[i] == index) {
					pass = true;
					break;
				}
			}
			return pass;
		}

		protected boolean isChanged(jiAbstractConfig dc) {
			boolean ret = true;

			if (dc.bools[index] == defaultBools[index]) {
				ret = false;
			}

			return ret;
		}

		/**
		 * The value is boxed so callers can print it through toString.
		 */
		protected Object getValue(jiAbstractConfig documentConfig) {
			boolean b = documentConfig.bools[index];
			return new Boolean(b);
		}

		public boolean getTypedDefault() {
			return this.defaultValue;
		}
	}

	/**
	 * Marks Config objects that are not registered by name and cannot be
	 * parsed.
	 */
	private static interface HiddenConfig {

	}

	/**
	 * Takes an int slot but has no name. Its addRegisteredParameter override runs during the
	 * Config constructor and adds it to hiddenParameters instead of the named registry.
	 */
	public static class HiddenIntConfig extends IntegerConfig implements
			HiddenConfig {
		private int defaultValue = 0;

		protected HiddenIntConfig() {
			super(null);
		}

		protected HiddenIntConfig(int defaultValue) {
			super(null, defaultValue);
		}

		/**
		 * Parsing is refused outright; hidden values are set only through the typed setters.
		 */
		protected void parseInternal(jiParameterProvider provider,
				jiAbstractConfig newConfig, String name) {
			throw (new IllegalArgumentException(
					"Hidden configuration options cannot be parsed."));
		}

		protected void addRegisteredParameter(String name, Config config) {
			hiddenParameters.add(config);
		}
	}

	public static class HiddenStringConfig extends StringConfig implements
			HiddenConfig {

		private String defaultValue = null;

		protected HiddenStringConfig() {
			super(null);
		}

		protected HiddenStringConfig(String defaultValue) {
			super(null, defaultValue);
		}

		protected void parseInternal(jiParameterProvider provider,
				jiAbstractConfig newConfig, String name) {
			throw (new IllegalArgumentException(
					"Hidden configuration options cannot be parsed."));
		}

		protected void addRegisteredParameter(String name, Config config) {
			hiddenParameters.add(config);
		}
	}

	/**
	 * Like the other hidden configs, it takes a boolean slot with no name and is collected in
	 * hiddenParameters.
	 */
	public static class HiddenBooleanConfig extends BooleanConfig implements
			HiddenConfig {

		protected HiddenBooleanConfig() {
			super(null);
		}

		protected HiddenBooleanConfig(boolean defaultValue) {
			super(null, defaultValue);
		}

		protected void parseInternal(jiParameterProvider provider,
				jiAbstractConfig newConfig, String name) {
			throw (new IllegalArgumentException(
					name
							+ ": Hidden configuration options cannot be parsed."));
		}

		protected void addRegisteredParameter(String name, Config config) {
			hiddenParameters.add(config);
		}
	}

	/**
	 * Abstract configuration settings for arrays.
	 * 
	 * Array configurations must be parsed and written to string forms, as well
	 * as check for changes from the defaults.
	 * 
	 * 
	 */
	public abstract static class ConfigArray extends Config {

		public ConfigArray(String name, int index) {
			this(name, false, index, null);
		}

		public ConfigArray(String name, int index, ParamValidator validator) {
			this(name, false, index, validator);
		}

		public ConfigArray(String name, boolean delimitedValues, int index,
				ParamValidator validator) {
			super(name, delimitedValues, index, validator);
		}

		/**
		 * Non-delimited arrays are registered as name<> (trace becomes trace<>), which is the key
		 * that parse(NamesParameterProvider) builds from trace1. Delimited arrays keep their plain
		 * name.
		 */
		@Override
		protected void addRegisteredParameter(String name, Config config) {
			if (name == null) {
				throw (new IllegalArgumentException(
						"Configuration parameters should have a name"));
			} else {
				if (config.isDelimitedValues()) {
					super.addRegisteredParameter(name, config);
				} else {
					super.addRegisteredParameter((name + "<>"), config);
				}
			}
		}

		/**
		 * Produces one pair per element of the current value, so a null or empty array yields no
		 * pairs.
		 */
		@Override
		public Enumeration getConfigPairs(jiAbstractConfig parseIn) {
			Vector toReturn = new Vector();
			Object values = this.getValue(parseIn);
			if (values instanceof Object[]) {
				for (int i = 0; i < ((Object[]) values).length; i++) {
					toReturn.addElement(this.getConfigPairIndex(i));
				}
			}
			return toReturn.elements();
		}

		protected abstract Config getConfigPairIndex(int index);

		/**
		 * Always null, so writeConfig treats any defaultsMap entry for an array as changed.
		 */
		@Override
		public String getStringValue(jiAbstractConfig parseIn) {
			return null;
		}

	}

	/**
	 * Each constructor takes the next slot from STRING_ARRAY_INDEX_COUNTER.
	 */
	public static class StringArrayConfig extends ConfigArray {

		private String[] defaultValue;
		private String[] values = null;

		protected StringArrayConfig(String name) {
			super(name, STRING_ARRAY_INDEX_COUNTER++);
		}

		protected StringArrayConfig(String name, ParamValidator validator) {
			super(name, STRING_ARRAY_INDEX_COUNTER++, validator);
		}

		protected StringArrayConfig(String name, String[] defaultValue,
				boolean delimitedValues, ParamValidator validator) {
			super(name, delimitedValues, STRING_ARRAY_INDEX_COUNTER++,
					validator);
			this.defaultValue = defaultValue;
		}

		protected StringArrayConfig(String _name, String[] defaultValue) {
			this(_name);
			this.defaultValue = defaultValue;
		}

		/*
		 * Used primarly for finding "trace1","trace2" etc.
		 */
		protected void parseInternal(jiParameterProvider provider,
				jiAbstractConfig newConfig, String name) {

			java.util.Vector confVec = new java.util.Vector();

			String[] toReturn = null;
			String requestName = name;
			int requestIndex = 1;
			boolean foundParameter = true;

			try {
				// Delimited form: one value split on commas; StringTokenizer drops empty pieces,
				// so "a,,b" gives {"a","b"}.
				if (this.delimitedValues) {
					String toParse = getValidatedParameter(provider, newConfig,
							name);
					if (toParse != null) {
						StringTokenizer tokenizer = new StringTokenizer(
								toParse, ",");
						toReturn = new String[tokenizer.countTokens()];
						int counter = 0;
						while (tokenizer.hasMoreTokens()) {
							toReturn[counter++] = tokenizer.nextToken();
						}
					}

				} else {
					// Numbered form: asks for name1, name2, ... and stops at the first missing
					// one. For example, trace1=x, trace2=y and no trace3 give a vector of two, and
					// a later trace4 is never read.
					while (foundParameter) {

						requestName = name;

						String value = getValidatedParameter(provider,
								newConfig, requestName + requestIndex);

						if (value == null) { // exit when index values are not
							// there
							foundParameter = false;
						} else {
							confVec.add(value);
						}

						requestIndex++;
					}

					// The array is filled by asking the provider for each numbered name a second
					// time.
					toReturn = new String[confVec.size()];

					for (int i = 0; i < toReturn.length; i++) {
						String tmp = getValidatedParameter(provider,
								newConfig, requestName + (i + 1));
						if (tmp != null) {
							toReturn[i] = tmp;
						}

					}
				}
			} catch (Exception e) {
				jiLogManager.handleException(null, e);
			}

			// No values found means the default array is stored when there is one; otherwise the
			// slot keeps its current value.
			if ((toReturn == null || toReturn.length == 0)
					&& this.defaultValue != null) {
				newConfig.setStrArray(index, this.defaultValue);
			} else if (toReturn != null && toReturn.length != 0) {
				newConfig.setStrArray(this.index, toReturn);
			}

		}

		/**
		 * Builds an unregistered per-element Config named name plus (index + 1), e.g. element 0 of
		 * trace is trace1. It reuses this config's slot, blacklist and change test, and its parse
		 * and reset do nothing.
		 */
		protected Config getConfigPairIndex(final int index) {
			final int arrayIndex = index;
			Config toReturn = new Config(this.getName() + (index + 1)) {
				@Override
                protected Object getValue(jiAbstractConfig documentConfig) {
					// arrayIndex captures the element position; the anonymous class also sees an
					// inherited index field, so the element position is read through arrayIndex.
					String[] value = documentConfig
							.getStrArray(StringArrayConfig.this.index);
					return value[arrayIndex];
				}

				@Override
                public int getIndex() {
					return StringArrayConfig.this.index;
				}

				@Override
                protected boolean isBlacklisted() {
					return StringArrayConfig.this.isBlacklisted();
				}

				@Override
                protected void parseInternal(jiParameterProvider provider,
						jiAbstractConfig newConfig, String name) {

				}

				@Override
                protected void resetToDefault(jiAbstractConfig resetIn) {

				}

				@Override
                protected boolean isChanged(jiAbstractConfig dc) {
					return StringArrayConfig.this.isChanged(dc);
				}

				@Override
                public String getDefault() {
					if (StringArrayConfig.this.defaultValue != null) {
						return StringArrayConfig.this.defaultValue[index];
					} else {
						return null;
					}
				}
			};

			return toReturn;
		}

		/**
		 * Stores the default array itself, which may be null.
		 */
		protected void resetToDefault(jiAbstractConfig resetIn) {
			resetIn.setStrArray(this.getIndex(), this.defaultValue);
		}

		protected boolean isBlacklisted() {
			boolean pass = false;
			if (java.util.Arrays.binarySearch(blackListStrArrays, this.index) > -1) {
				pass = true;
			}
			return pass;
		}

		/**
		 * jiArrayUtil.isEqual decides whether the document's array still matches its default.
		 */
		protected boolean isChanged(jiAbstractConfig dc) {
			boolean ret = true;
			if (jiArrayUtil.isEqual(dc.stringArrays[index],
					defaultStrArrays[index])) {
				ret = false;
			}
			return ret;
		}

		/**
		 * Returns the stored array itself; getConfigPairs relies on it being an Object[].
		 */
		protected Object getValue(jiAbstractConfig documentConfig) {
			String[] values = documentConfig.stringArrays[this.index];
			return values;
		}

		public String getDefault() {
			if (this.defaultValue != null) {
				return this.defaultValue.toString();
			} else {
				return null;
			}
		}
	}

	/**
	 * Each constructor takes the next slot from DOUBLE_INDEX_COUNTER.
	 */
	public static class DoubleConfig extends Config {

		private double defaultValue = 0;

		protected DoubleConfig(String name) {
			super(name, DOUBLE_INDEX_COUNTER++);
		}

		protected DoubleConfig(String _name, double d) {
			this(_name);
			this.defaultValue = d;
		}

		protected DoubleConfig(String name, ParamValidator validator) {
			super(name, DOUBLE_INDEX_COUNTER++, validator);
		}

		protected DoubleConfig(String _name, double d, ParamValidator validator) {
			super(_name, DOUBLE_INDEX_COUNTER++, validator);
			this.defaultValue = d;
		}

		/**
		 * Missing or rejected text leaves the slot as it is; text that jiUtilSimple.parseDouble
		 * cannot read gives this Config's default.
		 */
		protected void parseInternal(jiParameterProvider provider,
				jiAbstractConfig newConfig, String name) {
			String valueStr = getValidatedParameter(provider, newConfig, name);
			if (valueStr != null) {
				double val = jiUtilSimple.parseDouble(valueStr,
						defaultValue);
				newConfig.setDouble(index, val);
			}
		}

		/**
		 * A zero default is reported as null.
		 */
		public String getDefault() {
			if (this.defaultValue != 0.0) {
				return "" + this.defaultValue;
			} else {
				return null;
			}
		}

		protected void resetToDefault(jiAbstractConfig resetIn) {
			resetIn.setDouble(this.getIndex(), this.defaultValue);
		}

		protected boolean isBlacklisted() {
			boolean pass = false;
			for (int i = 0; i < blackListDoubles.length; i++) {
				if (blackListDoubles[i] == index) {
					pass = true;
					break;
				}
			}
			return pass;
		}

		/**
		 * Uses exact == comparison against defaultDoubles.
		 */
		protected boolean isChanged(jiAbstractConfig dc) {
			boolean ret = true;

			if (dc.doubles[index] == defaultDoubles[index]) {
				ret = false;
			}

			return ret;
		}

		protected Object getValue(jiAbstractConfig documentConfig) {
			return new Double(documentConfig.doubles[index]);
		}

		public double getTypedDefault() {
			return this.defaultValue;
		}
	}

	/**
	 * Each constructor takes the next slot from INT_INDEX_COUNTER.
	 */
	public static class IntegerConfig extends Config implements Serializable {
		private int defaultValue = 0;
		/**
		 * An alternative default used while isLegacy() is true; 0 means there is none.
		 */
		private int legacyDefaultValue = 0;

		protected IntegerConfig(String name) {
			this(name, (ParamValidator) null);
		}

		protected IntegerConfig(String _name, ParamValidator validator) {
			super(_name, INT_INDEX_COUNTER++, validator);
		}

		protected IntegerConfig(String name, int defaultValue) {
			this(name, (ParamValidator) null);
			this.defaultValue = defaultValue;
		}

		protected IntegerConfig(String _name, int _defaultValue,
				ParamValidator validator) {
			this(_name, validator);
			this.defaultValue = _defaultValue;
		}

		/**
		 * The first value is the default and the second the legacy default. For example, 10, 5
		 * gives 5 while isLegacy() is true and 10 otherwise; a single value leaves the legacy
		 * default at 0.
		 */
		protected IntegerConfig(String name, ParamValidator validator,
				int... defaultValues) {
			this(name, validator);
			if (defaultValues != null && defaultValues.length > 0) {
				this.defaultValue = defaultValues[0];
				if (defaultValues.length > 1) {
					this.legacyDefaultValue = defaultValues[1];
				}
			}
		}

		/**
		 * Missing or rejected text leaves the slot as it is; text that jiUtilSimple.parseInt
		 * cannot read gives defaultValue, not the legacy one.
		 */
		protected void parseInternal(jiParameterProvider provider,
				jiAbstractConfig newConfig, String name) {
			String valueStr = getValidatedParameter(provider, newConfig, name);
			if (valueStr != null) {
				int val = jiUtilSimple.parseInt(valueStr,
						defaultValue);
				newConfig.setInt(index, val);
			}
		}

		/**
		 * Same choice as getTypedDefault, as text, except that a zero result is reported as null.
		 */
		public String getDefault() {
			if (jiAbstractConfig.isLegacy() && this.legacyDefaultValue != 0) {
				return "" + this.legacyDefaultValue;
			} else if (this.defaultValue != 0) {
				return "" + this.defaultValue;
			} else {
				return null;
			}
		}

		public int getTypedDefault() {
			if (jiAbstractConfig.isLegacy() && legacyDefaultValue != 0) {
				return this.legacyDefaultValue;
			} else {
				return this.defaultValue;
			}
		}

		/**
		 * Resets through getTypedDefault, so the legacy default applies while isLegacy() is true.
		 */
		protected void resetToDefault(jiAbstractConfig resetIn) {
			resetIn.setInt(this.getIndex(), this.getTypedDefault());
		}

		protected boolean isBlacklisted() {
			boolean pass = false;
			for (int i = 0; i < blackListInts.length; i++) {
				if (blackListInts[i] == index) {
					pass = true;
					break;
				}
			}
			return pass;
		}

		protected boolean isChanged(jiAbstractConfig dc) {
			boolean ret = true;

			if (dc.ints[index] == defaultInts[index]) {
				ret = false;
			}

			return ret;
		}

		protected Object getValue(jiAbstractConfig documentConfig) {
			return new Integer(documentConfig.ints[index]);
		}
	}

	/**
	 * Each constructor path ends in StringConfig(String, ParamValidator), which takes the next
	 * slot from STRING_INDEX_COUNTER.
	 */
	public static class StringConfig extends Config {

		protected String defaultValue = null;

		protected StringConfig(String name) {
			this(name, (String) null);
		}

		protected StringConfig(String _name, ParamValidator validator) {
			super(_name, STRING_INDEX_COUNTER++, validator);
		}

		protected StringConfig(String _name, String defaultValue) {
			this(_name, defaultValue, (ParamValidator) null);
		}

		protected StringConfig(String _name, String defaultValue,
				ParamValidator validator) {
			this(_name, validator);
			this.defaultValue = defaultValue;
		}

		/**
		 * Stores the validated text as it is; missing or rejected text leaves the slot as it is.
		 */
		protected void parseInternal(jiParameterProvider provider,
				jiAbstractConfig newConfig, String name) {
			String valueStr = getValidatedParameter(provider, newConfig, name);
			if (valueStr != null) {
				newConfig.setStr(index, valueStr);
			}
		}

		public String getDefault() {
			if (this.defaultValue != null) {
				return this.defaultValue;
			} else {
				return null;
			}
		}

		public String getTypedDefault() {
			if (this.defaultValue != null) {
				return this.defaultValue;
			} else {
				return null;
			}
		}

		protected void resetToDefault(jiAbstractConfig resetIn) {
			resetIn.setStr(this.getIndex(), this.getTypedDefault());
		}

		protected boolean isBlacklisted() {
			boolean pass = false;
			for (int i = 0; i < blackListStrs.length; i++) {
				if (blackListStrs[i] == index) {
					pass = true;
					break;
				}
			}
			return pass;
		}

		/**
		 * Two nulls count as unchanged; a null value against a non-null default, or the reverse,
		 * counts as changed.
		 */
		protected boolean isChanged(jiAbstractConfig dc) {
			boolean ret = true;
			if (dc.strs[index] == null) {
				if (defaultStrs[index] == null) {
					ret = false;
				}
			} else {
				if (defaultStrs[index] != null
						&& dc.strs[index].equals(defaultStrs[index])) {
					ret = false;
				}
			}

			return ret;
		}

		protected Object getValue(jiAbstractConfig documentConfig) {
			return documentConfig.strs[index];
		}
	}

	/**
	 * Same parsing as ColorConfig, except that jiUtilSimple.getColor gets true as an extra
	 * argument. It uses its parent's slot and default, because the constructors pass defaultValue
	 * up to ColorConfig.
	 */
	public static final class AlphaColorConfig extends ColorConfig {

		private Color defaultValue = null;

		protected AlphaColorConfig(String name, Color defaultValue) {
			super(name, defaultValue);
		}

		protected AlphaColorConfig(String _name, Color defaultValue,
				ParamValidator validator) {
			super(_name, defaultValue, validator);
		}

		/**
		 * none (in any case) stores a named null color; unreadable text is logged and leaves the
		 * slot unchanged.
		 */
		@Override
        protected void parseInternal(jiParameterProvider provider,
				jiAbstractConfig newConfig, String name) {
			String valueStr = getValidatedParameter(provider, newConfig, name);
			if (valueStr != null) {
				Color color = jiUtilSimple.getColor(valueStr, null,
						true);
				if (color == null) { // Check to see if the parameter is a string
					// to hilite with (Eg: yellow, green...)
					String stringColor = jiUtilSimple.toLowerCase(valueStr);
					if (stringColor.equals("none")) { // if none, set to null
						newConfig.setColor(index,
								new NamedColor(stringColor, null));
					} else {
						jiLogManager.logText(newConfig.parentId,
								"Value passed to " + name
										+ " is invalid. Using default.");
					}
				} else {
					newConfig.setColor(index,
							new NamedColor(null, color));
				}
			}
		}
	}

	/**
	 * Each constructor takes the next slot from COLOR_INDEX_COUNTER.
	 */
	public static class ColorConfig extends Config {
		private Color defaultValue = null;

		protected ColorConfig(String name, Color defaultValue) {
			super(name, COLOR_INDEX_COUNTER++, null);
			this.defaultValue = defaultValue;
		}

		protected ColorConfig(String _name, Color defaultValue,
				ParamValidator validator) {
			super(_name, COLOR_INDEX_COUNTER++, validator);
			this.defaultValue = defaultValue;
		}

		protected void parseInternal(jiParameterProvider provider,
				jiAbstractConfig newConfig, String name) {
			String valueStr = getValidatedParameter(provider, newConfig, name);
			if (valueStr != null) {
				// Readable text becomes an unnamed color; "none" in any case becomes a color named
				// none with a null value; anything else is logged and ignored.
				Color color = jiUtilSimple.getColor(valueStr, null);
				if (color == null) { // Check to see if the parameter is a string
					// to hilite with (Eg: yellow, green...)
					String stringColor = jiUtilSimple.toLowerCase(valueStr);
					if (stringColor.equals("none")) { // if none, set to null
						newConfig.setColor(index, new NamedColor(stringColor,
								null));
					} else {
						jiLogManager.logText(newConfig.parentId,
								"Value passed to " + name
										+ " is invalid. Using default.");
					}
				} else {
					newConfig.setColor(index, new NamedColor(null, color));
				}
			}
		}

		/**
		 * Resets to an unnamed wrapper around the default color.
		 */
		protected void resetToDefault(jiAbstractConfig resetIn) {
			resetIn.setColor(this.getIndex(), new NamedColor(null,
					this.defaultValue));
		}

		protected boolean isBlacklisted() {
			boolean pass = false;
			for (int i = 0; i < blackListColors.length; i++) {
				if (blackListColors[i] == index) {
					pass = true;
					break;
				}
			}
			return pass;
		}

		/**
		 * Compares with ==, i.e. by object identity, against defaultColors; it needs a non-null
		 * wrapper in the slot.
		 */
		protected boolean isChanged(jiAbstractConfig dc) {
			boolean ret = true;
			if (dc.colors[index].color == defaultColors[index]) {
				ret = false;
			}

			return ret;
		}

		/**
		 * Prefers the stored name, otherwise gives red,green,blue without alpha; e.g. Color(255,
		 * 128, 0) gives "255,128,0". An unnamed null color gives null.
		 */
		protected Object getValue(jiAbstractConfig documentConfig) {
			NamedColor namedColor = documentConfig.colors[index];
			String toReturn;
			if (namedColor.name != null) {
				toReturn = namedColor.name;

			} else if (namedColor.color != null) {
				toReturn = "" + namedColor.color.getRed() + ","
						+ namedColor.color.getGreen() + ","
						+ namedColor.color.getBlue();
			} else {
				toReturn = null;
			}
			return toReturn;
		}

		public Color getDefaultColor() {
			return this.defaultValue;
		}

		public String getDefault() {
			if (this.defaultValue != null) {
				return this.defaultValue.toString();
			} else {
				return null;
			}
		}

		public Color getTypedDefault() {
			return this.defaultValue;
		}
	}

	/**
	 * Each constructor takes the next slot from LONG_INDEX_COUNTER.
	 */
	public static class LongConfig extends Config {
		private long defaultValue = 0;

		protected LongConfig(String name) {
			super(name, LONG_INDEX_COUNTER++);
		}

		protected LongConfig(String name, ParamValidator validator) {
			super(name, LONG_INDEX_COUNTER++, validator);
		}

		protected LongConfig(String name, long defaultValue) {
			this(name);
			this.defaultValue = defaultValue;
		}

		protected LongConfig(String name, long defaultValue,
				ParamValidator validator) {
			this(name, validator);
			this.defaultValue = defaultValue;
		}

		/**
		 * Missing or rejected text leaves the slot as it is; text that jiUtilSimple.parseLong
		 * cannot read gives this Config's default.
		 */
		protected void parseInternal(jiParameterProvider provider,
				jiAbstractConfig newConfig, String name) {
			String valueStr = getValidatedParameter(provider, newConfig, name);
			if (valueStr != null) {
				long val = jiUtilSimple.parseLong(valueStr,
						this.defaultValue);
				newConfig.setLong(index, val);
			}
		}

		/**
		 * A zero default is reported as null.
		 */
		public String getDefault() {
			if (this.defaultValue != 0L) {
				return "" + this.defaultValue;
			} else {
				return null;
			}
		}

		protected void resetToDefault(jiAbstractConfig resetIn) {
			resetIn.setLong(this.getIndex(), this.defaultValue);
		}

		protected boolean isBlacklisted() {
			boolean pass = false;
			for (int i = 0; i < blackListLongs.length; i++) {
				if (blackListLongs[i] == index) {
					pass = true;
					break;
				}
			}
			return pass;
		}

		protected boolean isChanged(jiAbstractConfig dc) {
			boolean ret = true;

			if (dc.longs[index] == defaultLongs[index]) {
				ret = false;
			}

			return ret;
		}

		protected Object getValue(jiAbstractConfig documentConfig) {
			long value = documentConfig.longs[index];
			return new Long(value);
		}

		public long getTypedDefault() {
			return this.defaultValue;
		}
	}

	/**
	 * A parameter restricted to a fixed list of words, stored as the chosen index into listValues.
	 * The validator turns the user's word into that index as text before parseInternal reads it as
	 * an int.
	 */
	public static class ClosedStringListConfig extends Config implements
			Serializable {
		private int defaultValue;
		/**
		 * Each entry can hold comma-separated synonyms; the first one is the name used on output.
		 */
		private String[] listValues;
		/**
		 * Records whether the last validated text matched an entry. It lives on the shared Config,
		 * not per document.
		 */
		private boolean paramSet = false;

		/**
		 * The validator has already turned the word into an index, so parseInt normally succeeds
		 * here.
		 */
		protected void parseInternal(jiParameterProvider provider,
				jiAbstractConfig newConfig, String name) {
			String valueStr = getValidatedParameter(provider, newConfig, name);
			if (valueStr != null) {
				int val = jiUtilSimple.parseInt(valueStr,
						defaultValue);
				newConfig.setClosedList(index, val);
			}
		}

		/**
		 * Takes the next slot from CLOSED_INDEX_COUNTER and always uses
		 * ClosedListParameterValidator.
		 */
		protected ClosedStringListConfig(String name, String[] listValues,
				int defaultValue) {
			super(name, CLOSED_INDEX_COUNTER++,
					new ClosedStringListConfig.ClosedListParameterValidator());
			this.listValues = listValues;
			this.defaultValue = defaultValue;
		}

		/**
		 * Uses the bare Config constructor: no slot from the counter, no registration and no
		 * validator.
		 */
		protected ClosedStringListConfig() {
		}

		/**
		 * Index 0 is reported as null; otherwise the full entry, synonyms and commas included, is
		 * returned.
		 */
		public String getDefault() {
			if ((this.defaultValue != 0)) {
				return this.listValues[this.defaultValue];
			} else {
				return null;
			}
		}

		public int getTypedDefault() {
			return this.defaultValue;
		}

		protected void resetToDefault(jiAbstractConfig resetIn) {
			resetIn.setClosedList(this.getIndex(), this.defaultValue);
		}

		protected boolean isBlacklisted() {
			boolean pass = false;
			for (int i = 0; i < blackListClosedList.length; i++) {
				if (blackListClosedList[i] == index) {
					pass = true;
					break;
				}
			}
			return pass;
		}

		protected boolean isChanged(jiAbstractConfig dc) {
			boolean ret = true;

			if (dc.closedList[index] == defaultClosedList[index]) {
				ret = false;
			}

			return ret;
		}

		/**
		 * Returns the first synonym of the chosen entry; e.g. with listValues {"off", "on,yes"}
		 * and stored index 1 this gives "on".
		 */
		protected Object getValue(jiAbstractConfig documentConfig) {
			int curVal = documentConfig.closedList[index];
			String returnPrefix = this.listValues[curVal];
			int comma = -1;
			if (returnPrefix != null) {
				comma = returnPrefix.indexOf(',');
			}
			if (comma > -1) {
				returnPrefix = returnPrefix.substring(0, comma);
			}
			return returnPrefix;
		}

		/**
		 * Writes the state straight into the document's closedList slot.
		 */
		protected void setValue(jiAbstractConfig newConfig, int state) {
			newConfig.closedList[index] = state;
		}

		protected boolean isParamSet() {
			return paramSet;
		}

		/**
		 * Maps text to an entry index, ignoring case. It returns the index as text and falls back
		 * to the default index when nothing matches. Example: listValues {"off", "on,yes"} and
		 * text YES match entry 1 and return "1"; text maybe returns the default index.
		 */
		static class ClosedListParameterValidator implements ParamValidator {
			public String validate(String value, Config parameter,
					jiAbstractConfig parseIn) {
				String toReturn = null;
				if (parameter instanceof ClosedStringListConfig) {
					ClosedStringListConfig closed = (ClosedStringListConfig) parameter;
					int val = 0;
					String defaultVal = closed.listValues[closed.defaultValue];
					boolean isValid = false;
					if (!jiUtilSimple.isEmpty(value)) {
						String valTest = jiUtilSimple
								.toLowerCase(value);
						// Entries are searched in order and the first matching synonym wins, so a
						// word listed under two entries picks the earlier one.
						for (int s = 0; s < closed.listValues.length; s++) {
							StringTokenizer st = new StringTokenizer(
									jiUtilSimple.toLowerCase(
											closed.listValues[s]), ",");
							String hitName = null;
							while (st.hasMoreTokens()) {
								String curName = st.nextToken();
								if (hitName == null) {
									hitName = curName;
								}
								if (curName.equals(valTest)) {
									isValid = true;
									defaultVal = hitName;
									val = s;
									break;
								}
							}
							if (isValid) {
								break;
							}
						}
					}
					if (!isValid) {
						val = closed.defaultValue;
					}
					// Updates the shared flag on every validation, matched or not.
					closed.paramSet = isValid;
					toReturn = val + "";
				}
				return toReturn;
			}

		}

	}
}
