package com.zenvonia.p2pComm.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Process-wide cache of decoded bitmaps, keyed by file name. Each entry keeps the size requested
 * when it was decoded and a hit count that decides eviction.
 */
public final class BitmapCache {
    static final class Entry {
    	public int height;
    	public int width;
    	public Bitmap bitmap;
    	public int hits;  	// number of cache hits

    	public Entry(int width, int height, Bitmap bitmap) {
            this.height = height;
            this.width = width;
            this.bitmap = bitmap;
            this.hits = 0;
        }
    }
	private static int decodedWidth = 0;
	private static int decodedHeight = 0;
	private static HashMap cache = new HashMap();

	private static void putCache(Bitmap bitmap, String fileName, int width, int height) {
    	Entry entry = new Entry(width, height, bitmap);
		int cacheSize = 0;

    	synchronized (cache) {
    		cache.remove(fileName);
			cache.put(fileName, entry);
			cacheSize = cache.size();
		}
		// More than 544 entries after an insert trims up to 32 of them. This call is outside the
		// lock; trimCache takes the lock itself.
		if (cacheSize > 544) {
			trimCache();
		}
    }

	private static Bitmap getCached(String fileName, int width, int height) {
    	boolean useCache = false;

    	synchronized (cache) {
			Entry entry = (Entry) cache.get(fileName);
			if (entry != null) {
				// A cleared or recycled entry stays in the map but counts as a miss.
				if (entry.bitmap == null || entry.bitmap.isRecycled()) {
					entry.hits = 0;
					entry.bitmap = null;
				} else if ((width > entry.width || height > entry.height
						) && entry.width != 0 && entry.height != 0
						|| width == 0 && entry.width != 0) {
					entry.hits = 0;
				} else {
					entry.hits++;
					useCache = true;
				}
				if (useCache)
					return entry.bitmap;
			}
		}
		return null;
    }

	public static void removeCache(String fileName) {
		synchronized (cache) {
			cache.remove(fileName);
		}
	}

	/**
	 * Each pass raises the threshold by 2. Entries with 0 hits go first, then fewer than 3, then
	 * fewer than 5, until 32 are gone or the map is empty.
	 */
	private static void trimCache() {
    	synchronized (cache) {
    		// evict up to 32 entries, least-used first
			int evictLeft = 32;
			int checkCount = 1;		// entries with fewer hits than this are evicted
 			while ((cache.size() > 0) && (evictLeft > 0)) {
				for (Iterator iterator = cache.values().iterator(); iterator.hasNext() && evictLeft > 0;) {
					Entry entry = (Entry) iterator.next();
					if (entry.hits < checkCount) {
						entry.hits = 0;
						entry.width = 0;
						entry.height = 0;
						entry.bitmap = null;
						iterator.remove();
						evictLeft --;
						if (evictLeft <= 0)
							break;
					}
				}
				checkCount += 2;
			}
    	}
    }

	/**
	 * Returns null if the file is missing or cannot be decoded, or if any exception occurs or the
	 * retry runs out of memory too.
	 */
	public static Bitmap loadBitmap(String file, int width, int height) {
		Bitmap bitmap = null;
		try {
			bitmap = getCached(file, width, height);
			if (bitmap == null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file, options);
				decodedWidth = options.outWidth;
				decodedHeight = options.outHeight;
				if ((decodedWidth != 0) && (decodedHeight != 0)) {
					int scale = 1;
					int factor = 0;
					if (width > 0 && height > 0) {
						// Example: a 200x100 request on an 800x800 image gives 25 and 12. Taking
						// the smaller, 100/12 = 8, so inSampleSize is 8, capped at 10. A request
						// larger than the image gives 0 and keeps scale 1. A request under 1% of
						// the image counts as 1%, so it gets the cap of 10.
						factor = 100 * (width) / decodedWidth;
						int nFactor = 100 * (height) / decodedHeight;
						if (nFactor < factor)
							factor = nFactor;
						factor = 100 / Math.max(factor, 1);
						if (factor > 10)
							factor = 10;
					} else {
						factor = 1;
					}
					if (factor > 0) {
						scale = factor;
					}
					options.inSampleSize = scale;
					options.inJustDecodeBounds = false;

					try {
						bitmap = BitmapFactory.decodeFile(file, options);
						// A failed decode trims the cache, and the decode is retried once.
						if (bitmap == null)
							trimCache();
					} catch (OutOfMemoryError e) {
						// Out of memory is an Error, not an Exception: it trims and retries below.
						trimCache();
					} catch (Exception e) {
						trimCache();
						return null;
					}
					if (bitmap == null) {
						// retry once after trimming the cache
						bitmap = BitmapFactory.decodeFile(file, options);
					}
					if (bitmap != null)
						putCache(bitmap, file, width, height);
				}
			}
		} catch (Exception | OutOfMemoryError e) {
			bitmap = null;
		}
		return bitmap;
	}
}
