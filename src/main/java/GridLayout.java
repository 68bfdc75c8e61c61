/**
 * Bounds whose position and size are worked out in layOut from per-axis start, size and end
 * constraints, measured against the parent.
 */
public final class GridLayout extends Bounds {

	/**
	 * Stores the constraints used to position this grid within a layout. First
	 * dimension indicates which orientation, while 2nd dimension stores the
	 * parameter. [0][0] is horizontal start, [0][1] is horizontal size, [0][2]
	 * is horizontal end [1][0] is vertical start, [1][1] is vertical size, and
	 * [1][2] is vertical end position.
	 */
	private Integer[][] constraints = { { null, null, null }, { null, null,
			null } };

	/**
	 * Sets the horizontal starting position and width for this grid within its
	 * parent container.
	 * 
	 * @param value
	 *            starting position relative to the container.
	 * @param size
	 *            Width of the grid.
	 */
	public final void setHorizontalStartSize(final int value, final int size) {
		synchronized (BaseCanvas.getLock()) {
			constraints[0][0] = new Integer(value);
			constraints[0][1] = new Integer(size);
			// Each setter fills two of the three slots and nulls the third, and layOut branches
			// on which slots are set. clearLayout lets the next layOut recompute.
			constraints[0][2] = null;
			clearLayout();
		}
	}

	/**
	 * Sets the width for this grid and places it at the end of its parent
	 * container.
	 * 
	 * @param value
	 *            unused; the end position is always 0.
	 * @param size
	 *            Width of the grid
	 */
	public final void setHorizontalSizeAtEnd(final int value, final int size) {
		synchronized (BaseCanvas.getLock()) {
			constraints[0][0] = null;
			constraints[0][1] = new Integer(size);
			constraints[0][2] = new Integer(0);
			clearLayout();
		}
	}

	/**
	 * Sets the horizontal starting and ending positions for this grid within
	 * its parent container.
	 * 
	 * @param startVal
	 *            Starting position relative to the container.
	 * @param endVal
	 *            Ending position relative to the container.
	 */
	public final void setHorizontalStartEnd(final int startVal,
			final int endVal) {
		synchronized (BaseCanvas.getLock()) {
			constraints[0][0] = new Integer(startVal);
			constraints[0][1] = null;
			constraints[0][2] = new Integer(endVal);
			clearLayout();
		}
	}

	/**
	 * Sets the vertical starting position and height for this grid within its
	 * parent container.
	 * 
	 * @param value
	 *            starting position relative to the container.
	 * @param size
	 *            Height of the grid.
	 */
	public final void setVerticalStartSize(final int value, final int size) {
		synchronized (BaseCanvas.getLock()) {
			constraints[1][0] = new Integer(value);
			constraints[1][1] = new Integer(size);
			constraints[1][2] = null;
			clearLayout();
		}
	}

	/**
	 * Sets the vertical starting and ending positions for this grid within its
	 * parent container.
	 * 
	 * @param startVal
	 *            Starting position relative to the container.
	 * @param endVal
	 *            Ending position relative to the container.
	 */
	public final void setVerticalStartEnd(final int startVal, final int endVal) {
		synchronized (BaseCanvas.getLock()) {
			constraints[1][0] = new Integer(startVal);
			constraints[1][1] = null;
			constraints[1][2] = new Integer(endVal);
			clearLayout();
		}
	}

	/**
	 * Resets the start and end positions so the grid spans its whole parent
	 * container.
	 */
	public final void resetStartEnds(int left, int top, int width, int height) {
		// The arguments are ignored. Start and end of 0 on both axes make the grid fill its
		// parent.
		synchronized (BaseCanvas.getLock()) {
			setHorizontalStartEnd(0, 0);
			setVerticalStartEnd(0, 0);
		}
	}

	/**
	 * Sets the size and position of this grid.
	 * 
	 * @param left
	 *            Position relative to the screen (screen coordinate).
	 * @param top
	 *            Position relative to the screen (screen coordinate).
	 * @param width
	 *            Width of this grid.
	 * @param height
	 *            Height of this grid.
	 */
	public final void setBounds(final int left, final int top, final int width,
			final int height) {
		synchronized (BaseCanvas.getLock()) {
			// Both axes become start plus size constraints.
			setHorizontalStartSize(left, width);
			setVerticalStartSize(top, height);
		}
	}

	/**
	 * Overrides the base class's layOut method in order to correct the
	 * layout of this bounds based on the parent and the start/end
	 * specifications.
	 * 
	 * @param parent
	 *            Parent manager allocating space for this object.
	 */
	public final void layOut(final Bounds parent) {
		// Recompute the coordinates unless the layout is already worked out.
		if (!isLaidOut()) {
			final int[][] params = new int[2][2]; // keeps track of all
			// start/size pos
			int border;

			// Start with all dimensions deferring to the parent. Position at
			// the origin.
			params[0][0] = 0;
			params[0][1] = parent.getWidth();
			params[1][0] = 0;
			params[1][1] = parent.getHeight();

			// Check each dimension.
			for (int mode = 0; mode < 2; mode++) {
				// Taken before a start constraint shrinks the size, so end placement measures from
				// the full parent extent.
				final int maxSize = params[mode][1];

				// If we have a definite start, use it and shrink the
				// remaining size accordingly.
				if (constraints[mode][0] != null) {
					params[mode][0] = ((Integer) constraints[mode][0])
							.intValue();
					// With start and end set, the size is parent minus start minus end. For
					// example, width 100, start 10 and end 5 give 85.
					params[mode][1] -= params[mode][0];
				}

				// If the size is specified, override the default size.
				if (constraints[mode][1] != null) {
					final int lastSize = ((Integer) constraints[mode][1])
							.intValue();

					// Center the grid in the free space if only the size is
					// provided.
					if ((constraints[mode][0] == null)
							&& (constraints[mode][2] == null)) {
						// With only a size set, the box is centred. Width 100 and size 40 give
						// start 30. A size of 140 gives -20.
						params[mode][0] = (params[mode][1] - lastSize) / 2;
					}

					// Override the default size with the specified one.
					params[mode][1] = lastSize;
				}

				// If the end position is indicated, override any previous
				// sizes/positions that might have been there.
				if (constraints[mode][2] != null) {
					border = ((Integer) constraints[mode][2]).intValue();

					// If we specified the width, move towards the end position.
					if (constraints[mode][1] != null) {
						// With size and end set, the box is anchored to the end. Width 100, size
						// 40 and end 0 give start 60.
						params[mode][0] = maxSize - params[mode][1] - border;
					} else {
						// If the beginning of the box is constrained, use that
						// to resize the box
						if (constraints[mode][0] != null) {
							params[mode][1] -= border;
						}
					}
				}
			}

			// Restore the new dimensions to this box before calling the parent
			// layOut method.
			left = params[0][0];
			top = params[1][0];
			width = params[0][1];
			height = params[1][1];
		}

		// Reached whether or not the coordinates were recomputed.
		super.layOut(parent);
	}
}
