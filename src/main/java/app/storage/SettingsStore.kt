package app.storage

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.util.Log
import android.widget.EditText
import android.widget.TextView

import com.eltarex.wallpaper.dotswallapaper.model.Milestone
import com.eltarex.wallpaper.dotswallapaper.model.ThemeConfig

import a4.l_2

import app.util.s_2

import i6.p_2

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

import p2.b_2

import q0.e_2
import q0.x_2

import v2.n
import v2.q_2
import v2.r_2
import v2.w_2
import v2.y_2

// Serves several roles selected by [kind]; kind 7 wraps the wallpaper preferences.
class SettingsStore : e_2, r_2, b_2 {
    @JvmField
    val kind: Int

    @JvmField
    var delegate: Any?

    private val sharedPreferences: SharedPreferences
        get() = delegate as SharedPreferences

    constructor(delegate: Any?, kind: Int) {
        this.kind = kind
        this.delegate = delegate
    }

    constructor(context: Context, kind: Int) {
        this.kind = kind
        delegate = when (kind) {
            7 -> context.applicationContext.getSharedPreferences("wallpaper_prefs", Context.MODE_PRIVATE)
            else -> l_2(context, 2)
        }
    }

    constructor(view: TextView) {
        kind = 10
        delegate = x0.g_2(view)
    }

    constructor(text: EditText) {
        kind = 9
        delegate = s_2(text)
    }

    constructor(kind: Int) {
        this.kind = kind
        delegate = when (kind) {
            4 -> y_2(7)
            5 -> n(500L)
            8 -> SettingsStore(5)
            else -> null
        }
    }

    override fun a(transform: p_2, continuation: z5.d_2): Any? {
        return (delegate as x_2).a(t0.c_2(transform, null, 0), continuation)
    }

    override fun getData(): v6.f_2 {
        return (delegate as x_2).c
    }

    override fun c(factory: w_2): q_2 {
        return when (kind) {
            // Every kind but 4 needs delegate to be a SettingsStore, which the Int constructor
            // supplies only for kind 8.
            4 -> v2.c_2(delegate as y_2, 1)
            else -> w2.a_2(delegate as SettingsStore)
        }
    }

    // Copies the stream into the file through a pooled buffer.
    override fun d(data: Any, file: File, options: p2.h): Boolean {
        // Reads until read() returns -1; a zero-length read is written as nothing and the loop
        // continues.
        val stream = data as InputStream
        val arrayPool = delegate as s2.f_2
        // The 64 KiB buffer comes from the pool and goes back in the finally block on every path,
        // including exceptions other than IOException, which still propagate.
        val buffer = arrayPool.c(65536, ByteArray::class.java) as ByteArray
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
            // Closing here lets a failing close count as a failure; the second close in finally
            // then has no effect on an already closed FileOutputStream.
            output.close()
            success = true
        } catch (e: IOException) {
            if (Log.isLoggable("StreamEncoder", 3)) {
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
            arrayPool.g(buffer)
        }
        return success
    }

    fun getGradientColors(): String {
        return sharedPreferences.getString("gradient_colors", "#4F46E5,#000000") ?: "#4F46E5,#000000"
    }

    fun setGradientColors(colors: String) {
        sharedPreferences.edit().putString("gradient_colors", colors).apply()
    }

    fun getUseGradient(): Boolean {
        return sharedPreferences.getBoolean("use_gradient", false)
    }

    fun getPeriodType(): String {
        return sharedPreferences.getString("period_type", "year") ?: "year"
    }

    fun getGridColumns(): Int {
        return sharedPreferences.getInt("grid_columns", 17)
    }

    fun getBackgroundColor(): Int {
        return sharedPreferences.getInt("bg_color", Color.BLACK)
    }

    fun getActiveDotColor(): Int {
        return sharedPreferences.getInt("active_dot_color", Color.WHITE)
    }

    fun getInactiveDotColor(): Int {
        // ARGB white with alpha 0x26, about 15% opacity.
        return sharedPreferences.getInt("inactive_dot_color", Color.parseColor("#26FFFFFF"))
    }

    fun getGridScale(): Float {
        return sharedPreferences.getFloat("grid_scale", 0.8f)
    }

    fun getCustomText(): String {
        return sharedPreferences.getString("custom_text", "") ?: ""
    }

    fun setCustomText(text: String) {
        sharedPreferences.edit().putString("custom_text", text).apply()
    }

    fun getMilestones(): ArrayList<Milestone> {
        val json = sharedPreferences.getString("milestones", "[]") ?: "[]"
        val milestones = ArrayList<Milestone>()
        // The first malformed entry ends parsing: entries before it are kept, the rest are
        // dropped. For three entries with a bad second date, one milestone is returned.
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

    fun setMilestones(milestones: List<Milestone>) {
        val jsonArray = JSONArray()
        milestones.forEach {
            val obj = JSONObject()
            // LocalDate.toString writes ISO form (yyyy-MM-dd), which LocalDate.parse reads back.
            obj.put("date", it.date.toString())
            obj.put("color", it.color)
            obj.put("emoji", it.emoji)
            jsonArray.put(obj)
        }
        sharedPreferences.edit().putString("milestones", jsonArray.toString()).apply()
    }

    fun getDotShape(): String {
        return sharedPreferences.getString("dot_shape", "circle") ?: "circle"
    }

    fun setDotShape(shape: String) {
        sharedPreferences.edit().putString("dot_shape", shape).apply()
    }

    fun saveThemeConfig(config: ThemeConfig, prefix: String) {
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
            // Floats are widened for JSON; 0.8f is written as 0.800000011920929 and toFloat on
            // load returns 0.8f.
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
            
            // Any exception while building the JSON is swallowed and nothing is written under the
            // key.
            sharedPreferences.edit().putString(prefix, jsonObject.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun loadThemeConfig(prefix: String): ThemeConfig? {
        // A missing key returns null; so does any parse failure, including one bad milestone,
        // discarding the whole profile.
        val jsonString = sharedPreferences.getString(prefix, null) ?: return null
        return try {
            val jsonObject = org.json.JSONObject(jsonString)
            val milestones = ArrayList<Milestone>()
            val milestonesArray = jsonObject.optJSONArray("milestones")
            // An absent milestones array gives an empty list, not a failure.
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

            // Absent fields fall back to the defaults below, which are not the flat-key getters'
            // defaults: 13 columns and 0.7 scale here against 17 and 0.8.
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
     * All keys are written in one editor and committed by a single apply. Removing both stored
     * profiles leaves isDefaultTheme to decide from the flat keys alone.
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
        // The checks stop at the first non-matching source; home and lock profiles are read only
        // when the previous source matched, and a missing profile counts as matching.
        val isClassicSettings = !getUseGradient() &&
       (getDotShape() == "circle" || getDotShape() == "square") &&
       getMilestones().isEmpty()
        
        if (!isClassicSettings) return true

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
