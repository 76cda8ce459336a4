/*
 * Serves several unrelated roles, chosen by the constructor and recorded in `type`, with `first`
 * and `second` holding that role's state. The roles are: a dot-grid wallpaper renderer that saves
 * and loads its theme through a SettingsStore (type 9); a lock-guarded table of work tokens (the
 * `constructor(type)` fallback branch); a lazy lookup of transport backend classes from service
 * metadata (a context with `second` null); a grouped linked map of value lists (type 7); a
 * bucketed decoder registry (type 4); and an HTTP/2 frame logger (type 6). Each method casts
 * `first` and `second` to the types its role stores. Calling a method on an instance built for
 * another role throws ClassCastException.
 */
package app.util

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.os.BaseBundle
import android.util.Log
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.StartStopToken as WorkToken
import androidx.work.impl.model.WorkGenerationalId as GenerationalWorkId
import com.eltarex.wallpaper.dotswallapaper.model.ThemeConfig
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import app.storage.SettingsStore
import okio.Buffer
import okio.ByteString
import frames.Direction
import pool.CacheKey
import pool.LinkedNode
import okhttp3.internal.http2.ErrorCode
import registry.DecoderEntry
import settings.Http2Settings
import okhttp3.internal.http2.Http2
import transport.SettingId
import java.lang.reflect.InvocationTargetException
import java.time.LocalDate
import java.time.Year
import java.time.temporal.ChronoUnit
import java.util.Collections
import java.util.EnumMap
import java.util.Objects
import java.util.concurrent.atomic.AtomicLong
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.ceil
import kotlin.math.min

/**
 * Holds one of several roles, picked by the constructor and recorded in [type];
 * [first] and [second] carry that role's state.
 */
class DotGridRenderer {

    /**
     * Role tag. `toString` branches on 5 and 7. The constructors set 0 for the database role, 3
     * for the bare-context role, 5 for the name/value pair, and the caller's value otherwise.
     */
    @JvmField
    val type: Int

    /**
     * Primary state of the role. Depending on the constructor, this is a lock object, a list head
     * node, a bucket-name list, a Logger, a database or a Context. It never changes after
     * construction.
     */
    @JvmField
    val first: Any?

    @JvmField
    var second: Any?

    constructor(context: Context) {
        type = 3
        first = HashMap<Any?, Any?>()
        second = context
    }

    /**
     * Keeps the database and an adapter built over it. No method here reads either one.
     */
    constructor(database: WorkDatabase_Impl) {
        type = 0
        first = database
        second = EntityAdapter(database, 3)
    }

    /**
     * Types 4, 6, 7 and 8 get dedicated state. Every other value falls through to a lock object
     * plus a LinkedHashMap, which is the state the token methods cast to.
     */
    constructor(type: Int) {
        this.type = type
        when (type) {
            4 -> {
                first = ArrayList<String>()
                second = HashMap<String, MutableList<Any?>>()
            }
            6 -> {
                // `isEnabled` checks the Http2 logger at FINE, so frame lines are built only when
                // that logger accepts FINE records.
                val level = Level.FINE
                val logger = Logger.getLogger(Http2::class.java.name)
                Objects.requireNonNull(level, "level")
                second = level
                Objects.requireNonNull(logger, "logger")
                first = logger
            }
            7 -> {
                // Sentinel head with a null key. `removeLast` and `toString` stop when they come
                // back to this node, so the entries form a ring through it.
                first = LinkedNode(null)
                second = HashMap<CacheKey, LinkedNode>()
            }
            8 -> {
                first = AtomicLong()
                second = AtomicLong()
            }
            else -> {
                // The plain object is only a monitor for the token methods. The map goes from
                // GenerationalWorkId to token and keeps insertion order.
                first = Any()
                second = LinkedHashMap<Any?, Any?>()
            }
        }
    }

