/*
 * Growable list of primitive booleans that boxes values only at the List interface. zzb is the
 * backing array and zzc is the live size; slots at zzc or beyond are spare capacity. Every mutator
 * calls zza() before it changes anything, and structural changes such as insert, addAll, remove
 * and removeRange bump modCount. Appending through add(Object) goes via zze, which grows the array
 * only when it is full. zzd returns a separate list with the same contents and a chosen capacity,
 * and the static zza is a shared empty instance.
 */
package com.google.android.gms.internal.auth;

import text.ListMessages;

import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;

final class zzdu extends zzdq
    implements RandomAccess, zzey, zzgd {
    /**
     * Only the first zzc entries are meaningful, and the array length is always at least zzc.
     */
    private boolean[] zzb;
    private int zzc;
	private static final zzdu zza;
	
	public zzdu()
	{
		// A new empty list starts with room for 10 values.
		this(new boolean[10], 0);
	  }
	  
	 static
	 {
	 	// The shared instance has zero capacity, and zzb() is called on it once during class
	 	// setup.
	 	zza = new zzdu(new boolean[0], 0);
	 	zza.zzb();
	}
	
	private final String zzf(int index)
	{
		return ListMessages.buildMessage("Index:", index, this.zzc, ", Size:");
	}

	private final void zzg(int index)
	{
		// Valid read and write indexes are 0 through zzc minus 1.
		if ((index < 0) || (index >= this.zzc))
			throw new IndexOutOfBoundsException(zzf(index));
	}

	@Override
	public final void add(int index, Object item) {
		// Unboxing runs before zza() and the bounds check, so a null item throws
		// NullPointerException before any index error.
		boolean boolValue = (Boolean) item;
		zza();
		// Insertion allows index equal to zzc, which appends.
		if ((index < 0) || (index > this.zzc))
			throw new IndexOutOfBoundsException(zzf(index));

		boolean[] values = this.zzb;
		int size = this.zzc;
		// With spare room the tail shifts right by one. For example, size 3 with an insert at 1
		// moves entries 1 and 2 to slots 2 and 3.
		if (size < values.length) {
			System.arraycopy(values, index, values, index + 1, size - index);
			values[index] = boolValue;
			this.zzc = (size + 1);
			this.modCount = (modCount + 1);
			return;
		}

		// When full, two copies into a larger array leave a gap at index, which is then filled.
		boolean[] newValues = new boolean[ListMessages
				.grownCapacity(size, 3, 2, 1)];
		System.arraycopy(this.zzb, 0, newValues, 0, index);
		System.arraycopy(this.zzb, index, newValues, index + 1, this.zzc
				- index);
		this.zzb = newValues;
		this.zzb[index] = boolValue;
		this.zzc = (size + 1);
		this.modCount = (modCount + 1);
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public final boolean addAll(Collection collection) {
		zza();
		zzez.zze(collection);
		// Other collections fall back to the superclass path; only another zzdu is copied in bulk.
		if (!(collection instanceof zzdu)) {
			return super.addAll(collection);
		}
		zzdu list = (zzdu) collection;
		int newElementsCount = list.zzc;
		// An empty source returns false without touching modCount.
		if (newElementsCount == 0) {
			return false;
		}
		int oldCount = this.zzc;
		// This rejects sizes above Integer.MAX_VALUE: with oldCount at MAX minus 5 and 6 new
		// entries, it throws OutOfMemoryError.
		if (Integer.MAX_VALUE - oldCount < newElementsCount) {
			throw new OutOfMemoryError();
		}
		int newCount = oldCount + newElementsCount;
		boolean[] newValues = this.zzb;
		// The array grows to exactly newCount, leaving no spare slots.
		if (newCount > newValues.length) {
			this.zzb = Arrays.copyOf(this.zzb, newCount);
		}
		System.arraycopy(list.zzb, 0, this.zzb, this.zzc,
				list.zzc);
		this.zzc = newCount;
		this.modCount = (modCount + 1);
		return true;
	}

	@Override
	public final boolean contains(Object item) {
		return indexOf(item) != -1;
	}

	@Override
	public final boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		// Non-zzdu lists are compared by the superclass.
		if (!(object instanceof zzdu)) {
			return super.equals(object);
		}
		zzdu list = (zzdu) object;
		int i = this.zzc;
		// Only the live entries are compared, so differing capacities do not matter.
		if (i != list.zzc) {
			return false;
		}
		boolean[] values = list.zzb;
		for (int index = 0; index < i; index++) {
			if (this.zzb[index] != values[index]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final Object get(int index) {
		zzg(index);
		return Boolean.valueOf(this.zzb[index]);
	}

	@Override
	public final int hashCode() {
		// The hash uses the List form, 31 times the hash plus the element hash, with zzez.zza
		// supplying each element's hash.
		int hash = 1;
		for (int i = 0; i < this.zzc; i++) {
			hash = hash * 31
					+ zzez.zza(this.zzb[i]);
		}
		return hash;
	}

	@Override
	public final int indexOf(Object object) {
		// Null or non-Boolean arguments give -1, so contains returns false for them.
		if (!(object instanceof Boolean)) {
			return -1;
		}
		boolean item = ((Boolean) object).booleanValue();
		int limit = this.zzc;
		for (int index = 0; index < limit; index++) {
			if (this.zzb[index] == item) {
				return index;
			}
		}
		return -1;
	}

	@Override
	public final Object remove(int index) {
		zza();
		zzg(index);
		boolean[] values = this.zzb;
		boolean removed = values[index];
		// No shift is needed when the last entry is removed. For example, removing index 1 of 4
		// copies 2 entries left.
		if (index < -1 + this.zzc)
			System.arraycopy(values, index + 1, values, index,
					-1 + this.zzc - index);
		this.zzc = (-1 + this.zzc);
		this.modCount = (1 + this.modCount);
		return Boolean.valueOf(removed);
	}

	@Override
	public final void removeRange(int fromIndex, int toIndex) {
		zza();
		// Only the order of the two indexes is checked here; any other bad range surfaces from
		// arraycopy. For example, size 5 with range 1 to 3 copies 2 entries from 3 to 1 and leaves
		// size 3.
		if (toIndex < fromIndex) {
			throw new IndexOutOfBoundsException("toIndex < fromIndex");
		}
		boolean[] values = this.zzb;
		System.arraycopy(values, toIndex, values, fromIndex, this.zzc - toIndex
				);
		zzc -= (toIndex - fromIndex);
		this.modCount = (modCount + 1);
	}

	@Override
	public final Object set(int index, Object item)
	{
		// Replacing a value is not structural, so modCount is left unchanged.
		boolean boolValue = ((Boolean)item).booleanValue();
		zza();
		zzg(index);
		boolean[] values = this.zzb;
		boolean previousValue = values[index];
		values[index] = boolValue;
		return Boolean.valueOf(previousValue);
	}

	@Override
	public final int size()
	{
		return this.zzc;
	}

	@Override
	public final zzey zzd(int capacity)
	{
		// The new capacity must hold every live entry; any extra slots are padded with false.
		if (capacity < this.zzc)
			throw new IllegalArgumentException();
		return new zzdu(Arrays.copyOf(this.zzb, capacity), this.zzc);
	}

	public final void zze(boolean value)
	{
		zza();
		int i = this.zzc;
		boolean[] currentValues = this.zzb;
		int j = currentValues.length;
		// The array grows only when size equals its length.
		if (i == j)
		{
			boolean[] grownValues = new boolean[ListMessages.grownCapacity(i, 3, 2, 1)];
			System.arraycopy(this.zzb, 0, grownValues, 0, this.zzc);
			this.zzb = grownValues;
		}
		boolean[] values = this.zzb;
		int k = this.zzc;
		this.zzc = (k + 1);
		values[k] = value;
	}

	/**
	 * The given array is kept as the backing store, not copied.
	 */
	private zzdu(boolean[] values, int size)
	{
		this.zzb = values;
		this.zzc = size;
	}
	
	 @Override
	 public final boolean add(Object item)
	 {
	   // Appends through zze and always reports true.
	   zze(((Boolean)item).booleanValue());
	   return true;
	 }

}
