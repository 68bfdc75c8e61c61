/**
 * The NamedResource class is a resource with a mandatory
 * name and an optional description.
 */
public abstract class NamedResource {
	/** Resource name. */
	private String name;

	/** Optional description. */
	private String description = null;

	/**
	 * Create a NamedResource with mandatory text identifier.
	 * @param idName Resource name.
	 */
	protected NamedResource(String idName) {
		// Null or empty names are rejected, so getName never returns null or an empty string.
		if (idName == null || idName.length() == 0) {
			throw new IllegalArgumentException();
		}
		name = idName;
	}

	/**
	 * Return name of resource.
	 * @return Resource name.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Get item description.
	 * @return Description or null if none is set.
	 */
	public final String getDescription() {
		return description;
	}

	/**
	 * Set a description for this item.
	 * @param newDesc Item description.
	 */
	public final void setDescription(String newDesc) {
		// Null is accepted and clears the description.
		description = newDesc;
	}

	/**
	 * Apply this resource to the given task.
	 * @param task Target task.
	 */
	public abstract void apply(SendTask task);
}
