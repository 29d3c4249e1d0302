/*
 * Keeps a size-bounded on-disk cache of entries, each a file named from its key holding a
 * timestamp, a string header map and then a body the caller streams. Writers get a stream from
 * edit; on close the data is committed under the key and the tracked total size is updated, which
 * may start a background thread that deletes the oldest files. Readers get a CacheEntry from get,
 * whose file is kept out of trimming until the entry object is finalized. Every change to the size
 * counter, the in-use list and the cleaner thread reference is made under one lock, except the
 * cleaner's own size decrements.
 */
package tv.tok.cache;

import android.content.Context;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tv.tok.AppConfig;
import tv.tok.util.Md5Utils;

public class FileCache {
	private static final String TAG = AppConfig.logTag + ".FileCache";
	
	/** ENTRY CLASS */
	
	public class CacheEntry {
		/**
		 * Per-read view of a cache file; the stream is left positioned just after the header
		 * block, so reading it yields the body.
		 */
		private long timestamp;
		private long lastModified;
		private Map<String, String> headers;
		private InputStream stream;
		private String key;
		private File file;
		
		public long getLastModified() { return lastModified; }
		public Map<String, String> getHeaders() { return headers; }
		public InputStream getStream() { return stream; }
		
		/**
		 * Moves the file's modification time forward, which pushes it later in the cleaner's
		 * oldest-first deletion order.
		 */
		public void touch() {
			lastModified = System.currentTimeMillis();
			file.setLastModified(lastModified);
		}
		
