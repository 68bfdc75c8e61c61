import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Catalog entry stored through Persistable. The field sequence in writeTo and readFrom is the
 * storage format, so the two methods must change together.
 */
public class StoreItem implements Persistable {

	private short rank=0;
	private int purchaseType;
	private String productId;
	private String title;
	private String description;
	private String iconUrl;
	private String code;
	private String price;
	private Vector options;
	private String summary;
	private int tier;
	private String category;

	/**
	 * Default constructor, needs to build an empty object.
	 */
	public StoreItem() {
	}

	public StoreItem(String productId) {
		this.productId = productId;
	}

	public final String getProductId() {
		return productId;
	}

	public final String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setSummary(String summary) {
		this.summary = summary;
	}

	public final void setCategory(String category) {
		this.category = category;
	}

	public final String getCategory() {
		return category;
	}

	/**
	 * Sets the tier level for the item. Valid values are 1, 2 and 3.
	 * @param tier The tier classification to use.
	 * @throws IllegalArgumentException If the tier isn't within valid ranges.
	 */
	public final void setTier(int tier) {
		// A new item keeps tier 0 until this is called, which is outside the accepted 1 to 3
		// range.
		if (tier < 1 || tier > 3) {
			throw new IllegalArgumentException();
		}

		this.tier = tier;
	}

	/**
	 * An option equal to one already present is removed and appended again, so re-adding an
	 * existing method moves it to the end of the list. Equality is PaymentMethod.equals: label,
	 * SMS info and payment type.
	 */
	public final void addOption(final PaymentMethod method) {
		if (options == null) {
			options = new Vector();
		} else {
			options.removeElement(method);
		}

		// Replace any pre-existing equal entry.
		options.addElement(method);
	}

	public final String getCode() {
		// Never returns null. An unset code reads as "".
		return (code == null) ? "" : code;
	}

