/*
 * Flag subtype whose zza parses a string as a Double. Unparsable text is logged under
 * "PhenotypeFlag" and yields null instead of an exception.
 */
package com.google.android.gms.internal.auth;

import android.util.Log;

final class zzcx extends ParsedFlag
{
	public zzcx(zzcz config, String name, Double value, boolean flag)
	{
		super(config, name, value, true, null);
	}

	@Override
	public final Object zza(Object value)
	{
		Object result;
		try
		{
			// Only NumberFormatException is handled; a null or non-String value fails outside the
			// catch.
			result = Double.valueOf(Double.parseDouble((String)value));
		}
		catch (NumberFormatException e)
		{
			StringBuilder message = new StringBuilder();
			message.append("Invalid double value for ");
			message.append(zzc());
			message.append(": ");
			message.append((String)value);
			Log.e("PhenotypeFlag", message.toString());
			result = null;
		}
		return result;
	}
}
