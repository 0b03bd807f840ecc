/*
 * Keeps decoded bitmaps in memory, keyed by MTP handle and image kind, so a thumbnail and a full
 * image of the same object are stored separately. Capacity is a quarter of the VM heap, counted in
 * kilobytes to match sizeOf.
 */
package com.amazon.photos.importer.image;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.amazon.photos.importer.model.MtpHandle;
import com.amazon.photos.importer.util.L;

public final class BitmapCache {

	public enum Type { Thumb, Full }


	private final L.Tag tag;
	/**
	 * Package-visible LRU map; a get also marks the entry as recently used.
	 */
	final LruCache<Key, Bitmap> cache;


	public BitmapCache() {

		tag = L.tag(getClass());

		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// For example, a 256 MB heap gives 262144 kb, so the cache holds 65536 kb.
		final int cacheSize = maxMemory / 4;
		cache = new LruCache<Key, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(final Key key, final Bitmap bitmap) {
                // Must use the same unit as the capacity (kilobytes), or eviction would trigger at
                // the wrong total.
                return bitmap.getAllocationByteCount() / 1024;
            }
		};

		L.debug(tag, "Bitmap cache created: %s kb", cacheSize);
	}

	public void add(final MtpHandle handle, final Bitmap bitmap, Type type) {
		add(new Key(type, handle), bitmap);
	}

	public void add(final Key key, final Bitmap bitmap) {
		synchronized (cache) {
			// First bitmap wins: an existing entry for the key is kept and the new bitmap is not
			// stored.
			if (cache.get(key) == null) {
				cache.put(key, bitmap);
			}
		}
	}

	public Bitmap get(final MtpHandle handle, Type type) {
		return cache.get(new Key(type, handle));
	}

	public Bitmap get(final Key key) {
		return cache.get(key);
	}

	public void clear() {
		cache.evictAll();
	}


	public final class Key {
		final int type, handle;
		final int hash;
		public Key(Type type, MtpHandle mtpHandle) {
			this.type = type.ordinal();
			this.handle = mtpHandle.value;
			// Thumb has ordinal 0 and Full has 1, so handle 7 hashes to 7 as Thumb and 38 as Full;
			// equals settles collisions between different handles.
			this.hash = this.type * 31 + this.handle;
		}

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Key key = (Key) o;
            return handle == key.handle && type == key.type;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

}
