/*
 * Tests objects built by DotGridRenderer with different constructor arguments. These are a grouped
 * linked map, a decoder registry, start-stop tokens for work ids, a backend registry read from
 * service metadata and an HTTP/2 frame logger. Each test builds its own instance and checks it
 * through its methods, its toString or a logger handler.
 */
package app.util

import android.content.pm.ServiceInfo
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.model.WorkGenerationalId
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pool.CacheKey
import registry.DecoderEntry
import settings.Http2Settings
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

@RunWith(RobolectricTestRunner::class)
class RendererRolesTest {
    /**
     * Key uses data-class equality, so two Key("a") instances fall in the same group; offer does
     * nothing here.
     */
    data class Key(val name: String) : CacheKey {
        override fun offer() {}
    }

    @Test
    fun groupedLinkedMapEmptiesTheLeastRecentlyGottenGroupFirst() {
        val map = DotGridRenderer(7)
        map.put(Key("a"), 1)
        // Two values under equal keys share group a, which then holds 1 and 2.
        map.put(Key("a"), 2)
        map.put(Key("b"), 3)
        // get returns 2, the last value put for a, and leaves a with one value. It also moves a to
        // the front, as the printed order shows.
        assertEquals(2, map.get(Key("a")))
        assertEquals("GroupedLinkedMap( {Key(name=a):1}, {Key(name=b):1} )", map.toString())
        // removeLast takes from the least recently gotten group first: b gives 3, then a gives its
        // remaining 1, then the empty map gives null.
        assertEquals(3, map.removeLast())
        assertEquals(1, map.removeLast())
        assertNull(map.removeLast())
        assertEquals("GroupedLinkedMap(  )", map.toString())
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun decoderRegistryListsEachMatchingResourceClassOnceInBucketOrder() {
        val registry = DotGridRenderer(4)
        (registry.getOrAddEntryList("gif") as MutableList<Any?>).add(DecoderEntry(InputStream::class.java, String::class.java))
        (registry.getOrAddEntryList("bitmap") as MutableList<Any?>).addAll(listOf(
            DecoderEntry(Any::class.java, Integer::class.java),
            DecoderEntry(ByteArrayInputStream::class.java, String::class.java),
            DecoderEntry(Any::class.java, StringBuilder::class.java)
        ))
        // An entry matches when its data class accepts ByteArrayInputStream and its resource class
        // is a CharSequence. The gif entry fails on data class and Integer fails on resource.
        // String and then StringBuilder come out in bucket order.
        assertEquals(listOf(String::class.java, StringBuilder::class.java),
            registry.getResourceClasses(ByteArrayInputStream::class.java, CharSequence::class.java))
    }

    @Test
    fun startStopTokensAreReusedPerIdAndRemovedBySpec() {
        val tokens = DotGridRenderer(0)
        val id = WorkGenerationalId("spec", 0)
        // The same id yields the same token object each time.
        assertSame(tokens.tokenFor(id), tokens.tokenFor(id))
        tokens.tokenFor(WorkGenerationalId("spec", 1))
        tokens.tokenFor(WorkGenerationalId("other", 0))
        // Removing by spec name drops generations 0 and 1 of spec and leaves other.
        assertEquals(2, tokens.removeTokens("spec").size)
        assertFalse(tokens.containsToken(id))
        assertTrue(tokens.containsToken(WorkGenerationalId("other", 0)))
    }

    @Test
    fun backendRegistryCreatesTheFactoryNamedInTheServiceMetadata() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = context.packageName
            name = TransportBackendDiscovery::class.java.name
            // The key is backend: followed by the factory class name, and the value lists backend
            // names separated by commas. The lookup of legacy shows the space after the comma is
            // ignored.
            metaData = Bundle().apply { putString("backend:" + CctBackendFactory::class.java.name, "cct, legacy") }
        })
        val registry = DotGridRenderer(context, 0)
        assertTrue(registry.backendFactory("legacy") is CctBackendFactory)
        // A name listed in no entry gives null.
        assertNull(registry.backendFactory("other"))
    }

    @Test
    fun frameLoggerWritesFramesAtFineWithAHexPreviewCutAt64Bytes() {
        val frames = DotGridRenderer(6)
        val lines = mutableListOf<String>()
        (frames.first as Logger).apply { level = Level.FINE }.addHandler(object : Handler() {
            override fun publish(record: LogRecord) { lines += record.message }
            override fun flush() {}
            override fun close() {}
        })
        // Of the 100 data bytes, only the first 64 are printed in hex, followed by three dots.
        frames.logData(1, 3, Buffer().write(ByteArray(100)), 100, true)
        // Setting id 4 prints by its SettingId name; per the expected lines, first argument 0
        // prints as INBOUND and 1 as OUTBOUND.
        frames.logSettings(0, Http2Settings().set(4, 65535))
        assertEquals(listOf(
            "OUTBOUND DATA: streamId=3 endStream=true length=100 bytes=" + "00".repeat(64) + "...",
            "INBOUND SETTINGS: ack=false settings={INITIAL_WINDOW_SIZE=65535}"
        ), lines)
    }
}