    constructor(context: Context, type: Int) {
        this.type = type
        when (type) {
            // `renderForScreen` casts `first` to Context for display metrics. `saveTheme` and
            // `loadThemeConfig` cast `second` to SettingsStore, so these methods need this branch.
            9 -> {
                val applicationContext = context.applicationContext
                first = applicationContext
                second = SettingsStore(applicationContext, 7)
            }
            else -> {
                // A null `second` means the backend map has not been built yet. `backendFactory`
                // builds it on its first call and caches it here.
                second = null
                first = context
            }
        }
    }

    /**
     * Name/value pair; `toString` returns just the name.
     */
    constructor(name: String, value: Boolean?) {
        type = 5
        first = name
        second = value
    }

    companion object {

        /**
         * Returns the bytes of [buffer] as hex; a buffer longer than 64 bytes is cut to
         * its first 64 bytes followed by "...".
         */
        @JvmStatic
        fun bufferPreview(buffer: Buffer): String {
            val size = buffer.size()
            return if (size <= 64L) {
                // `snapshot` copies the bytes without reading them, so the caller's buffer keeps
                // its contents.
                buffer.snapshot().hex()
            } else {
                // In this branch size exceeds 64, so this is always 64. For example, a 100-byte
                // buffer prints 128 hex characters followed by "...".
                val numberOfBytesToRead: Int = min(size, 64L).toInt()
                (if (numberOfBytesToRead == 0) ByteString.EMPTY else buffer.snapshot(
                    numberOfBytesToRead
                )).hex() + "..."
            }
        }

        /**
         * Draws the whole wallpaper from its arguments alone: background, then one dot per day of
         * the chosen period, then the stats line and custom text. It reads no stored state, so
         * results depend only on the size, config and date passed in.
         */
        @JvmStatic
        fun renderBitmap(
            width: Int,
            height: Int,
            config: ThemeConfig,
            currentDate: LocalDate
        ): Bitmap {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)

            if (config.useGradient) {
                // Colors are comma-separated strings given to Color.parseColor, which throws on
                // text it cannot parse. Fewer than two entries, for example an empty string that
                // splits to one blank item, fall back to a flat gradient of the background color.
                val hexColors = config.gradientColors.split(",")
                val intColors = if (hexColors.size >= 2) {
                    hexColors.map { Color.parseColor(it) }.toIntArray()
                } else {
                    intArrayOf(config.backgroundColor, config.backgroundColor)
                }
                // Vertical gradient from top to bottom. Null positions spread the colors evenly.
                paint.shader = LinearGradient(
                    0f, 0f, 0f, height.toFloat(),
                    intColors,
                    null,
                    Shader.TileMode.CLAMP
                )
            } else {
                paint.color = config.backgroundColor
            }
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)



            // Days in the period containing the date. For example, a non-leap Q1 runs Jan 1 to Apr
            // 1, which is 90 days. H1 is 181 days, or 182 in a leap year, and H2 is 184. Any
            // period type other than month, quarter and half_year counts the whole year, 365 or
            // 366.
            val totalDays = when (config.periodType) {
                "month" -> currentDate.lengthOfMonth()
                "quarter" -> {
                    val q = (currentDate.monthValue - 1) / 3; val s = LocalDate.of(
                    currentDate.year,
                    q * 3 + 1,
                    1
                );(ChronoUnit.DAYS.between(s, s.plusMonths(3).minusDays(1).plusDays(1)).toInt())
                }
                "half_year" -> {
                    val h = if (currentDate.monthValue <= 6) 1 else 2; val s =
                    if (h == 1) LocalDate.of(currentDate.year, 1, 1) else LocalDate.of(
                        currentDate.year,
                        7,
                        1
                    );(ChronoUnit.DAYS.between(
                    s,
                    s.plusMonths(6).minusDays(1).plusDays(1)
                ).toInt())
                }
                else -> Year.of(currentDate.year).length()
            }
            // 1-based position of the date in its period, so today counts as elapsed. For example,
            // May 15 in Q2 (starting Apr 1) is 30 + 14 + 1 = 45.
            val currentDayIndex = when (config.periodType) {
                "month" -> currentDate.dayOfMonth
                "quarter" -> {
                    val q = (currentDate.monthValue - 1) / 3; val s = LocalDate.of(
                    currentDate.year,
                    q * 3 + 1,
                    1
                );(ChronoUnit.DAYS.between(s, currentDate).toInt() + 1)
                }
                "half_year" -> {
                    val h = if (currentDate.monthValue <= 6) 1 else 2; val s =
                    if (h == 1) LocalDate.of(currentDate.year, 1, 1) else LocalDate.of(
                        currentDate.year,
                        7,
                        1
                    );(ChronoUnit.DAYS.between(s, currentDate).toInt() + 1)
                }
                else -> currentDate.dayOfYear
            }

