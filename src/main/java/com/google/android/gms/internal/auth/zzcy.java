package com.google.android.gms.internal.auth;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;

final class zzcy extends ParsedFlag
{
	final zzhu zza;
	
	public zzcy(zzcz config, String name, Object value, boolean flag, zzhu hook, byte[] bytes)
	{
		// The name argument is ignored and this fixed flag name is always used.
		super(config, "getTokenRefactor__blocked_packages", value, true, null);
		this.zza = hook;
	}

	 @Override
	 public final Object zza(Object value)
	 {
	   Object result;
	   try
	   {
	     // keeps the IOException handler below valid for the compiler
	     if (false)
	       throw (IOException) null;
	     // Base64 flags 3 combine NO_PADDING and NO_WRAP; malformed input throws
	     // IllegalArgumentException, which is caught below.
	     result = zzhr.zzk(Base64.decode((String)value, 3));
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
