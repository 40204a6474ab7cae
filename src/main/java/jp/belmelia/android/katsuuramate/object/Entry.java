package jp.belmelia.android.katsuuramate.object;

/**
 * 変更できないキーと値の組
 *
 * @param <K> キーの型
 * @param <V> 値の型
 */
public class Entry<K, V> {
	private final K key;
	private final V value;

	public Entry(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