            // Continuing the example: Q2 has 91 days and the index is 45, so 46 days remain.
            val daysRemaining = totalDays - currentDayIndex
            // 45 * 100 / 91 = 49.45, which truncates to 49. The last day of the period gives 100.
            val percentComplete = (currentDayIndex * 100f / totalDays).toInt()

            val columns = config.gridColumns
            // For example, 365 days in 15 columns gives 24.33, which rounds up to 25 rows with a
            // partial last row. Columns must be positive, because `i / columns` in the loop throws
            // on zero.
            val rows = ceil(totalDays.toDouble() / columns).toInt()

            // The grid may use 10% to 100% of the width, whatever `gridScale` holds.
            val gridAreaWidth = width * config.gridScale.coerceIn(0.1f, 1f)

            // The grid band starts 22% down and leaves the bottom 15%, so it spans 63% of the
            // height.
            val gridStartY = height * 0.22f
            val gridAreaHeight = height - (height * 0.15f + gridStartY)
            val maxGridHeight = gridAreaHeight
            // Square cells sized to fit both limits. For a 1080x2400 screen with scale 0.8, 15
            // columns and 25 rows: 864/15 = 57.6 and 1512/25 = 60.48, so cellSize is 57.6.
            val cellSize = min(
                gridAreaWidth / columns,
                maxGridHeight / rows
            )
            // At dotScale 1 the dot diameter is 60% of a cell, which leaves a gap between
            // neighbours.
            val dotRadius = cellSize * 0.3f * config.dotScale
            val gridActualWidth = columns * cellSize
            val gridActualHeight = rows * cellSize
            // Centred across the full width, then centred vertically inside the band.
            val startX = (width - gridActualWidth) / 2
            val startY = gridStartY + (maxGridHeight - gridActualHeight) / 2

            val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            val activeColor = config.activeDotColor
            val inactiveColor = config.inactiveDotColor
            // If two milestones share a date, the later one in the list wins.
            val milestones = config.milestones.associateBy { it.date }

