import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Ticker;

/**
 * An Advertisement holds persistable advert metadata.
 */
public class Advertisement implements Persistable {
	/** Ad unit-id. */
	private String adUnitId = null;

	/** Advert type. */
	private short type;

	/** Keywords the advert is found by */
	private String[] keywords = null;

	/** Category. */
	private short category;

	/** Frequency of the advert */
	private short frequency;

	/** Our ticker text */
	private String tickerText = null;

	/** URL. */
	private String url = null;

	/** Time after which the ad has expired */
	private Date expiryDate = null;

	/** Optional label */
	private String label = null;

	/** Time the ad was last shown */
	private Date lastShownDate = null;

	/** Attached screen */
	private BaseScreen page = null;

	/**
	 * Construct an empty Advertisement.
	 */
	public Advertisement() {
	}

	/**
	 * Create an Advertisement with given unit-id.
	 * @param adUnitId Ad unit-id.
	 */
	public Advertisement(String adUnitId) {
		this.adUnitId = adUnitId;

		// An advertisement expires after a month
		expiryDate = new Date(TextUtil.currentTime() + (1000L * 60L * 60L * 24L * 30L));
	}

	/**
	 * Get the unit-id of the advert.
	 * @return Ad unit-id.
	 */
	public final String getAdUnitId() {
		return adUnitId;
	}

	/**
	 * Get the type of advert.
	 * @return Advert type.
	 */
	public final short getType() {
		return type;
	}

	/**
	 * Set the advert type.
	 * @param typ Type to set.
	 */
	public final void setType(short typ) {
		// Only 1, 2 and 3 are accepted; an instance that never calls this keeps type 0.
		if (typ != 3 && typ != 1 && typ != 2) {
			throw new IllegalArgumentException();
		}

		type = typ;
	}

	/**
	 * Get the ad keywords
	 * @return Current ad keywords.
	 */
	public final String[] getKeywords() {
		return keywords;
	}

	/**
	 * Set the ad keywords.
	 * @param texts Keywords.
	 */
	public final void setKeywords(Vector texts) {
		// texts must not be null. An empty vector clears the keywords, so getFirstKeyword returns null.
		if (texts.size() == 0) {
			// Unset
			keywords = null;
		} else {
			// Clone
			keywords = new String[texts.size()];
			// Later changes to the vector do not affect this array.
			texts.copyInto(keywords);
		}
	}

	/**
	 * Get category.
	 * @return Category ID.
	 */
	public final short getCategory() {
		return category;
	}

	/**
	 * Set category ID.
	 * @param catId Category ID, 1 to 7.
	 */
	public final void setCategory(short catId) {
		if (catId < 1 || catId > 7) {
			throw new IllegalArgumentException();
		}

		category = catId;
	}

	/**
	 * Get advert frequency
	 * @return Rate.
	 */
	public final short getFrequency() {
		return frequency;
	}

	/**
	 * Set the advert frequency.
	 * @param shows Frequency value.
	 */
	public final void setFrequency(short shows) {
		// Only 1, 3 and 4 are accepted. Like category and type, the value fits the single byte
		// that write uses.
		if (shows != 1 && shows != 3 && shows != 4) {
			throw new IllegalArgumentException("Illegal ad frequency " + shows);
		}

		frequency = shows;
	}

	/**
	 * Set the expiry date.
	 * @param date Date to set.
	 */
	public final void setExpiryDate(Date date) {
		expiryDate = date;
	}

	/**
	 * Has this instance expired according to the current time?
	 * @return True if advert can no longer be displayed.
	 */
	public final boolean isExpired() {
		// The current time must be strictly after the expiry. A null expiry, as left by the empty
		// constructor, never expires.
		return expiryDate != null && TextUtil.currentTime() > expiryDate.getTime();
	}

	/**
	 * Create the ticker for this advertisement.
	 * @return Ticker for display at top of screen.
	 */
	public final Ticker createTicker() {
		// A null or empty ticker text shows the fixed text instead.
		return new Ticker(tickerText == null || tickerText.length() == 0 ? "Advertisement" : tickerText);
	}

	/**
	 * Get the time the advert was last shown
	 * @return Last shown time in milliseconds or -1.
	 */
	public final long getLastShownMillis() {
		if (lastShownDate == null) {
			// Can be null
			return -1;
		}
		return lastShownDate.getTime();
	}

	/**
	 * Set the date the advert was last shown.
	 * @param date Date to set.
	 */
	public final void setLastShownDate(Date date) {
		lastShownDate = date;
	}

	/**
	 * Get a string representation of this Advertisement.
	 * @return String representation of this object.
	 */
	public String toString() {
		return super.toString();
	}

	/**
	 * Get the persistable type-id for this object.
	 * @return Type-id of this object.
	 */
	public final short getTypeId() {
		return 28673;
	}

	/**
	 * Write this object to disk.
	 * @param os Output stream.
	 * @throws IOException Error writing object.
	 */
	public final void writeTo(OutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		// A null date is written as -1. The field order here must match read exactly.
		out.writeLong(getExpiryTimeMillis());
		out.writeByte(frequency);
		Serializer.writeString(tickerText, out);
		Serializer.writeString(adUnitId, out);
		out.writeLong(getLastShownMillis());
		out.writeByte(category);
		Serializer.writeString(label, out);
		Serializer.writeString(url, out);
		Serializer.writeObject(page, out);
		Serializer.writeStringArray(keywords, out);
		out.writeByte(type);
	}

	/**
	 * Read a persistable from this stream.
	 * @param is Input stream.
	 * @throws IOException Error reading persistable.
	 */
	public final void readFrom(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);

		// A stored -1 comes back as a Date at -1, not as null.
		expiryDate = new Date(in.readLong());
		frequency = in.readByte();
		tickerText = in.readUTF();
		adUnitId = in.readUTF();
		lastShownDate = new Date(in.readLong());
		category = in.readByte();
		label = in.readUTF();
		url = in.readUTF();
		page = (BaseScreen) Serializer.readObject(in);
		keywords = Serializer.readStringArray(in);
		type = in.readByte();
	}

	/**
	 * Get the expiry time as a number of milliseconds since 1970.
	 * @return Advertisement expiry time or -1.
	 */
	public final long getExpiryTimeMillis() {
		if (expiryDate == null) {
			// Can be null
			return -1;
		}
		return expiryDate.getTime();
	}

	/**
	 * Remove this advertisement from the AdvertRegistry.
	 */
	public final void remove() {
		AdvertRegistry.getInstance().removeAdvert(this);
	}

	/**
	 * Set the ticker value for this ad type.
	 * @param newTickerText Ticker text for advert.
	 */
	public final void setTickerText(String newTickerText) {
		tickerText = newTickerText;
	}

	/**
	 * Get first keyword
	 * @return Keyword in first slot or null.
	 */
	public final String getFirstKeyword() {
		// Null and empty arrays both give null.
		if (keywords == null || keywords.length == 0) {
			return null;
		}

		return keywords[0];
	}

	public final BaseScreen getPage() {
		return page;
	}

	public final void setPage(BaseScreen page) {
		this.page = page;
	}
}
