/*
 * Flag subtype for a Base64-encoded value. zza decodes the string without padding or line wrapping
 * and hands the bytes to zzhr.zzk. A decode or parse failure is logged with the flag name and
 * returns null. The constructor also keeps the zzhu argument in a field.
 */
package com.google.android.gms.internal.auth;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;

final class zzcy extends ParsedFlag
{
	/**
	 * The zzhu passed to the constructor is stored here.
	 */
	final zzhu zza;
	
	public zzcy(zzcz config, String name, Object value, boolean flag, zzhu hook, byte[] bytes)
	{
		// The name argument is replaced by a fixed flag name, and the boolean and byte array
		// arguments are not passed on.
		super(config, "getTokenRefactor__blocked_packages", value, true, null);
		this.zza = hook;
	}

	 @Override
	 public final Object zza(Object value)
	 {
	   Object result;
	   try
	   {
	     // Malformed input throws IllegalArgumentException, which is caught below.
	     result = zzhr.zzk(Base64.decode((String)value, Base64.NO_PADDING | Base64.NO_WRAP));
	   }
	   catch (IOException | IllegalArgumentException e)
	   {
	     StringBuilder message = new StringBuilder();
	     message.append("Invalid byte[] value for ");
	     message.append(zzc());
	     message.append(": ");
	     message.append((String)value);
	     Log.e("PhenotypeFlag", message.toString());
	     result = null;
	   }
	   return result;
	 }
}
