package app.linkage;

import java.util.HashMap;

public class ChainedStringMap extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;
	private ChainedStringMap parent;
	
	public ChainedStringMap() {
		this.parent = null;
	}
	
	ChainedStringMap(ChainedStringMap parent) {
		this.parent = parent;
	}
	
	protected final String putRaw(String a, String b) {
		return super.put(a, b);
	}
	
	public void addKey(String key) {
		key = normalizeKey(key);
		super.put(key, key);
	}

	@Override
	public String get(Object key) {
		String val = super.get(key);
		if(val == null && parent != null) {
			return parent.get(key);
		}
		return val;
	}

	@Override
	public String put(String key, String value) {
		if(key == value) {
			return key;
		}
		key = normalizeKey(key);
		String cur = get(key);
		if(cur != null && cur.equals(key)) {
			return cur;
		}
		return super.put(key, normalizeKey(value));
	}
	
	public static String normalizeKey(String str) {
		return DescriptorBuilder.normalizeKey(str);
	}
	
	public void putIfAbsentNormalized(String key, String value) {
		if(key == value) {
			return;
		}
		key = normalizeKey(key);
		if(get(key) == null) {
			super.put(key, normalizeKey(value));
		}
	}
	
	public static String normalizeValue(String str) {
		return DescriptorBuilder.normalizeValue(str);
	}
	
	public void mapEntry(Attribute4 a, Attribute4 b) {
		put(a.getName(), b.getName());
	}
	
	public void addEntry(Attribute4 entry) {
		addKey(entry.getName());
	}
	
}
