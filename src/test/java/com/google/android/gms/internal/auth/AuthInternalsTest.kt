/*
 * Tests classes of this package only through what their methods return or throw: text parsers that
 * give null for bad input, a growable boolean list, and a byte sequence read through a start and a
 * length.
 */
package com.google.android.gms.internal.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthInternalsTest {
    @Test
    fun flagParsersReadTheirTextAndGiveNullForBadText() {
        // Each zza parses its own type. The boolean one takes 0 as false, and unparseable text
        // gives null instead of throwing.
        assertEquals(12L, zzcv(null, "n", 0L, true).zza("12"))
        assertNull(zzcv(null, "n", 0L, true).zza("twelve"))
        assertEquals(true, zzcw(null, "b", false, true).zza("true"))
        assertEquals(false, zzcw(null, "b", false, true).zza("0"))
        assertNull(zzcw(null, "b", false, true).zza("maybe"))
        assertEquals(0.5, zzcx(null, "d", 0.0, true).zza("0.5"))
        assertNull(zzcx(null, "d", 0.0, true).zza("half"))
        assertNull(zzcy(null, "x", null, true, null, null).zza("////"))
    }

    @Test
    fun booleanListGrowsInsertsAndRemoves() {
        val list = zzdu()
        repeat(10) { list.add(it % 2 == 0) }
        // Inserting at 0 shifts the ten alternating values right, and 11 then equals the size, so
        // that insert appends; the list starts true, true, false.
        list.add(0, true)
        list.add(11, false)
        assertEquals(12, list.size)
        assertEquals(listOf(true, true, false), list.subList(0, 3).toList())
        assertEquals(false, list.removeAt(11))
        val copy = zzdu().apply { add(true); addAll(list) }
        assertEquals(list, copy.subList(1, 12))
        try {
            list.get(11)
            fail("read past the size")
        } catch (e: IndexOutOfBoundsException) {
            assertEquals("Index:11, Size:11", e.message)
        }
    }

    @Test
    fun byteStringChecksBothEnds() {
        val bytes = zzdy(byteArrayOf(1, 2, 3, 4), 0, 4)
        assertEquals(4, bytes.zzd())
        assertEquals(4.toByte(), bytes.zza(3))
        // Start 1 plus index 1 reads the array's element 2, which is 3, so indexes count from the
        // start.
        assertEquals(3.toByte(), zzdy(byteArrayOf(9, 2, 3), 1, 2).zza(1))
        // Index 4 equals the length and is rejected, like -1.
        for ((index, message) in listOf(4 to "Index > length: 4, 4", -1 to "Index < 0: -1")) {
            try {
                bytes.zza(index)
                fail("index $index accepted")
            } catch (e: ArrayIndexOutOfBoundsException) {
                assertEquals(message, e.message)
            }
        }
    }
}
