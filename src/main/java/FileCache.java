/*
 * Persistent cache of BaseItem models that also keeps a table from type code to file name. The
 * table is saved under the storage prefix plus "fileNames" and is loaded back only when setting
 * 102 is on. fetch loads an item's contents on first access from a class resource named by its
 * type code, starting at its sequence offset.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class FileCache extends PersistentCache {

	private Hashtable fileNames;

	public FileCache(int capacity, String storageId) {
		super(30, storageId);
		fileNames = new Hashtable();
		try {
			if (Settings.isTrue((short) 102)) {
				Object names = Storage.getInstance().loadObject((new StringBuffer()).append(storageId).append(
						"fileNames").toString());
				// The stored table may come back null; putFileName recreates it on first use.
				fileNames = (Hashtable) names;
			}
		} catch (StorageException e) {
		}
	}

	public final void putFileName(String type, String name) {
		if (fileNames == null) {
			fileNames = new Hashtable();
		}
		fileNames.put(type, name);
	}

	public final String getFileName(String type) {
		if (fileNames != null) {
			return (String) fileNames.get(type);
		} else {
			return null;
		}
	}

	public final synchronized void addFile(String key, BaseItem item) {
		// Hidden items are passed false as the third store argument.
		super.store(key, item, !item.isHidden());
	}

	public final Persistable fetch(Object key) {
		BaseItem result = (BaseItem) super.fetch(key);
		if (result != null) {
			synchronized (this) {
				String fileName = result.getTypeCode();
				int seq = (int) result.getSequence();
				// Example: type code "/a.dat" with sequence 120 reads from byte 120 of that
				// resource. Items already loaded, or with an empty type code, are returned as
				// fetched.
				if (!TextUtil.isEmpty(fileName) && !result.isLoaded()) {
					InputStream in = null;
					try {
						in = result.getClass().getResourceAsStream(fileName);
						DataInputStream din = new DataInputStream(in);
						din.skipBytes(seq);
						result.loadWithType(din, fileName);
						din.close();
					} catch (IOException e) {
						StreamCloser.closeQuietly(in);
					}
				}
			}
		}
		return result;
	}

	public final synchronized void flushAll() {
		super.flushAll();
		Storage.getInstance().saveObject((new StringBuffer()).append(prefix).append("fileNames").toString(), fileNames);
	}
}