		/**
		 * Removes the file from the in-use list that get added it to, making it eligible for
		 * trimming again.
		 */
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			synchronized (lock) {
				if (file != null)
					inUseFiles.remove(file);
			}
		}
	}
	
	/** MEMBERS */
	
	private final Object lock = new Object();
	private volatile File cacheDir;
	private volatile long maxSize;
	/**
	 * Running total in bytes of the files named "cache-", seeded by the constructor and adjusted
	 * on commit, remove and trim.
	 */
	private volatile long currentSize;
	private volatile Thread cleanerThread;
	/**
	 * Files handed out by get; the cleaner skips any file found here.
	 */
	private volatile List<File> inUseFiles;
	
	/** CONSTRUCTOR */
	
	public FileCache(Context context, String cacheDirName, long maxSize_) {
		// An existing directory is scanned so the size limit applies to files kept from earlier
		// runs; a new one starts at zero.
		cacheDir = new File(context.getCacheDir(), cacheDirName);
		maxSize = maxSize_;
		currentSize = 0;
		cleanerThread = null;
		inUseFiles = new ArrayList<File>();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		else {
			File[] files = cacheDir.listFiles(new FileFilter() {
				@Override public boolean accept(File pathname) {
					return (pathname.isFile() && pathname.getName().startsWith("cache-"));
				}
			});
			if (files != null)
				for (File file : files)
					currentSize += file.length();
		}
	}
	
	/** PRIVATE METHODS */
	
	private void readEntry(CacheEntry entry, InputStream is) throws IOException {
		// Layout expected: a long timestamp, an int count n, n key/value pairs written with
		// writeUTF, then the body.
		DataInputStream dis = new DataInputStream(is);
		long timestamp = dis.readLong();
		// Negative timestamp or count marks a corrupt file and becomes an IOException for the
		// caller of get.
		if (timestamp >= 0) {
			int headersSize = dis.readInt();
			if (headersSize >= 0) {
				Map<String, String> headers = new HashMap<String, String>();
				for (int i = 0 ; i < headersSize ; i++)
					headers.put(dis.readUTF(), dis.readUTF());
				entry.timestamp = timestamp;
				entry.headers = headers;
				entry.stream = is;
			} else
				throw new IOException("invalid headers counter value in cache file");
		} else
			throw new IOException("invalid timestamp value in cache file");
	}
	
	/**
	 * Starts at most one cleaner at a time; the passed file is never deleted by that run, so a
	 * just-committed entry survives its own trim.
	 */
	private void trimIfNeeded(final File recentlyUsed) {
		synchronized (lock) {
			if (currentSize > maxSize && cleanerThread == null) {
				AppConfig.logDebug(TAG, "CHECK CACHE SIZE");
				cleanerThread = new Thread(new Runnable() {
					@Override public void run() {
						final long startTime = SystemClock.elapsedRealtime();
						File[] files = cacheDir.listFiles(new FileFilter() {
							@Override public boolean accept(File file) {
								return (file.isFile() && file.getName().startsWith("cache-"));
							}
						});
						if (files == null) {
							synchronized (lock) {
								cleanerThread = null;
							}
							return;
						}
						// sort by last modification time, oldest first
						for (int i = 0 ; i < files.length - 1 ; i++) {
							// Selection sort by lastModified, ascending, so deletion starts with
							// the least recently written or touched file.
							int indexMin = i;
							for (int j = i + 1 ; j < files.length ; j++) { 
								if (files[j].lastModified() < files[indexMin].lastModified())
									indexMin = j;
							}
							if (indexMin != i) {
								File tmp = files[i];
								files[i] = files[indexMin];
								files[indexMin] = tmp;
							}
						}
						long oldCacheSize = currentSize;
						int erasedCount = 0;
						for (File file : files) {
							synchronized (lock) {
								if (inUseFiles.contains(file))
									continue;
							}
							// Files whose delete fails are skipped without changing the size.
							if (recentlyUsed != null && recentlyUsed.equals(file))
								continue;
							long fileSize = file.length();
							if (file.delete()) {
								erasedCount++;
								currentSize -= fileSize;
								// Deletes down to three quarters of the limit rather than just
								// under it, e.g. maxSize 1000 stops once the total is 750 bytes or
								// less, so the next few writes do not immediately start another
								// cleaner.
								if (currentSize <= maxSize * 0.75f)
									break;
							}
						}
						final long endTime = SystemClock.elapsedRealtime();
						AppConfig.logDebug(TAG, "CACHE CLEANED IN " + (endTime - startTime) + " MS; " + files.length + " FILES INSPECTED; " + erasedCount + " FILES DELETED; " + (oldCacheSize - currentSize) + " BYTES ERASED.");
						synchronized (lock) {
							cleanerThread = null;
						}
					}
				});
				cleanerThread.start();
			}
		}
	}
	
	/** PUBLIC API */
	
	public OutputStream edit(String key, Map<String, String> headers) throws IOException {
		// The committed file name depends only on the key, so a new edit of the same key replaces
		// the old entry.
		final File file = new File(cacheDir, "cache-" + Md5Utils.md5(key));
		// Data goes to a unique temp file first so a reader never sees a half-written "cache-"
		// file; temp files are not counted in the size.
		final File tempFile = new File(cacheDir, "temp-" + UUID.randomUUID().toString().replaceAll("-", ""));
		OutputStream os = null;
		try {
			os = new FileOutputStream(tempFile) {
				private volatile boolean closed = false;
				// Close commits: the flag makes repeated closes no-ops, and under the lock the old
				// file's size is subtracted, the temp file's size added and the temp file renamed
				// into place.
				@Override public void close() throws IOException {
					if (closed)
						return;
					closed = true;
					super.close();
					synchronized (lock) {
						if (file.exists()) {
							currentSize -= file.length();
							file.delete();
						}
						currentSize += tempFile.length();
						tempFile.renameTo(file);
						trimIfNeeded(file);
					}
				}
			};
			DataOutputStream dos = new DataOutputStream(os);
			// Header block written in the order readEntry reads it; null headers are stored as a
			// count of 0.
			dos.writeLong(System.currentTimeMillis());
			if (headers != null) {
				dos.writeInt(headers.size());
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					dos.writeUTF(entry.getKey());
					dos.writeUTF(entry.getValue());
				}
			} else
				dos.writeInt(0);
			// The caller writes the body to this stream and must close it for the entry to be
			// committed.
			return os;
		} catch (IOException e) {
			if (os != null)
				try { os.close(); } catch (Throwable t) {}
			throw e;
		}
	}
	
	public CacheEntry get(String key) throws IOException {
		File file = new File(cacheDir, "cache-" + Md5Utils.md5(key));
		synchronized (lock) {
			if (!file.exists())
				return null;
			// Registered before reading so the cleaner cannot delete the file while the entry is
			// in use.
			inUseFiles.add(file);
			CacheEntry entry = new CacheEntry();
			entry.key = key;
			entry.file = file;
			entry.lastModified = file.lastModified();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				readEntry(entry, fis);
				return entry;
			} catch (IOException e) {
				if (fis != null)
					try { fis.close(); } catch (Throwable t) {}
				throw e;
			}
		}
	}
	
	public void remove(String key) {
		final File file = new File(cacheDir, "cache-" + Md5Utils.md5(key));
		synchronized (lock) {
			// Size is adjusted only when the file exists, so removing an unknown key changes
			// nothing.
			if (file.exists()) {
				currentSize -= file.length();
				file.delete();
			}
		}
	}
}