            for (i in 0 until totalDays) {
                // Fills row by row: day 0 is top-left, and day `columns` starts the second row.
                val row = i / columns; val col = i % columns
                val cx = startX + col * cellSize + cellSize / 2; val cy =
                    startY + row * cellSize + cellSize / 2

                val year = currentDate.year
                // Maps cell `i` to its calendar date using the same period start as the counts
                // above. If building the date throws, the date is null and the cell is drawn
                // inactive.
                val dayDate = try {
                    when (config.periodType) {
                        "month" -> currentDate.withDayOfMonth(i + 1)
                        "quarter" -> {
                            val q = (currentDate.monthValue - 1) / 3; LocalDate.of(
                            year,
                            q * 3 + 1,
                            1
                        ).plusDays(i.toLong())
                        }
                        "half_year" -> {
                            val h = if (currentDate.monthValue <= 6) 1 else 2;
                            val s =
                                if (h == 1) LocalDate.of(year, 1, 1) else LocalDate.of(
                                    year,
                                    7,
                                    1
                                ); s.plusDays(i.toLong())
                        }
                        else -> LocalDate.ofYearDay(year, i + 1)
                    }
                } catch (e: Exception) {
                    null
                }

                // A milestone applies only when its date equals this cell's date.
                val milestone = dayDate?.let { milestones[it] }

                if (milestone != null) {
                    // An emoji replaces the dot and is drawn at three times the dot radius.
                    if (milestone.emoji.isNotEmpty()) {
                        val emojiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            textSize = dotRadius * 3f
                            textAlign = Paint.Align.CENTER
                        }
                        val textBounds = emojiPaint.fontMetrics
                        // Ascent is negative, so this centres the glyphs on cy. For example,
                        // ascent -30 and descent 8 put the baseline at cy + 11.
                        val textY = cy - (textBounds.ascent + textBounds.descent) / 2
                        canvas.drawText(milestone.emoji, cx, textY, emojiPaint)
                    } else {
                        // Milestone dots use their own color whether the day is past or future.
                        dotPaint.color = milestone.color
                        DotPainter.drawDot(canvas, cx, cy, dotRadius, dotPaint, config.dotShape)
                    }
                } else {
                    // Days up to and including the current date are active. Later days, and cells
                    // whose date is null, are inactive.
                    dotPaint.color = if (
                        dayDate != null && !dayDate.isAfter(currentDate)
                    ) activeColor else inactiveColor
                    DotPainter.drawDot(canvas, cx, cy, dotRadius, dotPaint, config.dotShape)
                }
            }

            val customText = config.customText
            val showRemaining = config.showRemaining
            val showCompletion = config.showCompletion
            val textPosition = config.textPosition
            // All text is three quarters of a cell high, so it scales with the grid.
            val textSize = cellSize * 0.75f
            val statsTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.textSize = textSize
                typeface = Typeface.DEFAULT
                textAlign = Paint.Align.LEFT
            }
            val customTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.textSize = textSize
                textAlign = Paint.Align.CENTER
                typeface = Typeface.DEFAULT
                color = config.activeDotColor
            }
            val statsTextHeight = if (showRemaining || showCompletion) {
                val m = statsTextPaint.fontMetrics
                m.descent - m.ascent
            } else 0f
            val customTextHeight = if (customText.isNotEmpty()) {
                val m = customTextPaint.fontMetrics
                m.descent - m.ascent
            } else 0f
            // Baseline of the first text line: two cells above the grid for "top", and two cells
            // below it for any other value.
            var currentY = if (textPosition == "top") {
                startY - cellSize * 2f
            } else {
                startY + gridActualHeight + cellSize * 2f
            }
            if (showRemaining || showCompletion) {
                val statsPrefix = when (config.periodType) {
                    "month" -> "Month: "
                    "quarter" -> "Quarter: "
                    "half_year" -> "Half Year: "
                    else -> ""
                }

                val remainingText =
                    if (showRemaining) "${statsPrefix}${daysRemaining} days left" else null
                val dot = if (showRemaining && showCompletion) " • " else null
                // The period prefix is shown once. It goes on the remaining text when that is
                // shown, otherwise on the completion text. For example, a month with both flags
                // gives "Month: 12 days left • 60% complete".
                val completionText = if (showCompletion && !showRemaining && statsPrefix.isNotEmpty())
                    "${statsPrefix}$percentComplete% complete"
                else if (showCompletion)
                    "$percentComplete% complete"
                else
                    null

                val remainingWidth = remainingText?.let { statsTextPaint.measureText(it) } ?: 0f
                val dotWidth = dot?.let { statsTextPaint.measureText(it) } ?: 0f
                val completionWidth = completionText?.let { statsTextPaint.measureText(it) } ?: 0f
                // The three pieces are measured and drawn left-aligned one after another, so
                // starting at half the leftover width centres the joined line.
                val totalWidth = remainingWidth + dotWidth + completionWidth
                var statsX = (width - totalWidth) / 2

                if (remainingText != null) {
                    statsTextPaint.color = config.activeDotColor
                    canvas.drawText(remainingText, statsX, currentY, statsTextPaint)
                    statsX += remainingWidth
                }
                if (dot != null) {
                    statsTextPaint.color = config.activeDotColor
                    canvas.drawText(dot, statsX, currentY, statsTextPaint)
                    statsX += dotWidth
                }
                if (completionText != null) {
                    // Completion uses the inactive color with alpha raised by 100 and capped at
                    // 255. For example, alpha 80 becomes 180.
                    statsTextPaint.color = Color.argb(
                        (Color.alpha(config.inactiveDotColor) + 100).coerceAtMost(255),
                        Color.red(config.inactiveDotColor),
                        Color.green(config.inactiveDotColor),
                        Color.blue(config.inactiveDotColor)
                    )
                    canvas.drawText(completionText, statsX, currentY, statsTextPaint)
                }
                // The custom text goes 1.2 cells lower than the stats line. This is toward the
                // grid in "top" mode and away from it otherwise.
                if (customText.isNotEmpty()) currentY += cellSize * 1.2f
            }

            if (customText.isNotEmpty()) {
                // With Align.CENTER, x is the middle of the text, so width/2 centres it.
                canvas.drawText(customText, width / 2f, currentY, customTextPaint)
            }

            return bitmap
        }
    }

    /**
     * Needs the type-9 instance, because `first` must be a Context. It renders at the full display
     * pixel size for today's date, and uses the saved theme when no config is given.
     */
    fun renderForScreen(config: ThemeConfig? = null): Bitmap {
        val currentDate = LocalDate.now()
        val displayMetrics = (first as Context).resources.displayMetrics

        return renderBitmap(
            width = displayMetrics.widthPixels,
            height = displayMetrics.heightPixels,
            config = config ?: loadThemeConfig(),
            currentDate = currentDate
        )
    }

    /**
     * Writes each field with its own edit and asynchronous apply. Some fields go through
     * SettingsStore setters instead. `loadThemeConfig` reads back dot_scale, show_remaining,
     * show_completion and text_position by these same keys.
     */
    fun saveTheme(config: ThemeConfig, themeId: String) {
        val store = second as SettingsStore
        val prefs = store.sharedPreferences
        prefs.edit().putString("theme_mode", themeId).apply()
        prefs.edit().putBoolean("use_gradient", config.useGradient).apply()
        store.gradientColors = config.gradientColors
        prefs.edit().putInt("bg_color", config.backgroundColor).apply()
        prefs.edit().putInt("active_dot_color", config.activeDotColor).apply()
        prefs.edit().putInt("inactive_dot_color", config.inactiveDotColor).apply()
        store.customText = config.customText
        prefs.edit().putString("period_type", config.periodType).apply()
        prefs.edit().putInt("grid_columns", config.gridColumns).apply()
        prefs.edit().putFloat("grid_scale", config.gridScale).apply()
        prefs.edit().putFloat("dot_scale", config.dotScale).apply()
        prefs.edit().putBoolean("show_remaining", config.showRemaining).apply()
        prefs.edit().putBoolean("show_completion", config.showCompletion).apply()
        prefs.edit().putString("text_position", config.textPosition).apply()
        store.milestones = config.milestones
        store.dotShape = config.dotShape
    }

    /**
     * Fields with no saved value fall back to dotScale 0.9, both stats shown, and text at
     * "bottom". The other defaults come from the SettingsStore properties.
     */
    fun loadThemeConfig(): ThemeConfig = with(second as SettingsStore) {
        ThemeConfig(
            useGradient = useGradient,
            gradientColors = gradientColors,
            backgroundColor = backgroundColor,
            activeDotColor = activeDotColor,
            inactiveDotColor = inactiveDotColor,
            customText = customText,
            periodType = periodType,
            gridColumns = gridColumns,
            gridScale = gridScale,
            dotScale = preferences.getFloat("dot_scale", 0.9f),
            showRemaining = preferences.getBoolean("show_remaining", true),
            showCompletion = preferences.getBoolean("show_completion", true),
            textPosition = preferences.getString("text_position", "bottom") ?: "bottom",
            milestones = milestones,
            dotShape = dotShape
        )
    }

    /**
     * Same as `renderForScreen`, but with caller-chosen dimensions. Reading `second` as a
     * SettingsStore is needed only when config is null.
     */
    fun renderWithDefaults(width: Int, height: Int, config: ThemeConfig?): Bitmap {
        val c = config ?: loadThemeConfig()
        val currentDate = LocalDate.now()
        return renderBitmap(width, height, c, currentDate)
    }

    /**
     * All four token methods hold the monitor in `first`, so their map reads and writes never
     * interleave.
     */
    fun containsToken(id: GenerationalWorkId): Boolean =
        synchronized(first!!) { (second as LinkedHashMap<*, *>).containsKey(id) }

    fun removeToken(id: GenerationalWorkId): WorkToken? =
        synchronized(first!!) { (second as LinkedHashMap<*, *>).remove(id) as WorkToken? }

    /**
     * `filterKeys` builds a separate map, so removing keys from `tokens` while iterating it is
     * allowed. The returned tokens keep insertion order.
     */
    fun removeTokens(workSpecId: String): List<Any?> {
        val list: List<Any?>
        synchronized(first!!) {
            @Suppress("UNCHECKED_CAST")
            val tokens = second as LinkedHashMap<GenerationalWorkId, Any?>
            val matching = tokens.filterKeys { it.workSpecId == workSpecId }
            for (id in matching.keys) {
                tokens.remove(id)
            }
            list = matching.values.toList()
        }
        return list
    }

    /**
     * The first request for an id creates and stores its token. Later requests return that same
     * token until it is removed.
     */
    fun tokenFor(id: GenerationalWorkId): WorkToken = synchronized(first!!) {
        @Suppress("UNCHECKED_CAST")
        val tokens = second as LinkedHashMap<GenerationalWorkId, Any?>
        tokens.getOrPut(id) { WorkToken(id) } as WorkToken
    }

    /** Looks up the backend class registered for [name] in the service metadata and creates it. */
    fun backendFactory(name: String): CctBackendFactory? {
        if (second == null) {
            val context = first as Context
            val bundle: BaseBundle? = try {
                val packageManager = context.packageManager
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                    null
                } else {
                    // Without GET_META_DATA, metaData comes back null.
                    val serviceInfo = packageManager.getServiceInfo(
                        ComponentName(context, TransportBackendDiscovery::class.java),
                        PackageManager.GET_META_DATA
                    )
                    if (serviceInfo != null) {
                        serviceInfo.metaData
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                        null
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
                null
            }
            // If the metadata is missing, an empty map is cached, so every later lookup returns
            // null without reading the metadata again.
            second = if (bundle == null) {
                Log.w(
                    "BackendRegistry",
                    "Could not retrieve metadata, returning empty list of transport backends."
                )
                Collections.EMPTY_MAP
            } else {
                val backends = HashMap<String, String>()
                for (key in bundle.keySet()) {
                    val value = bundle.get(key)
                    // Only string values under keys starting with "backend:" count. Each
                    // comma-separated, trimmed name maps to the key minus its 8-character prefix.
                    // For example, "backend:a.B" with value "x, y" maps both x and y to a.B. A
                    // name listed under two keys keeps whichever key is read last.
                    if (value is String && key.startsWith("backend:")) {
                        for (part in value.split(",")) {
                            val backendName = part.trim { it <= ' ' }
                            if (backendName.isNotEmpty()) {
                                backends[backendName] = key.substring(8)
                            }
                        }
                    }
                }
                backends
            }
        }
        // Names not in the map return null without any logging.
        val className = (second as Map<*, *>)[name] as String? ?: return null
        // Needs a public no-argument constructor. Each listed reflection failure is logged and
        // then falls through to return null.
        try {
            return Class.forName(className).asSubclass(CctBackendFactory::class.java)
                .getDeclaredConstructor().newInstance()
        } catch (e: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class $className is not found.", e)
        } catch (e: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        } catch (e: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        }
        return null
    }

    /**
     * Marks the key's entry as most recently used, creating an empty entry if none exists. It then
     * pops that entry's newest value, or returns null when the entry has no values. For an
     * existing entry, the passed key is not stored and `offer` is called on it.
     */
    fun get(key: CacheKey): Any? {
        @Suppress("UNCHECKED_CAST")
        val entries = second as HashMap<CacheKey, LinkedNode>
        var entry = entries[key]
        if (entry == null) {
            entry = LinkedNode(key)
            entries[key] = entry
        } else {
            key.offer()
        }
        // Unlink the entry and reinsert it right after the head.
        val prev = entry.prev
        prev.next = entry.next
        entry.next.prev = prev
        entry.prev = first as LinkedNode
        // Order matters here: `entry.prev` is set to the head first, so this reads the head's old
        // successor.
        entry.next = entry.prev.next
        entry.next.prev = entry
        entry.prev.next = entry
        val values = entry.values
        val size = values?.size ?: 0
        // Values under one key come back last-in, first-out.
        return if (size > 0) entry.values!!.removeAt(size - 1) else null
    }

    /**
     * New keys join at the tail, the end `removeLast` reaches first. Only `get` moves an entry
     * toward the head. For an existing entry, the passed key is not stored and `offer` is called
     * on it.
     */
    fun put(key: CacheKey, value: Any?) {
        @Suppress("UNCHECKED_CAST")
        val entries = second as HashMap<CacheKey, LinkedNode>
        var entry = entries[key]
        if (entry == null) {
            entry = LinkedNode(key)
            // Link the new entry in just before the head, at the tail of the list.
            entry.prev = entry
            val head = first as LinkedNode
            // Splices the node between the old tail (`head.prev`) and the head. The old tail's
            // `next` must be updated last, through `entry.prev`.
            entry.prev = head.prev
            entry.next = head
            head.prev = entry
            entry.prev.next = entry
            entries[key] = entry
        } else {
            key.offer()
        }
        if (entry.values == null) {
            entry.values = ArrayList()
        }
        // Each put appends, so equal values under one key accumulate instead of replacing each
        // other.
        entry.values!!.add(value)
    }

    /**
     * Walks from the tail toward the head and returns the first non-null value it pops. Each entry
     * it finds empty is unlinked, dropped from the map, and has `offer` called on its key. Returns
     * null once the walk reaches the head.
     */
    fun removeLast(): Any? {
        val head = first as LinkedNode
        var last = head.prev
        while (true) {
            if (last == head) {
                return null
            }
            val key = last.key
            val values = last.values
            val size = values?.size ?: 0
            var value: Any? = null
            if (size > 0) {
                value = last.values!!.removeAt(size - 1)
            }
            if (value != null) {
                return value
            }
            // Drop the now empty entry and move on to the one before it.
            val prev = last.prev
            prev.next = last.next
            last.next.prev = prev
            (second as HashMap<*, *>).remove(key)
            (key as CacheKey).offer()
            // The unlinked node still points at its predecessor, so the walk continues from there.
            last = last.prev
        }
    }

    /**
     * Keeps bucket names unique and in first-seen order. The returned list is the live stored
     * list, and callers change it outside this lock.
     */
    @Synchronized
    fun getOrAddEntryList(bucket: String): List<Any?> {
        @Suppress("UNCHECKED_CAST")
        val buckets = first as ArrayList<String>
        if (!buckets.contains(bucket)) {
            buckets.add(bucket)
        }
        @Suppress("UNCHECKED_CAST")
        val entriesByBucket = second as HashMap<String, MutableList<Any?>>
        var entries = entriesByBucket[bucket]
        if (entries == null) {
            entries = ArrayList()
            entriesByBucket[bucket] = entries
        }
        return entries
    }

    /**
     * Walks the buckets in their registration order. It collects each registered resource class
     * whose data class accepts `dataClass` and which is itself a `resourceClass`. Each class is
     * kept once, at its first position.
     */
    @Synchronized
    fun getResourceClasses(dataClass: Class<*>, resourceClass: Class<*>): ArrayList<Any?> {
        val result = ArrayList<Any?>()
        @Suppress("UNCHECKED_CAST")
        val buckets = first as ArrayList<String>
        @Suppress("UNCHECKED_CAST")
        val entriesByBucket = second as HashMap<String, List<DecoderEntry>>
        for (bucket in buckets) {
            val entries = entriesByBucket[bucket] ?: continue
            for (entry in entries) {
                if (entry.dataClass.isAssignableFrom(dataClass) &&
                    resourceClass.isAssignableFrom(entry.resourceClass) &&
                    !result.contains(entry.resourceClass)
                ) {
                    result.add(entry.resourceClass)
                }
            }
        }
        return result
    }

    /**
     * All frame loggers below return early through this check, so no message strings are built
     * when FINE is off.
     */
    fun isEnabled(): Boolean = (first as Logger).isLoggable(second as Level)

    /**
     * Message shape: "<direction> DATA: streamId=.. endStream=.. length=.. bytes=<hex>". The hex
     * is cut after 64 bytes.
     */
    fun logData(direction: Int, streamId: Int, data: Buffer, length: Int, endStream: Boolean) {
        if (isEnabled()) {
            (first as Logger).log(
                second as Level,
                Direction.toName(direction) + " DATA: streamId=" + streamId + " endStream=" + endStream +
                    " length=" + length + " bytes=" + bufferPreview(data)
            )
        }
    }

    fun logGoAway(direction: Int, lastStreamId: Int, errorCode: ErrorCode, debugData: ByteString) {
        if (isEnabled()) {
            val logger = first as Logger
            val level = second as Level
            val directionName = Direction.toName(direction)
            val errorCodeName = errorCode.toString()
            val length = debugData.size()
            // Copies the debug bytes into a Buffer so the same 64-byte hex preview can be used.
            val buffer = Buffer()
            buffer.write(debugData)
            logger.log(
                level,
                directionName + " GO_AWAY: lastStreamId=" + lastStreamId + " errorCode=" + errorCodeName +
                    " length=" + length + " bytes=" + bufferPreview(buffer)
            )
        }
    }

    /**
     * Always prints ack=false, whatever the frame was.
     */
    fun logPing(direction: Int, data: Long) {
        if (isEnabled()) {
            (first as Logger).log(second as Level, Direction.toName(direction) + " PING: ack=false bytes=" + data)
        }
    }

    fun logRstStream(direction: Int, streamId: Int, errorCode: ErrorCode) {
        if (isEnabled()) {
            (first as Logger).log(
                second as Level,
                Direction.toName(direction) + " RST_STREAM: streamId=" + streamId + " errorCode=" + errorCode
            )
        }
    }

    fun logSettings(direction: Int, settings: Http2Settings) {
        if (isEnabled()) {
            val logger = first as Logger
            val level = second as Level
            val builder = StringBuilder().append(Direction.toName(direction)).append(" SETTINGS: ack=false settings=")
            // EnumMap prints entries in the enum's declaration order, and only setting ids marked
            // as set are included.
            val map = EnumMap<SettingId, Int>(SettingId::class.java)
            for (setting in SettingId.values()) {
                if (settings.isSet(setting.id)) {
                    map[setting] = settings.values[setting.id]
                }
            }
            logger.log(level, builder.append(map.toString()).toString())
        }
    }

    fun logWindowUpdate(increment: Long, direction: Int, streamId: Int) {
        if (isEnabled()) {
            (first as Logger).log(
                second as Level,
                Direction.toName(direction) + " WINDOW_UPDATE: streamId=" + streamId + " windowSizeIncrement=" + increment
            )
        }
    }

    /**
     * Type 5 returns its name. Type 7 lists entries from most to least recently used as
     * {key:valueCount}, for example "GroupedLinkedMap( {a:2}, {b:0} )". Other types use the
     * default Object form.
     */
    override fun toString(): String {
        return when (type) {
            5 -> first as String
            7 -> {
                val builder = StringBuilder("GroupedLinkedMap( ")
                val head = first as LinkedNode
                var current = head.next
                var hasEntries = false
                while (current != head) {
                    builder.append('{')
                    builder.append(current.key)
                    builder.append(':')
                    val values = current.values
                    builder.append(values?.size ?: 0)
                    builder.append("}, ")
                    current = current.next
                    hasEntries = true
                }
                if (hasEntries) {
                    // Removes the trailing ", " after the last entry.
                    builder.delete(builder.length - 2, builder.length)
                }
                builder.append(" )").toString()
            }
            else -> super.toString()
        }
    }
}
