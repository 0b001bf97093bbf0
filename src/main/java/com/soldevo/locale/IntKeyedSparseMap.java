package com.soldevo.locale;

/**
 * Maps integers to Objects. Unlike a normal array of Objects,
 * there can be gaps in the indices. Keys are kept sorted and looked up
 * by binary search.
 */
final class IntKeyedSparseMap
{
	/**
	 * Sentinel for a removed slot. Deleting only marks the slot, and compact squeezes marked slots
	 * out later. Only identity is compared, so null stays a valid value.
	 */
	private static final Object	DELETED		= new Object();
	private boolean	garbageNeeded	= false;

	private int[]	keys;
	private Object[]	values;
	private int	size;

	/**
	 * Creates a new IntKeyedSparseMap containing no mappings.
	 */
	public IntKeyedSparseMap()
	{
		this(10);
	}

	/**
	 * Creates a new IntKeyedSparseMap containing no mappings that will not
	 * require any additional memory allocation to store the specified
	 * number of mappings.
	 */
	private IntKeyedSparseMap(int initialCapacity)
	{
		initialCapacity = idealArrayLength(initialCapacity);

		keys = new int[initialCapacity];
		values = new Object[initialCapacity];
		size = 0;
	}

	/**
	 *  Returns the index of the specified value in the first size
	 *  elements of a, or the bitwise complement of its insertion point.
	 */
	private static int binarySearch(final int[] a, final int size, final int value)
	{
		// Invariant: a[lo] < value <= a[hi], with lo = -1 and hi = size as open bounds. The loop
		// ends with hi at the first key not below value.
		int lo = -1;
		int hi = size;
		while (hi - lo > 1)
		{
			final int guess = (hi + lo) / 2;

			if (a[guess] < value)
			{
				lo = guess;
			}
			else
			{
				hi = guess;
			}
		}

		if (hi == size)
		{
			// A miss returns the complement of the insertion point. Insertion point 3 gives -4,
			// and insertion at the end gives ~size.
			hi = ~size;
		}
		else if (a[hi] != value)
		{
			hi = ~hi;
		}
		return hi;
	}

	/**
	 * Moves live entries down in order, so keys stay sorted, and shrinks size to their count.
	 * Slots past the new size keep stale contents.
	 */
	private void compact()
	{
		final int n = size;
		final int[] keys = this.keys;
		final Object[] values = this.values;

		int o = 0;
		for (int i = 0; i < n; i++)
		{
			final Object val = values[i];

			if (val != DELETED)
			{
				if (i != o)
				{
					keys[o] = keys[i];
					values[o] = val;
				}

				o++;
			}
		}
		garbageNeeded = false;
		size = o;
	}

	/**
	 * Given the desired number of elements of an int array, returns an actual
	 * number that is no less than the given one and rounds the array's
	 * byte size up to a power of two minus 12.
	 * @param desiredLength the desired length of an array
	 * @return the corresponding "ideal" length
	 */
	private static int idealArrayLength(final int desiredLength)
	{
		// An int takes 4 bytes. For 10 elements, 40 bytes round up to the first 2^n - 12 of at
		// least 40, which is 52 (n = 6), so the length is 13.
		int bytes = desiredLength << 2;

		for (int n = 4; n < 32; n++)
			if (bytes <= (1 << n) - 12)
			{
				bytes = (1 << n) - 12;
				break;
			}

		return bytes / 4;
	}

	/**
	 * Gets the Object mapped from the specified key, or <code>null</code>
	 * if no such mapping has been made.
	 */
	public Object get(final int key)
	{
		final int i = binarySearch(keys, size, key);

		return i >= 0 && values[i] != DELETED ? values[i] : null;
	}

	/**
	 * Removes the mapping from the specified key, if there was any.
	 */
	public void delete(final int key)
	{
		final int i = binarySearch(keys, size, key);

		if (i >= 0)
		{
			if (values[i] != DELETED)
			{
				values[i] = DELETED;
				garbageNeeded = true;
			}
		}
	}

	/**
	 * Removes the mapping at the given index.
	 */
	public void removeAt(final int index)
	{
		if (values[index] != DELETED)
		{
			values[index] = DELETED;
			garbageNeeded = true;
		}
	}

	/**
	 * Adds a mapping from the specified key to the specified value,
	 * replacing the previous mapping from the specified key if there
	 * was one.
	 */
	public void put(final int key, final Object value)
	{
		int i = binarySearch(keys, size, key);

		if (i >= 0)
		{
			values[i] = value;
		}
		else
		{
			i = ~i;

			// Reuse a deleted slot at the insertion point. Its left neighbour is below key and its
			// old key is above, so the order holds.
			if (i < size && values[i] == DELETED)
			{
				keys[i] = key;
				values[i] = value;
				return;
			}

			// Compact only when full. If that frees space, the arrays need not grow.
			if (garbageNeeded && size >= keys.length)
			{
				compact();

				// Search again because indices may have changed.
				i = ~binarySearch(keys, size, key);
			}

			if (size >= keys.length)
			{
				final int n = idealArrayLength(size + 1);

				final int[] nkeys = new int[n];
				final Object[] nvalues = new Object[n];

				System.arraycopy(keys, 0, nkeys, 0, keys.length);
				System.arraycopy(values, 0, nvalues, 0, values.length);

				keys = nkeys;
				values = nvalues;
			}

			// Shift the tail right by one to open slot i.
			if (size - i != 0)
			{
				System.arraycopy(keys, i, keys, i + 1, size - i);
				System.arraycopy(values, i, values, i + 1, size - i);
			}

			keys[i] = key;
			values[i] = value;
			size++;
		}
	}

	/**
	 * Returns the number of key-value mappings that this IntKeyedSparseMap
	 * currently stores.
	 */
	public int size()
	{
		// Index-based accessors compact first so indices count only live mappings.
		if (garbageNeeded)
		{
			compact();
		}

		return size;
	}

	/**
	 * Given an index in the range <code>0...size()-1</code>, returns
	 * the key from the <code>index</code>th key-value mapping that this
	 * IntKeyedSparseMap stores.
	 */
	public int keyAt(final int index)
	{
		if (garbageNeeded)
		{
			compact();
		}

		return keys[index];
	}

	/**
	 * Given an index in the range <code>0...size()-1</code>, returns
	 * the value from the <code>index</code>th key-value mapping that this
	 * IntKeyedSparseMap stores.
	 */
	public Object valueAt(final int index)
	{
		if (garbageNeeded)
		{
			compact();
		}

		return values[index];
	}

	/**
	 * Returns the index for which {@link #keyAt} would return the
	 * specified key, or a negative number if the specified
	 * key is not mapped.
	 */
	public int indexOfKey(final int key)
	{
		if (garbageNeeded)
		{
			compact();
		}

		return binarySearch(keys, size, key);
	}

	/**
	 * Removes all key-value mappings from this IntKeyedSparseMap.
	 */
	public void clear()
	{
		int n = size;
		final Object[] values = this.values;
		for (int i = 0; i < n; i++)
		{
			// References are nulled so removed values can be collected. Keys need no clearing.
			values[i] = null;
		}
		size = 0;
		garbageNeeded = false;
	}
}
