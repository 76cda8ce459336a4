/*
 * Flag subtype whose zza turns text into a Boolean by matching it against two patterns held by
 * zzcb. Text matching neither pattern is logged with the flag name and yields null.
 */
package com.google.android.gms.internal.auth;

import android.util.Log;

final class zzcw extends ParsedFlag
{
	public zzcw(zzcz config, String name, Boolean value, boolean flag)
	{
		super(config, name, value, true, null);
	}

	@Override
	public final Object zza(Object value)
	{
		// The true pattern is tried first, so text that matches both patterns yields TRUE.
		if (zzcb.zzc.matcher((CharSequence)value).matches())
			return Boolean.TRUE;
		if (zzcb.zzd.matcher((CharSequence)value).matches())
			return Boolean.FALSE;
		StringBuilder message = new StringBuilder();
		message.append("Invalid boolean value for ");
		message.append(zzc());
		message.append(": ");
		message.append((String)value);
		Log.e("PhenotypeFlag", message.toString());
		return null;
	}
}
