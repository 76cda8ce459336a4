/*
 * Checks that ActivityResult and IntentSenderRequest come back whole after being written to and
 * read from an Android Parcel under Robolectric. Each test writes a value through roundTrip and
 * reads it back with the class's CREATOR. It then compares every field, including a null Intent,
 * which must read back as null.
 */
package activityresult

import android.content.Intent
import android.content.IntentSender
import android.os.Binder
import android.os.Parcel
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParcelRoundTripTest {
    /**
     * Writes the value with flags 0 and rewinds to position 0, so the creator reads from the start
     * of the data rather than from its end. The parcel is recycled only after createFromParcel has
     * returned its result.
     */
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun activityResultReadsBackItsCodeAndIntent() {
        val back = roundTrip(ActivityResult(-1, Intent("pick").putExtra("id", 7)), ActivityResult.CREATOR)
        assertEquals(-1, back.resultCode)
        assertEquals("pick", back.data!!.action)
        assertEquals(7, back.data!!.getIntExtra("id", 0))
        // A result with no Intent is written too, so the null branch of the read side is covered
        // as well as the filled one.
        val empty = roundTrip(ActivityResult(0, null), ActivityResult.CREATOR)
        assertNull(empty.data)
    }

    @Test
    fun intentSenderRequestReadsBackEachField() {
        // The IntentSender is obtained by reading back a parcel that holds only a new Binder; the
        // parcel is rewound first so the read starts at that binder.
        val binder = Parcel.obtain().apply { writeStrongBinder(Binder()); setDataPosition(0) }
        val sender = IntentSender.readIntentSenderOrNullFromParcel(binder)!!
        val back = roundTrip(IntentSenderRequest(sender, Intent("fill"), 3, 1), IntentSenderRequest.CREATOR)
        assertEquals(sender, back.intentSender)
        assertEquals("fill", back.fillInIntent!!.action)
        assertEquals(3, back.flagsMask)
        assertEquals(1, back.flagsValues)
        // A null fill-in Intent must also read back as null, with zero mask and values.
        assertNull(roundTrip(IntentSenderRequest(sender, null, 0, 0), IntentSenderRequest.CREATOR).fillInIntent)
    }
}
