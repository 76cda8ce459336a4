/*
 * Carries an IntentSender, an optional fill-in Intent and two flag integers through a Parcel.
 * writeToParcel and CREATOR use one fixed field order: sender, fill-in Intent, mask, values.
 */
package activityresult

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable request holding an [IntentSender], an optional fill-in [Intent]
 * and the flags mask and values.
 */
class IntentSenderRequest internal constructor(
    val intentSender: IntentSender,
    val fillInIntent: Intent?,
    val flagsMask: Int,
    val flagsValues: Int,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        dest.writeParcelable(intentSender, flags)
        // A null fill-in Intent is written through writeParcelable and reads back as null; only
        // the sender is asserted non-null on the way back in.
        dest.writeParcelable(fillInIntent, flags)
        dest.writeInt(flagsMask)
        dest.writeInt(flagsValues)
    }

    companion object {
        @Suppress("DEPRECATION")
        @JvmField
        val CREATOR: Parcelable.Creator<IntentSenderRequest> = object : Parcelable.Creator<IntentSenderRequest> {
            // Reads must match the write order exactly; reading the ints before the parcelables
            // would misalign every field.
            override fun createFromParcel(parcel: Parcel) = IntentSenderRequest(
                parcel.readParcelable(IntentSender::class.java.classLoader)!!,
                parcel.readParcelable(Intent::class.java.classLoader),
                parcel.readInt(),
                parcel.readInt(),
            )

            override fun newArray(size: Int) = arrayOfNulls<IntentSenderRequest>(size)
        }
    }
}
