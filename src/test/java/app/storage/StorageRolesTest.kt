/*
 * Tests SettingsStore built with different constructor arguments, along with LazyOpenHelper and
 * SQLiteProgramBinder. The cases cover copying a stream into a file, a DataStore delegate, Glide
 * model loader factories, lazy opening of a SQLite helper and typed parameter binding. Each test
 * builds its own objects, so nothing is shared but the Robolectric application context.
 */
package app.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import androidx.core.util.Pools
import androidx.datastore.core.DataStore
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.test.core.app.ApplicationProvider
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StorageRolesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun streamEncoderCopiesTheStreamAndReportsAFailedFile() {
        val encoder = SettingsStore(LruArrayPool(), 0)
        // Each byte's value follows its index, so any reordered, repeated or skipped block in the
        // copy shows up in the comparison.
        val bytes = ByteArray(70000) { it.toByte() }
        val file = File(context.cacheDir, "encoded")
        assertTrue(encoder.encode(ByteArrayInputStream(bytes), file, Options()))
        assertArrayEquals(bytes, file.readBytes())
        // A path under a regular file cannot be opened, so encode must return false instead of
        // throwing.
        assertFalse(encoder.encode(ByteArrayInputStream(bytes), File(file, "not-a-dir"), Options()))
    }

    @Test
    fun dataStoreDelegateUpdatesAndReadsThroughItsDelegate() = runBlocking {
        val backing = object : DataStore<Any?> {
            override val data = MutableStateFlow<Any?>(1)
            // updateData applies the transform to the current value and stores the result in the
            // StateFlow, so data then yields it.
            override suspend fun updateData(transform: suspend (t: Any?) -> Any?) = transform(data.value).also { data.value = it }
        }
        val store = SettingsStore(backing, 0)
        // The delegate forwards the transform: 1 + 1 gives 2, which both updateData and the next
        // read of data return.
        assertEquals(2, store.updateData { (it as Int) + 1 })
        assertEquals(2, store.data.first())
    }

    @Test
    fun modelLoaderFactoriesBuildDataUrlAndHttpLoaders() {
        val multi = MultiModelLoaderFactory(Pools.SimplePool(4))
        val dataUrl = SettingsStore(4).build(multi)
        // The data-URL loader takes data: strings and turns down https ones.
        assertTrue(dataUrl.handles("data:image/png;base64,AAAA"))
        assertFalse(dataUrl.handles("https://example.com/a.png"))
        assertTrue(SettingsStore(8).build(multi) is HttpGlideUrlLoader)
    }

    @Test
    fun lazyOpenHelperOpensOnFirstUseWithTheStoredWalFlag() {
        val created = mutableListOf<String>()
        val helper = LazyOpenHelper(context, "g1.db", object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) { created += "t"; db.execSQL("CREATE TABLE t (a)") }
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }, true, false)
        helper.setWriteAheadLoggingEnabled(true)
        // Setting the WAL flag before any use does not open the database: the inner lazy helper is
        // still uninitialized.
        assertFalse(helper.helper.isInitialized())
        // The first writableDatabase call opens the file, runs onCreate once and applies the WAL
        // flag that was stored earlier.
        val db = helper.writableDatabase
        assertEquals(listOf("t"), created)
        assertTrue(db.isWriteAheadLoggingEnabled)
        helper.close()
    }

    @Test
    fun programBinderBindsEachTypeAtItsOneBasedIndex() {
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE t (a, b, c, d, e)")
        val binder = SQLiteProgramBinder(db.compileStatement("INSERT INTO t VALUES (?, ?, ?, ?, ?)"))
        // SimpleSQLiteQuery.bind picks the typed bind call from each value's class and uses
        // 1-based indexes 1 to 5.
        SimpleSQLiteQuery.bind(binder, arrayOf(7L, 1.5, "x", null, byteArrayOf(1, 2)))
        (binder.program as SQLiteStatement).executeInsert()
        binder.close()
        db.rawQuery("SELECT typeof(a), b, c, d IS NULL, hex(e) FROM t", null).use {
            it.moveToFirst()
            // typeof(a) shows that 7L stayed an integer; the double reads back as 1.5, null was
            // bound as SQL NULL and the blob reads as hex 0102.
            assertEquals(listOf("integer", "1.5", "x", "1", "0102"), (0..4).map { i -> it.getString(i) })
        }
    }
}
