package com.google.android.gms.internal.auth;

/**
 * A named flag whose raw text value zza(Object) parses. It stands in for zzdc, the flags' supertype
 * in play-services-auth-base, whose only constructor is synthetic and so can't be called from source.
 */
abstract class ParsedFlag {
    final String zzc;

    ParsedFlag(zzcz config, String name, Object defaultValue, boolean flag, zzdb unused) {
        this.zzc = name;
    }

    abstract Object zza(Object value);

    /** The flag's name, as the parse failures report it. */
    public final String zzc() {
        return zzc;
    }
}
