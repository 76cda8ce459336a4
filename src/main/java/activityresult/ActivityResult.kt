/*
 * Wraps an activity's result code and optional returned Intent so it can cross a Parcel.
 * writeToParcel writes the code, then a 0/1 presence marker, then the Intent only when one exists,
 * and CREATOR reads the same fields back in that order, so the two must change together.
 */
package activityresult

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable result of an activity.
 *
 * @property resultCode The numeric code reported by the activity.
 * @property data An [Intent] returned by the activity, if one was provided.
 */
class ActivityResult internal constructor(
    val resultCode: Int,
    val data: Intent?,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        // Maps -1 and 0 to readable labels; any other code, for example 5, prints as its number.
        val code = when (resultCode) {
            -1 -> "RESULT_OK"
            0 -> "RESULT_CANCELED"
            else -> resultCode.toString()
        }
        return "ActivityResult{resultCode=$code, data=$data}"
    }

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        dest.writeInt(resultCode)
        // The marker tells createFromParcel whether Intent data follows, so a null data reads back
        // as null without consuming further bytes.
        dest.writeInt(
            if (data == null) {
                0
            } else {
                1
            },
        )
        data?.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ActivityResult> = object : Parcelable.Creator<ActivityResult> {
            override fun createFromParcel(parcel: Parcel) = ActivityResult(
                parcel.readInt(),
                if (parcel.readInt() == 0) null else Intent.CREATOR.createFromParcel(parcel),
            )

            override fun newArray(size: Int) = arrayOfNulls<ActivityResult>(size)
        }
    }

}
