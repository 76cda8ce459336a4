/*
 * Read-only window onto part of a shared byte array, defined by an offset and a length. The field
 * zzd holds the offset and zzc holds the length, while the accessor zzc() returns the offset and
 * zzd() returns the length. zza reads with a bounds check relative to the window, and zzb reads
 * the same position without one.
 */
package com.google.android.gms.internal.auth;

import text.ListMessages;

final class zzdy extends zzeb
{
	private final int zzc;
	private final int zzd;
	
	public zzdy(byte[] bytes, int offset, int length)
	{
		super(bytes);
		// Bounds are checked over offset to offset plus length within the array; zzc reports the start.
		zzee.zzi(offset, offset + length, bytes.length);
		this.zzd = offset;
		this.zzc = length;
	}

	@Override
	public final byte zza(int index)
	{
		int i = this.zzc;
		// The OR is negative exactly when index is negative or index is at least the length. For
		// length 4, index 4 gives -1 and fails, while index 3 gives 0 OR 3 and passes.
		if ((i - (index + 1) | index) < 0)
		{
			if (index < 0)
			{
				StringBuilder negativeMessage = new StringBuilder();
				negativeMessage.append(ListMessages.indexMessage(index, "Index < 0: "));
				throw new ArrayIndexOutOfBoundsException(negativeMessage.toString());
			}
			StringBuilder message = new StringBuilder();
			message.append("Index > length: ");
			message.append(index);
			message.append(", ");
			message.append(i);
			throw new ArrayIndexOutOfBoundsException(message.toString());
		}
		// Window positions map into the backing array by adding the offset.
		return this.zza[this.zzd + index];
	}

	@Override
	public final byte zzb(int index)
	{
		// There is no range check here, so callers must keep index between 0 and length minus 1.
		return this.zza[this.zzd + index];
	}

	@Override
	public final int zzc()
	{
		// Returns the offset, which is stored in the field zzd.
		return this.zzd;
	}

	@Override
	public final int zzd()
	{
		// Returns the window length, which is stored in the field zzc.
		return this.zzc;
	}

}
