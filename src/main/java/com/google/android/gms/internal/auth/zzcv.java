/*
 * Flag subtype whose zza turns a string into a Long. On a format error it logs the flag name from
 * zzc() under the tag "PhenotypeFlag" and returns null.
 */
package com.google.android.gms.internal.auth;

import android.util.Log;

final class zzcv extends ParsedFlag
{
	public zzcv(zzcz config, String name, Long value, boolean flag)
	{
		// The boolean argument is not forwarded; the superclass always receives true.
		super(config, name, value, true, null);
	}

	@Override
	public final Object zza(Object value)
	{
		Object result;
		try
		{
			// The cast means a non-String input throws ClassCastException, which is not caught.
			result = Long.valueOf(Long.parseLong((String)value));
		}
		catch (NumberFormatException e)
		{
			StringBuilder message = new StringBuilder();
			message.append("Invalid long value for ");
			message.append(zzc());
			message.append(": ");
			message.append((String)value);
			Log.e("PhenotypeFlag", message.toString());
			result = null;
		}
		return result;
	}
}
