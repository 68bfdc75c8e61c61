/*
 * Saves and loads byte arrays in RMS record stores under a name. Data up to CHUNK_SIZE bytes goes
 * into one store as record 1. Larger data is split across stores named name~0, name~1 and so on:
 * name~0 holds a 4-byte big-endian length in record 1 and the first chunk in record 2, and each
 * later store holds one chunk in record 1. load tries the plain store and then the chunked layout,
 * and delete removes either one, so names may not contain the tilde.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreHelper {

	private static String storeName(String anOriginStoreName, int anIndex) {

		// For example, "cfg" and 2 give "cfg~2".
		return new StringBuffer(anOriginStoreName).append(TILDA)
				.append(Integer.toString(anIndex)).toString();
	}

	private byte[] readChunked(String anOriginStoreName)
			throws RecordStoreException {

		RecordStore store = null;

		try {

			final String firstStoreName = storeName(anOriginStoreName, 0);

			store = RecordStore.openRecordStore(firstStoreName, false);

			/*
			 * Record 1 always holds size of the data.
			 */
			final byte recs[] = store.getRecord(1);

			if (recs == null || recs.length != 4) {

				throw new IllegalArgumentException();
			}

			// Rebuilds the length that writeChunked wrote, most significant byte first; masking
			// with 0xFF stops negative bytes from sign-extending.
			final int size = ((recs[0] & 0xFF) << 24)
					| ((recs[1] & 0xFF) << 16) | ((recs[2] & 0xFF) << 8)
					| (recs[3] & 0xFF);

			final int fullRecords = size / CHUNK_SIZE;
			final int lastRecordSize = size % CHUNK_SIZE;
			// For 65000 bytes this gives 2 full chunks plus a 5000-byte remainder, so 3 chunks in
			// stores ~0 to ~2.
			final int recCount = lastRecordSize > 0 ? fullRecords + 1
					: fullRecords;

			final byte[] result = new byte[size];

			/*
			 * Record 2 always holds content of the RMS store.
			 */
			final byte[] dataChunk = store.getRecord(2);

			// Chunks are written only for data longer than CHUNK_SIZE, so the first chunk is
			// always full.
			System.arraycopy(dataChunk, 0, result, 0, CHUNK_SIZE);

			StreamCloser.closeQuietly(store);

			for (int i = 1; i < recCount; i++) {

				final String storeName = storeName(anOriginStoreName, i);

				store = RecordStore.openRecordStore(storeName, false);

				/*
				 * Record 1 always holds content of the RMS store.
				 */
				final byte recData[] = store.getRecord(1);

				// Copies the record's actual length, so the shorter last chunk fills exactly the
				// tail of result.
				System.arraycopy(recData, 0, result, CHUNK_SIZE * i,
						recData.length);

				StreamCloser.closeQuietly(store);
			}

			return result;

		} catch (RecordStoreException re) {

			throw re;

		} finally {

			StreamCloser.closeQuietly(store);
		}
	}

	private static boolean writeChunked(String anName, byte[] aData) {

		RecordStore rs = null;

		try {

			final int fullRecords = aData.length / CHUNK_SIZE;
			final int lastRecordSize = aData.length % CHUNK_SIZE;
			final int recCount = lastRecordSize > 0 ? fullRecords + 1
					: fullRecords;

			rs = RecordStore.openRecordStore(storeName(anName, 0), true);

			final byte sizeRec[];

			{

				sizeRec = new byte[4];

				int v = aData.length;

				sizeRec[0] = (byte) (v >> 24);
				sizeRec[1] = (byte) ((v >> 16) & 0xFF);
				sizeRec[2] = (byte) ((v >> 8) & 0xFF);
				sizeRec[3] = (byte) (v & 0xFF);
			}

			/*
			 * Record 1 is reserved for holding the size of the data stored at
			 * next records.
			 */
			rs.addRecord(sizeRec, 0, sizeRec.length);
			/*
			 * Record 2 always holds content of the RMS store.
			 */
			rs.addRecord(aData, 0, CHUNK_SIZE);

			StreamCloser.closeQuietly(rs);

			for (int i = 1; i < recCount; i++) {

				// Only the last chunk can be short; when the length divides evenly, every chunk is
				// full.
				final int size = lastRecordSize > 0 && i == recCount - 1 ? lastRecordSize
						: CHUNK_SIZE;

				/*
				 * Record 1 always holds content of the RMS store.
				 */
				rs = RecordStore.openRecordStore(storeName(anName, i), true);

				rs.addRecord(aData, CHUNK_SIZE * i, size);

				StreamCloser.closeQuietly(rs);
			}

			return true;

		} catch (RecordStoreException re) {

			return false;

		} finally {

			StreamCloser.closeQuietly(rs);
		}
	}

	public final boolean save(String aName, byte[] aData) {

		if (aName.indexOf(TILDA) != -1) {

			throw new IllegalArgumentException("RMS store name '" + aName
					+ "' contains '" + TILDA + "'");
		}

		if (aData.length > MAX_DATA_SIZE) {

			throw new IllegalArgumentException("Store '" + aName
					+ "' has too big data");
		}

		RecordStore records = null;

		// Clears both layouts first: addRecord appends, so an old store would keep its earlier
		// record 1 and load would read stale data.
		delete(aName);

		if (aData.length > CHUNK_SIZE) {

			// Like the plain path, a failed write leaves no partial stores behind.
			if (!writeChunked(aName, aData)) {

				delete(aName);

				return false;
			}

			return true;
		}

		try {

			records = RecordStore.openRecordStore(aName, true);
			records.addRecord(aData, 0, aData.length);

			return true;

		} catch (RecordStoreException re) {

			// Closed and nulled before the delete, because RMS refuses to delete an open store,
			// and the finally block then has nothing left to close.
			StreamCloser.closeQuietly(records);

			records = null;

			delete(aName);

			return false;

		} finally {

			StreamCloser.closeQuietly(records);
		}
	}

	public final byte[] load(String aName) {

		if (aName.indexOf(TILDA) != -1) {

			throw new IllegalArgumentException("RMS store name '" + aName
					+ "' contains '" + TILDA + "'");
		}

		RecordStore records = null;

		byte[] content = null;

		try {

			records = RecordStore.openRecordStore(aName, false);

			content = records.getRecord(1);

			// A record with no data comes back from getRecord as null, which is turned into a
			// zero-length array here.
			return content != null ? content : EMPTY_ARRAY;

		} catch (RecordStoreException re) {

			// Opening the plain name fails when the data was stored in chunks, so the chunked
			// layout is tried next; if that fails as well, null is returned.
			try {

				content = readChunked(aName);

			} catch (RecordStoreException ignore) {

			}

		} finally {

			StreamCloser.closeQuietly(records);
		}

		return content;
	}

	public final void delete(String aName) {

		if (aName.indexOf(TILDA) != -1) {

			throw new IllegalArgumentException("RMS store name '" + aName
					+ "' contains '" + TILDA + "'");
		}
		try {

			RecordStore.deleteRecordStore(aName);

		} catch (RecordStoreException e) {

			// Deletes name~0, name~1 and so on until the first missing store throws and ends the
			// loop.
			int i = 0;

			try {

				while (true) {

					RecordStore.deleteRecordStore(storeName(aName, i++));
				}

			} catch (RecordStoreException rse) {

			}
		}
	}

	private static final String TILDA = "~";

	private static final byte[] EMPTY_ARRAY = new byte[0];

	private static final int CHUNK_SIZE = 30000;

	/**
	 * 300000 / 30000 limits chunked data to at most 10 stores.
	 */
	private static final int MAX_DATA_SIZE = 300000;
}
