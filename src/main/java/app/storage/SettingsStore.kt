/*
 * Puts several unrelated jobs behind one class: a DataStore pass-through, a Glide loader factory,
 * a stream-to-file encoder and, for kind 7, the wallpaper settings in SharedPreferences. The
 * constructor chosen sets kind and delegate, and each interface method casts delegate to the type
 * it needs, so calling one on a store holding another type throws ClassCastException. The settings
 * accessors, theme profile save and load, reset and theme check all share one preferences file,
 * where milestones and whole profiles are kept as JSON strings.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.util.Log
import android.widget.EditText
import android.widget.TextView

import com.eltarex.wallpaper.dotswallapaper.model.Milestone
import com.eltarex.wallpaper.dotswallapaper.model.ThemeConfig

import androidx.datastore.core.DataStore
import androidx.emoji2.viewsintegration.EmojiEditTextHelper
import androidx.emoji2.viewsintegration.EmojiTextViewHelper

import com.bumptech.glide.load.Encoder
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool
import com.bumptech.glide.load.model.DataUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelCache
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

import kotlinx.coroutines.flow.Flow

// Serves several roles selected by [kind]; kind 7 wraps the wallpaper preferences.
class SettingsStore : DataStore<Any?>, ModelLoaderFactory<Any, InputStream>, Encoder<Any> {
    @JvmField
    val kind: Int

    /**
     * Backing object whose type depends on kind; only build() branches on kind, and nothing checks
     * that the two match, so a mismatch shows up only as a failed cast in whichever method reads
     * it.
     */
    @JvmField
    var delegate: Any?

    // Kind 7's one SharedPreferences; the plan check reads it as preferences.
    val sharedPreferences: SharedPreferences
        get() = delegate as SharedPreferences
    val preferences: SharedPreferences get() = sharedPreferences

    /**
     * Takes any delegate unchecked; this is the only way to supply an ArrayPool for encode or a
     * DataStore for updateData and data, since no other constructor creates one.
     */
    constructor(delegate: Any?, kind: Int) {
        this.kind = kind
        this.delegate = delegate
    }

    /**
     * Kind 7 uses the application context so the store does not hold on to an Activity; any other
     * kind gets a ContextDelegate, on which the preference accessors would fail their cast.
     */
    constructor(context: Context, kind: Int) {
        this.kind = kind
        delegate = when (kind) {
            7 -> context.applicationContext.getSharedPreferences("wallpaper_prefs", Context.MODE_PRIVATE)
            else -> ContextDelegate(context, 2)
        }
    }

    constructor(view: TextView) {
        kind = 10
        delegate = EmojiTextViewHelper(view)
    }

    constructor(text: EditText) {
        kind = 9
        delegate = EmojiEditTextHelper(text)
    }

    /**
     * Kind 4 gets a data-URL stream factory, kind 5 a GlideUrl ModelCache of size 500, and kind 8
     * a nested kind-5 store whose cache build() hands to HttpGlideUrlLoader; any other kind leaves
     * delegate null.
     */
    constructor(kind: Int) {
        this.kind = kind
        delegate = when (kind) {
            4 -> DataUrlLoader.StreamFactory<Any>()
            5 -> ModelCache<GlideUrl, GlideUrl>(500L)
            8 -> SettingsStore(5)
            else -> null
        }
    }

    /**
     * Hands the transform straight to the delegate DataStore, which runs the read-modify-write;
     * this store adds nothing around it.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun updateData(transform: suspend (t: Any?) -> Any?): Any? {
        return (delegate as DataStore<Any?>).updateData { transform(it) }
    }

    @Suppress("UNCHECKED_CAST")
    override val data: Flow<Any?>
        get() = (delegate as DataStore<Any?>).data

    @Suppress("UNCHECKED_CAST")
    override fun build(factory: MultiModelLoaderFactory): ModelLoader<Any, InputStream> {
        return when (kind) {
            // Every kind but 4 needs delegate to be a SettingsStore, which the Int constructor
            // supplies only for kind 8; its kind 5 store holds the URL cache.
            4 -> (delegate as DataUrlLoader.StreamFactory<Any>).build(factory)
            else -> HttpGlideUrlLoader((delegate as SettingsStore).delegate as ModelCache<GlideUrl, GlideUrl>)
        } as ModelLoader<Any, InputStream>
    }

    override fun teardown() {}

    // Copies the stream into the file through a pooled buffer.
    override fun encode(data: Any, file: File, options: Options): Boolean {
        val stream = data as InputStream
        val arrayPool = delegate as ArrayPool
        // ArrayPool.get may return an array longer than 65536 bytes; read fills at most its
        // length, and write uses only the count actually read.
        val buffer = arrayPool.get(65536, ByteArray::class.java)
        var success = false
        var output: OutputStream? = null
        try {
            output = FileOutputStream(file)
            while (true) {
                val read = stream.read(buffer)
                if (read == -1) {
                    break
                }
                output.write(buffer, 0, read)
            }
            // Closing inside try makes a failed flush or close count as failure; the finally block
            // closes again to cover writes that threw first.
            output.close()
            success = true
        } catch (e: IOException) {
            if (Log.isLoggable("StreamEncoder", Log.DEBUG)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e)
            }
        } finally {
            if (output != null) {
                try {
                    output.close()
                } catch (e: IOException) {
                    // ignored
                }
            }
            arrayPool.put(buffer)
        }
        return success
    }

    /**
     * Comma-separated colour strings in start,end order, for example the default #4F46E5,#000000;
     * the first entry is what gradientStartColor parses.
     */
    var gradientColors: String get() {
        return sharedPreferences.getString("gradient_colors", "#4F46E5,#000000") ?: "#4F46E5,#000000"
    }

    set(colors) {
        sharedPreferences.edit().putString("gradient_colors", colors).apply()
    }

    val useGradient: Boolean get() {
        return sharedPreferences.getBoolean("use_gradient", false)
    }

    val periodType: String get() {
        return sharedPreferences.getString("period_type", "year") ?: "year"
    }

    /**
     * Live default of 17 columns, and 0.8 scale below; stored profiles fall back to 13 and 0.7 in
     * loadThemeConfig, while resetToDefaults writes the live values.
     */
    val gridColumns: Int get() {
        return sharedPreferences.getInt("grid_columns", 17)
    }

    val backgroundColor: Int get() {
        return sharedPreferences.getInt("bg_color", Color.BLACK)
    }

    val activeDotColor: Int get() {
        return sharedPreferences.getInt("active_dot_color", Color.WHITE)
    }

    val inactiveDotColor: Int get() {
        return sharedPreferences.getInt("inactive_dot_color", Color.parseColor("#26FFFFFF"))
    }

    val gridScale: Float get() {
        return sharedPreferences.getFloat("grid_scale", 0.8f)
    }

    var customText: String get() {
        return sharedPreferences.getString("custom_text", "") ?: ""
    }

    set(text) {
        sharedPreferences.edit().putString("custom_text", text).apply()
    }

    /**
     * Parses the JSON array written by the setter; each entry needs a date string and an int
     * color, emoji may be missing. Any failure stops parsing but keeps what was read, so a bad
     * date in the third entry returns the first two.
     */
    var milestones: List<Milestone> get() {
        val json = sharedPreferences.getString("milestones", "[]") ?: "[]"
        val milestones = ArrayList<Milestone>()
        try {
            val jsonArray = JSONArray(json)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val dateStr = obj.getString("date")
                val color = obj.getInt("color")
                val emoji = obj.optString("emoji", "")
                milestones.add(Milestone(java.time.LocalDate.parse(dateStr), color, emoji))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return milestones
    }

    set(milestones) {
        val jsonArray = JSONArray()
        milestones.forEach {
            val obj = JSONObject()
            // The date's toString form, which the getter and loadThemeConfig read back with
            // LocalDate.parse.
            obj.put("date", it.date.toString())
            obj.put("color", it.color)
            obj.put("emoji", it.emoji)
            jsonArray.put(obj)
        }
        sharedPreferences.edit().putString("milestones", jsonArray.toString()).apply()
    }

    var dotShape: String get() {
        return sharedPreferences.getString("dot_shape", "circle") ?: "circle"
    }

    set(shape) {
        sharedPreferences.edit().putString("dot_shape", shape).apply()
    }

    // The gradient's first colour, which stays when the end colour is picked; without one, the background
    // colour, which the editor shows as the gradient's start while the gradient is on.
    val gradientStartColor: Int get() =
        gradientColors.split(",")[0].takeIf { it.isNotBlank() }?.let { Color.parseColor(it) } ?: backgroundColor

    /**
     * Writes the whole config as one JSON string under key; isDefaultTheme and resetToDefaults use
     * home_theme_config and lock_theme_config. On any exception the trace is printed and nothing
     * is stored.
     */
    fun saveThemeConfig(config: ThemeConfig, key: String) {
        try {
            val jsonObject = org.json.JSONObject()
            jsonObject.put("useGradient", config.useGradient)
            jsonObject.put("gradientColors", config.gradientColors)
            jsonObject.put("backgroundColor", config.backgroundColor)
            jsonObject.put("activeDotColor", config.activeDotColor)
            jsonObject.put("inactiveDotColor", config.inactiveDotColor)
            jsonObject.put("customText", config.customText)
            jsonObject.put("periodType", config.periodType)
            jsonObject.put("gridColumns", config.gridColumns)
            // Floats go in as Double, so 0.8f is written as 0.800000011920929 and comes back as
            // 0.8f through toFloat in loadThemeConfig.
            jsonObject.put("gridScale", config.gridScale.toDouble())
            jsonObject.put("dotScale", config.dotScale.toDouble())
            jsonObject.put("showRemaining", config.showRemaining)
            jsonObject.put("showCompletion", config.showCompletion)
            jsonObject.put("textPosition", config.textPosition)
            
            val milestonesArray = org.json.JSONArray()
            config.milestones.forEach {
                val obj = org.json.JSONObject()
                obj.put("date", it.date.toString())
                obj.put("color", it.color)
                obj.put("emoji", it.emoji)
                milestonesArray.put(obj)
            }
            jsonObject.put("milestones", milestonesArray)
            jsonObject.put("dotShape", config.dotShape)
            
            sharedPreferences.edit().putString(key, jsonObject.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun loadThemeConfig(key: String): ThemeConfig? {
        // A missing key gives null before any parsing, as do malformed JSON and a single bad
        // milestone below, since the catch drops the whole profile, unlike the milestones getter.
        val jsonString = sharedPreferences.getString(key, null) ?: return null
        return try {
            val jsonObject = org.json.JSONObject(jsonString)
            val milestones = ArrayList<Milestone>()
            val milestonesArray = jsonObject.optJSONArray("milestones")
            if (milestonesArray != null) {
                for (i in 0 until milestonesArray.length()) {
                    val obj = milestonesArray.getJSONObject(i)
                    milestones.add(
                        Milestone(
                            java.time.LocalDate.parse(obj.getString("date")),
                            obj.getInt("color"),
                            obj.optString("emoji", "")
                        )
                    )
                }
            }

            // Absent fields fall back to these defaults, which are not all the live ones: 13
            // columns and 0.7 scale here against 17 and 0.8, and #000000,#000000 as gradient
            // colours.
            ThemeConfig(
                useGradient = jsonObject.optBoolean("useGradient", false),
                gradientColors = jsonObject.optString("gradientColors", "#000000,#000000"),
                backgroundColor = jsonObject.optInt("backgroundColor", Color.BLACK),
                activeDotColor = jsonObject.optInt("activeDotColor", Color.WHITE),
                inactiveDotColor = jsonObject.optInt("inactiveDotColor", Color.parseColor("#26FFFFFF")),
                customText = jsonObject.optString("customText", ""),
                periodType = jsonObject.optString("periodType", "year"),
                gridColumns = jsonObject.optInt("gridColumns", 13),
                gridScale = jsonObject.optDouble("gridScale", 0.7).toFloat(),
                dotScale = jsonObject.optDouble("dotScale", 1.0).toFloat(),
                showRemaining = jsonObject.optBoolean("showRemaining", true),
                showCompletion = jsonObject.optBoolean("showCompletion", true),
                textPosition = jsonObject.optString("textPosition", "bottom"),
                milestones = milestones,
                dotShape = jsonObject.optString("dotShape", "circle")
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * All puts go into one editor and one apply, so the reset lands as a single commit; keys such
     * as theme_mode, dot_scale and text_position have no accessor in this class.
     */
    fun resetToDefaults() {
        sharedPreferences.edit().apply {
            putString("theme_mode", "classic_dark")
            putBoolean("use_gradient", false)
            putString("gradient_colors", "#4F46E5,#000000")
            putInt("bg_color", Color.BLACK)
            putInt("active_dot_color", Color.WHITE)
            putInt("inactive_dot_color", Color.parseColor("#26FFFFFF"))
            putString("dot_shape", "circle")
            putFloat("dot_scale", 0.9f)
            putInt("grid_columns", 17)
            putFloat("grid_scale", 0.8f)
            putString("period_type", "year")
            putString("custom_text", "")
            putString("text_position", "bottom")
            putBoolean("show_remaining", true)
            putBoolean("show_completion", true)
            putString("milestones", "[]")
            remove("home_theme_config")
            remove("lock_theme_config")
            apply()
        }
    }

    // True when the current settings or a stored home/lock profile use a gradient,
    // a shape other than circle/square, or milestones.
    fun isDefaultTheme(): Boolean {
        // Checks the live settings, then the home profile, then the lock profile, returning true
        // at the first that is not classic; for example a classic live setup with no home profile
        // and a lock profile using a gradient gives true.
        val isClassicSettings = !useGradient &&
       (dotShape == "circle" || dotShape == "square") &&
       milestones.isEmpty()
        
        if (!isClassicSettings) return true

        // An absent or unreadable profile comes back null and counts as classic.
        val home = loadThemeConfig("home_theme_config")

        val homeIsClassic = home == null || (!home.useGradient &&
        (home.dotShape == "circle" || home.dotShape == "square") &&
        home.milestones.isEmpty())

        if (!homeIsClassic) return true

        val lock = loadThemeConfig("lock_theme_config")

        val lockIsClassic = lock == null || (!lock.useGradient &&
        (lock.dotShape == "circle" || lock.dotShape == "square") &&
        lock.milestones.isEmpty())

        return !lockIsClassic
    }
}
