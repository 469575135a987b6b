/*
 * Caches strings as files in one directory, one file per key, named by the key's hashCode, with
 * optional expiry and with byte and file-count limits. Instances are shared through a static map
 * keyed by absolute directory path plus a per-process suffix. putString writes the file, and
 * SizeLimitedStore.record then counts it and evicts the least recently used files until both
 * limits hold. getAsString first touches the file to mark it as used, then reads it and deletes it
 * if its CacheFormat header has expired. CacheFormat prefixes a value with a 13-character
 * millisecond timestamp, a separator, the lifetime in seconds and a space.
 */
package app.util;

import app.core.StringDecoder;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DiskCache {

	public SizeLimitedStore store;
	public static Map<String, DiskCache> instances = new HashMap();

	/**
	 * Create a new cache.
	 * 
	 * @param directory
	 *            where to store cached data
	 * @param maxSize
	 *            in bytes
	 * @param maxCount
	 *            maximum number of files to store
	 */
	public DiskCache(File directory, long maxSize, int maxCount) {
		if (!directory.exists())
			directory.mkdirs(); // user is allowed to pass in a nested
								// non-existent dir
		this.store = new SizeLimitedStore(directory, maxSize, maxCount);
	}

	public static DiskCache getInstance(Context ctx) {
		return getNamedInstance(ctx,
				StringDecoder.decode(new byte[]{}, new byte[]{}));
	}

	public static DiskCache getNamedInstance(Context ctx, String name) {
		File file = new File(ctx.getCacheDir(), name);
		// Every named cache is capped at 30,000,000 bytes, and Integer.MAX_VALUE leaves the file
		// count effectively unlimited.
		long maxSize = 30_000_000;
		int maxCount = Integer.MAX_VALUE;
		return openCache(file, maxSize, maxCount);
	}

	/**
	 * Open with specific directory
	 */
	public static DiskCache openCache(File cacheDir, long maxSize, int maxCount) {
		// Construction, and with it the background directory scan, happens only when no instance
		// is stored for this path and process.
		DiskCache manager = instances.get(cacheDir.getAbsoluteFile()
				+ getProcessSuffix());
		if (manager == null) {
			manager = new DiskCache(cacheDir, maxSize, maxCount);
			instances.put(cacheDir.getAbsolutePath() + getProcessSuffix(),
					manager);
		}
		return manager;
	}

	public static String getProcessSuffix() {
		// Adding the process id makes the map key differ per process, so each process that opens
		// the same directory builds its own instance.
		return StringDecoder.decode(new byte[]{}, new byte[]{}) + android.os.Process.myPid(); 
	}

	public String getAsString(String key) {
		// touch updates the file's modified time and its entry, so a read counts as recent use and
		// delays eviction.
		File file = store.touch(key);

		if (!file.exists())
			return null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			StringBuilder b = new StringBuilder();
			String temp;
			while ((temp = reader.readLine()) != null) {
				b.append(temp);
			}
			String result = b.toString();
			// Expired records are deleted and counted out before null is returned; a record
			// without a valid header never expires and is returned as stored.
			if (CacheFormat.isExpired(result)) {
				remove(key);
				return null;
			}
			return CacheFormat.unwrap(result);
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public void putString(String key, String value) {
		// The path depends only on key.hashCode(), so two keys with equal hash codes share one
		// file and the later write replaces the earlier one.
		File file = store.fileFor(key);
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(file), 1024);
			out.write(value);

		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// record runs in finally, after the writer has been flushed and closed, so the size it
			// reads is the final file length.
			store.record(file);
		}
	}

	public void putWithExpiry(String key, String value, int seconds) {

		// For example, seconds 3600 written at time T makes isExpired true once the clock passes T
		// + 3,600,000 ms.
		putString(key, CacheFormat.wrap(seconds, value));

	}

	public boolean remove(String key) {
		return store.removeKey(key);
	}

	public static class CacheFormat {
		public static String wrap(int expiredSeconds, String s) {
			return buildRecord(expiredSeconds, s);
		}

		public static boolean isExpired(String s) {
			return isExpiredString(s);
		}

		public static String unwrap(String str) {
			return stripHeader(str);
		}

		public static String stripHeader(String str) {
			if (str != null && isValidHeader(str.getBytes())) {
				// Drops everything up to and including the first space, which is the header.
				return str.substring(str.indexOf(' ') + 1, str.length());
			} else
				return str;
		}

		public static byte[] copyRange(byte[] original, int min, int max) {
			// Returns max - min bytes starting at min; if the source is shorter, the tail stays
			// zero, so copying 0..13 from a 10-byte array gives 13 bytes whose last 3 are 0.
			int len = max - min;
			if (len < 0)
				throw new IllegalArgumentException(min + StringDecoder.decode(new byte[]{}, new byte[]{}) + max);

			byte[] copy = new byte[len];
			System.arraycopy(original, min, copy, 0,
					Math.min(original.length - min, len));
			return copy;
		}

		public static java.lang.String createHeader(int expiredSeconds) {
			String s = System.currentTimeMillis() + "";
			// Left-pads the millisecond timestamp to 13 characters so the separator lands at index
			// 13, the position isValidHeader checks.
			while (s.length() < 13) {
				s = StringDecoder.decode(new byte[]{}, new byte[]{}) + s;
			}
			s += StringDecoder.decode(new byte[]{}, new byte[]{});
			s += expiredSeconds;
			s += " ";
			return s;
		}

		public static String[] splitHeader(byte[] s) {
			if (isValidHeader(s)) {
				byte[] b1 = copyRange(s, 0, 13);
				// The lifetime is read from byte 14 up to the first space; a 13-character
				// timestamp followed by "-3600 " yields "3600".
				byte[] b2 = copyRange(s, 14, indexOf(s, ' '));
				return new String[] { new String(b1), new String(b2) };
			}
			return null;
		}

		public static boolean isValidHeader(byte[] s) {
			// Needs more than 15 bytes, a '-' at index 13, and a first space after index 14, which
			// leaves at least one lifetime character between them.
			return s != null && s.length > 15 && s[13] == '-'
					&& indexOf(s, ' ') > 14;
		}

		public static int indexOf(byte[] s, char e) {

			for (int i = 0; i < s.length; i++) {
				if (s[i] == e)
					return i;
			}
			return -1;
		}

		public static boolean isExpiredString(String s) {
			return isExpiredBytes(s.getBytes());
		}

		public static boolean isExpiredBytes(byte[] header) {
			String sss[] = splitHeader(header);
			if (sss != null && sss.length == 2) {
				String ts = sss[0];
				// Strips leading padding characters so Long.valueOf parses only the timestamp
				// digits.
				while (ts.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})))
					ts = ts.substring(1, ts.length());
				long t = Long.valueOf(ts);
				long expire = Long.valueOf(sss[1]);
				// The lifetime is multiplied by 1000L to get milliseconds and compared in long
				// arithmetic against the write time.
				if (System.currentTimeMillis() > (t + expire * 1000L))
					return true;

			}
			return false;
		}

		public static String buildRecord(int expiredSeconds, String s) {

			return createHeader(expiredSeconds) + s;
		}

	}

	public class SizeLimitedStore {

		/**
		 * Maps each tracked file to its last-use time in milliseconds; evictOldest removes the
		 * smallest. The map is synchronized, and iteration over it is done while holding its lock.
		 */
		public final Map<File, Long> entries = Collections
				.synchronizedMap(new HashMap<File, Long>());
		public File directory; // Directory to store cached content
		public final long maxSize; // Maximum allocated cache size
		public final int maxCount; // Maximum number of files allowed
									// in cache directory
		public final AtomicLong totalSize;
		public final AtomicInteger fileCount;

		public SizeLimitedStore(File workingDirectory,
				long maximumCombinedFileSize, int maximumNumberOfEntries) {
			directory = workingDirectory;
			maxSize = maximumCombinedFileSize;
			totalSize = new AtomicLong();
			fileCount = new AtomicInteger();
			maxCount = maximumNumberOfEntries;
			scanDirectory();
		}

		public final void scanDirectory() {
			// The scan runs on its own thread, so entries and totals can still be empty just after
			// construction; when the scan finishes it overwrites both totals with what it found.
			new Thread(new Runnable() { // Scans existing files in the background
					@Override
					public void run() {
						int tempSize = 0;
						int tempCount = 0;
						File[] list = directory.listFiles();
						if (list != null) {
							for (File file : list) {
								tempSize += fileSize(file);
								tempCount++;
								entries.put(file, file.lastModified());
							}
							totalSize.set(tempSize);
							fileCount.set(tempCount);
						}
					}
				}).start();
		}

		public final boolean removeKey(String key) {
			File file = fileFor(key);
			long size = fileSize(file);
			boolean deleted = file.delete();
			// Totals drop only when the file was both tracked and actually deleted.
			if (entries.remove(file) != null && deleted) {
				totalSize.addAndGet(-size);
				fileCount.addAndGet(-1);
			}
			return deleted;
		}

		public final long fileSize(File file) {
			return file.length();
		}

		public final File touch(String key) {
			File file = fileFor(key);
			Long currentTime = Long.valueOf(System.currentTimeMillis());
			if (file.exists()) {
				file.setLastModified(currentTime.longValue());
				entries.put(file, currentTime);
			}
			return file;
		}

		public final File fileFor(String key) {
			return new File(directory, "" + key.hashCode());
		}

		public final void record(File file) {
			int curCount = fileCount.get();
			// Evicts before counting the new file so the count stays at or below maxCount; with
			// Integer.MAX_VALUE this loop does not run in practice.
			while (curCount + 1 > maxCount) {
				long size = evictOldest();
				curCount = fileCount.addAndGet(-1);
				totalSize.addAndGet(-size);
			}
			fileCount.addAndGet(1);

			long size = fileSize(file);
			long curSize = totalSize.get();
			// Evicts the oldest files until the new file fits; for example, with a 100-byte limit,
			// 90 bytes stored and a 20-byte file, files go until at most 80 bytes remain.
			while (curSize + size > maxSize) {
				curSize = totalSize.addAndGet(-evictOldest());
			}
			totalSize.addAndGet(size);

			Long currentTime = Long.valueOf(System.currentTimeMillis());
			file.setLastModified(currentTime.longValue());
			entries.put(file, currentTime);
		}

		public final long evictOldest() {
			if (entries.isEmpty())
				return 0;
			long evictedSize = 0;
			Set<Entry<File, Long>> entrySet = entries.entrySet();
			Entry<File, Long> evictedEntry = null;
			// Iterating a synchronizedMap requires holding its lock; the delete below happens
			// after the lock is released.
			synchronized (entries) {
				Iterator<Entry<File, Long>> it = entrySet.iterator();
				Long oldestData = null, currentData;
				// find oldest
				if (it.hasNext()) {
					evictedEntry = it.next();
					oldestData = evictedEntry.getValue();
				} else
					return evictedSize;
				while (it.hasNext()) {
					Entry<File, Long> entry = it.next();
					currentData = entry.getValue();
					if (currentData.longValue() < oldestData.longValue()) {
						evictedEntry = entry;
						oldestData = currentData;
					}
				}
			}
			File evictedFile = evictedEntry.getKey();
			evictedSize = fileSize(evictedFile);
			// The entry is removed only if the delete succeeds, but the size read before deleting
			// is returned either way.
			if (evictedFile.delete()) {
				entries.remove(evictedFile);
			}
			return evictedSize;
		}
	}
}
