/*
 * One class serves two unrelated jobs, selected by kind. For kind 0, captured is the HomeActivity
 * and onThemeClick forwards to invoke with the theme and a flag. A true flag opens the preview
 * screen; false either sends a non-premium user of a premium theme to the premium screen, or saves
 * the theme and opens the editor. For any other kind, captured is a CoroutineContext and invoke
 * acts as a fold step over context elements. That step counts the elements that match the
 * collector's context and throws when the emitting Job belongs to another coroutine.
 */
@file:Suppress("INVISIBLE_REFERENCE") // kotlinx.coroutines keeps ScopeCoroutine internal
@file:OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)

package app.ui.callbacks

import app.util.DotGridRenderer
import app.util.ThemeClickListener
import com.eltarex.wallpaper.dotswallapaper.model.WallpaperTheme
import com.eltarex.wallpaper.dotswallapaper.ui.home.HomeActivity
import com.eltarex.wallpaper.dotswallapaper.ui.preview.PreviewActivity
import com.google.gson.Gson
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.internal.ScopeCoroutine

class ThemeClickLambda(val captured: Any, val kind: Int) : (Any?, Any?) -> Any?, ThemeClickListener {
    override fun onThemeClick(theme: WallpaperTheme, triggerApply: Boolean) {
        invoke(theme, triggerApply)
    }

    /**
     * Kind 0 returns Unit and other kinds return the updated Int count; arguments of the wrong
     * type fail at the casts with ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
        0 -> {
        val a = captured as HomeActivity
        val theme = p1 as WallpaperTheme
        val isPreviewClick = p2 as Boolean
        if (isPreviewClick) {
            // They clicked the Preview Button on the grid item.
            val config = theme.config
            val themeId = theme.id
            val premium = theme.isPremium
            val intent = android.content.Intent(a, PreviewActivity::class.java)
            intent.putExtra("extra_theme_id", themeId)
            // The config travels as a Gson JSON string extra next to the theme id and premium
            // flag.
            intent.putExtra("extra_config_json", Gson().toJson(config))
            intent.putExtra("extra_is_premium", premium)
            a.startActivity(intent)
        } else {
            // They clicked Apply / Edit
            val isPremiumStatus = com.eltarex.wallpaper.dotswallapaper.data.UserPlanManager.isPremium(a)
            // Only a premium theme opened by a non-premium user is redirected; free themes always
            // reach the editor.
            if (theme.isPremium && !isPremiumStatus) {
                val intent = android.content.Intent(a, com.eltarex.wallpaper.dotswallapaper.ui.premium.PremiumActivity::class.java)
                a.startActivity(intent)
            } else {
                val renderer = DotGridRenderer(a, 9)
                // The theme is saved before the editor is started; the editor intent itself
                // carries no extras.
                renderer.saveTheme(theme.config, theme.id)
                
                val intent = android.content.Intent(a, com.eltarex.wallpaper.dotswallapaper.ui.home.EditorActivity::class.java)
                a.startActivity(intent)
            }
        }
        Unit
        }
            else -> {
        // Folds the emission context: counts matching elements and rejects emissions from another coroutine
        // captured is the collector's context (SafeCollector.collectContext)
        val collectContext = captured as CoroutineContext
        var prev = p1 as Int
        val element = p2 as CoroutineContext.Element
        val key = element.key
        // This is the element with the same key in the collector's context, or null when the
        // collector has none.
        val collectElement = collectContext[key]
        // The Job gets special handling because the emitting Job may be a ScopeCoroutine nested
        // inside the collector's Job rather than the same object.
        if (key === Job.Key) {
            val collectJob = collectElement as Job?
            var cursor = element as Job?
            while (true) {
                // Walks parent links up from the emitting Job until it reaches the collector's
                // Job, null, or a job that is not a ScopeCoroutine.
                if (cursor == null) { cursor = null; break }
                // ScopeCoroutine layers are skipped through parent; the walk stops at the
                // collector's Job or at the first Job of any other kind.
                if (cursor === collectJob || cursor !is ScopeCoroutine<*>) break
                cursor = cursor.parent
            }
            
            // If the walk ended anywhere other than the collector's Job, including at null while
            // the collector has a Job, the emission came from another coroutine.
            if (cursor !== collectJob) {
                throw IllegalStateException(
                    "Flow invariant is violated:\n" +
                            "\t\tEmission from another coroutine is detected.\n" +
                            "\t\tChild of $cursor, expected child of $collectJob.\n" +
                            "\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n" +
                            "\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'"
                )
            }
            // The Job counts only when the collector has one; if both Jobs are null, the walk ends
            // at null, passes the check and adds nothing.
            if (collectJob != null) prev++
        } else if (element !== collectElement) {
            // A mismatch on any other key drops the count to Int.MIN_VALUE, so later increments
            // stay negative, for example MIN_VALUE + 3, and cannot equal a real match count.
            prev = Int.MIN_VALUE
        } else {
            // This branch is reached only when both contexts hold the very same element instance.
            prev++
        }
        prev
            }
        }
    }
}
