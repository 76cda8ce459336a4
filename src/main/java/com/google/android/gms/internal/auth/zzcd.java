/*
 * Value holder pairing a required Context with an optional zzdj, giving them value-based equality,
 * hashing and a readable string. equals accepts any zzda, not just this class, and compares
 * through the zza() and zzb() accessors. hashCode mixes the context hash with the zzdj hash, or
 * with 0 when that is null.
 */
package com.google.android.gms.internal.auth;

import android.content.Context;

import strings.TextJoiner;

final class zzcd extends zzda {
    private final Context zza;
    private final zzdj zzb;
	
	public zzcd(Context context, zzdj hermeticFileOverrides)
	{
		// The context is mandatory, but the second argument may be null.
		if (context == null)
			throw new NullPointerException("Null context");
		this.zza = context;
        this.zzb = hermeticFileOverrides;
	}

	@Override
	public final boolean equals(Object other)
	{
		if (other == this)
			return true;
		// Comparison goes through the accessors, so a different zzda subclass with the same values
		// counts as equal.
		if ((other instanceof zzda))
		{
			zzda otherContext = (zzda)other;
			if (this.zza.equals(otherContext.zza()))
			{
				zzdj overrides = this.zzb;
				if (overrides == null ? otherContext.zzb() == null : overrides.equals(otherContext.zzb()))
					return true;
			}
		}
		return false;
	}

	@Override
	public final int hashCode()
	{
		// A null zzdj contributes 0, which matches equals treating two nulls as equal.
		int i = 1000003 * (0xF4243 ^ this.zza.hashCode());
		zzdj overrides = this.zzb;
		int j = 0;
		if (overrides != null)
			j = this.zzb.hashCode();
		return i ^ j;
	}

	@Override
	public final String toString()
	{
		return TextJoiner.join("FlagsContext{context=", this.zza.toString(), ", hermeticFileOverrides=", String.valueOf(this.zzb), "}");
	}

	@Override
	public final Context zza()
	{
		return this.zza;
	}

	@Override
	public final zzdj zzb()
	{
		return this.zzb;
	}
}