	/**
	 * Returns the first option whose payment type matches. Returns null when there are no options
	 * or no match.
	 */
	public final PaymentMethod findOption(final int method) {
		PaymentMethod ret;
		if (null != options) {
			for (final Enumeration e = options.elements(); e.hasMoreElements();) {
				if ((ret = (PaymentMethod) e.nextElement())
						.getPaymentType() == method) {
					return ret;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the field itself, so changes made by the caller affect this item. It is null until
	 * the first addOption.
	 */
	public final Vector getOptions() {
		return options;
	}

	public final String getPrice() {
		return price;
	}

	public final void setDescription(final String description) {
		// Blank text is stored as null, so blank and absent descriptions compare equal. For
		// example, "  gift  " is stored as "gift".
		if (description == null || description.trim().length() == 0) {
			this.description = null;
		} else {
			this.description = description.trim();
		}
	}

	public final void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public final int getPurchaseType() {
		return purchaseType;
	}

	/**
	 * @return Returns the description.
	 */
	public final String getDescription() {
		return description;
	}

	/**
	 * @return Returns the iconUrl.
	 */
	public final String getIconUrl() {
		return iconUrl;
	}

	public final short getRank() {
		return rank;
	}

	public final void setCode(final String code) {
		this.code = code;
	}

	/**
	 * Sets the price string.
	 * 
	 * @param price
	 *            the price text.
	 * @throws IllegalArgumentException
	 *             if price is null.
	 */
	public final void setPrice(final String price) {
		if (price == null) {
			throw new IllegalArgumentException("Price can't be null.");
		}

		this.price = price;
	}

	/**
	 * Sets the purchase type: 1 for subscription, 2 for on demand.
	 * 
	 * @param purchaseType the purchase type.
	 */
	public final void setPurchaseType(final int purchaseType) {
		if ((purchaseType != 1)
				&& (purchaseType != 2)) {
			throw new IllegalArgumentException("Illegal purchase type!");
		}
		this.purchaseType = purchaseType;
	}

	/**
	 * Sets the rank inside the catalog, must be between 0 and 9.
	 * @param value The rank within the catalog.
	 * @throws IllegalArgumentException if the rank is outside the 0-9 range.
	 */
	public final void setRank(final short value) {
		if (value < 0 || value > 9) {
			throw new IllegalArgumentException();
		}

		this.rank = value;
	}

	/**
	 * Default equals implementation.
	 * 
	 * @param obj
	 *            the object to compare this one too.
	 * @return true if both objects are semantically equivalent.
	 */
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final StoreItem other = (StoreItem) obj;
		if (code == null) {
			if (other.code != null) {
				return false;
			}
		} else if (!code.equals(other.code)) {
			return false;
		}
		// Options are compared position by position, so the same methods in a different order make
		// the items unequal.
		if (options == null) {
			if (other.options != null) {
				return false;
			}
		} else if (other.options == null
				|| options.size() != other.options.size()) {
			return false;
		} else {
			int i = 0;
			while (i < options.size()) {
				if (!options.elementAt(i).equals(other.options.elementAt(i))) {
					return false;
				}
				i++;
			}
		}
		if (price == null) {
			if (other.price != null) {
				return false;
			}
		} else if (!price.equals(other.price)) {
			return false;
		}
		if (purchaseType != other.purchaseType) {
			return false;
		}
		if (description == null) {
			if (other.description != null) {
				return false;
			}
		} else if (!description.equals(other.description)) {
			return false;
		}
		if (iconUrl == null ? other.iconUrl != null : !iconUrl.equals(other.iconUrl)) {
			return false;
		}
		if (summary == null && other.summary != null) {
			return false;
		} else if (summary != null && !summary.equals(other.summary)) {
			return false;
		}
		if (tier != other.tier) {
			return false;
		}

		// If we got here then both objects are the same.
		return true;
	}

	/**
	 * Hashcode implementation based on the code, options, price, purchase
	 * type, description and icon url.
	 * 
	 * @return the hashcode of this object.
	 */
	public int hashCode() {
		int result = 1;
		result = (31 * result) + ((code == null) ? 0 : code.hashCode());
		// Options are hashed in list order, matching the ordered comparison in equals.
		if (options != null) {
			for (final Enumeration e = options.elements(); e.hasMoreElements();) {
				result = (31 * result) + e.nextElement().hashCode();
			}
		}
		result = (31 * result) + ((price == null) ? 0 : price.hashCode());
		result = (31 * result) + purchaseType;
		result = (31 * result)
				+ ((description == null) ? 0 : description.hashCode());
		result = (31 * result) + ((iconUrl == null) ? 0 : iconUrl.hashCode());

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see Persistable#writeTo(java.io.OutputStream)
	 */
	public final void writeTo(final OutputStream os) throws IOException {
		// Strings and options go through Serializer. purchaseType and tier are written as 4-byte
		// ints and rank as a 2-byte short at the end.
		final DataOutputStream dos = new DataOutputStream(os);
		Serializer.writeObject(productId, dos);
		Serializer.writeObject(code, dos);
		Serializer.writeObject(title, dos);
		Serializer.writeObject(price, dos);
		Serializer.writeObject(options, dos);
		dos.writeInt(purchaseType);
		Serializer.writeObject(description, dos);
		Serializer.writeObject(iconUrl, dos);
		Serializer.writeObject(summary, dos);
		dos.writeInt(tier);
		Serializer.writeObject(category, dos);
		dos.writeShort(rank);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see Persistable#getTypeId()
	 */
	public final short getTypeId() {
		return 0x5001;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see Persistable#readFrom(java.io.InputStream)
	 */
	public final void readFrom(final InputStream is) throws IOException {
		// Fields are assigned directly, so the setter checks (tier 1 to 3, rank 0 to 9, purchase
		// type 1 or 2) are not applied to stored data.
		final DataInputStream dis = new DataInputStream(is);

		productId = (String) Serializer.readObject(dis);
		code = (String) Serializer.readObject(dis);
		title = (String) Serializer.readObject(dis);
		price = (String) Serializer.readObject(dis);
		options = (Vector) Serializer.readObject(dis);
		purchaseType = dis.readInt();
		description = (String) Serializer.readObject(dis);
		iconUrl = (String) Serializer.readObject(dis);
		summary = (String) Serializer.readObject(dis);
		tier = dis.readInt();
		category = (String) Serializer.readObject(dis);
		rank = dis.readShort();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see Persistable#readLegacy(java.io.InputStream)
	 */
	public final void readLegacy(final InputStream is) {
		// The legacy layout is: product id, purchase type text, description, icon URL, integer
		// price, denomination, option count, then that many legacy payment records. Code, title,
		// summary, tier, category and rank are left untouched.
		final DataInputStream dis = new DataInputStream(is);
		Object obj;
		PaymentMethod method;
		int count = 0;

		productId = (String) Serializer.readObject(dis);

		obj = Serializer.readObject(dis);
		final String type = (String) obj;
		if (type.equals("subscription")) {
			purchaseType = 1;
		} else if (type.equals("on demand")) {
			purchaseType = 2;
		} else {
			// Unrecognised text gives -1, a value setPurchaseType would reject.
			purchaseType = -1;
		}

		obj = Serializer.readObject(dis);
		description = (String) obj;
		// Same trimming rule as setDescription.
		if (description == null || description.trim().length() == 0) {
			description = null;
		} else {
			description = description.trim();
		}

		obj = Serializer.readObject(dis);
		iconUrl = (String) obj;

		obj = Serializer.readObject(dis);
		final int priceValue = ((Integer) obj).intValue();

		obj = Serializer.readObject(dis);
		final String denomination = (String) obj;

		// For example, 250 and "coins" give "250 coins".
		price = priceValue + " " + denomination;

		obj = Serializer.readObject(dis);
		count = ((Integer) obj).intValue();

		for (int i = 0; i < count; i++) {
			method = new PaymentMethod();
			// Each option reads straight from the same stream. This works because DataInputStream
			// adds no buffering, so the records must follow one another directly.
			method.readLegacy(is);
			// Equal legacy records collapse into a single option.
			addOption(method);
		}
	}
}
