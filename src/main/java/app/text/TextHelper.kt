/*
 * Builds strings by plain concatenation and StringBuilder appends, forwards an error to a Tencent
 * IUiListener, and restores a Canvas save count between InlineMarker calls. No member keeps state
 * of its own, and the builder-based helpers return all text accumulated so far.
 */
package app.text

import android.graphics.Canvas

import androidx.fragment.app.Fragment

import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import com.umeng.commonsdk.debug.UMLogUtils

import kotlin.jvm.internal.InlineMarker

object TextHelper {
    fun concatInt(base: String, value: Int): String = base + value

    /**
     * The Int is rendered in decimal between the two strings, so ("id=", 7, ";") gives "id=7;".
     */
    fun concatIntAndString(base: String, value: Int, suffix: String): String = base + value + suffix

    fun sendUiError(code: Int, description: String?, detail: String?, listener: IUiListener) {
        listener.onError(UiError(code, description, detail))
    }

    @Suppress("UNUSED_EXPRESSION")
    fun concatThrowable(base: String, throwable: Throwable) {
        base + throwable
    }

    fun concatFragment(base: String, value: Fragment, suffix: String): String = base + value + suffix

    fun concatStrings(base: String, suffix: String): String = base + suffix

    fun concatThreeStrings(base: String, middle: String, suffix: String): String = base + middle + suffix

    /**
     * Returns the builder rather than a String so callers can keep appending, as
     * FlutterSystemroutePlugin does before calling toString.
     */
    fun builderOf(text: String): StringBuilder = StringBuilder().append(text)

    fun appendIndexSpace(prefix: String, value: Int, suffix: String): StringBuilder =
        StringBuilder().append(prefix).append(value).append(suffix)

    /**
     * Changes the caller's builder: the result of UMLogUtils.makeUrl is appended, and the whole
     * accumulated content is returned, not only the new part.
     */
    fun makeUrlAppend(url: String, builder: StringBuilder): String {
        builder.append(UMLogUtils.makeUrl(url))
        return builder.toString()
    }

    /**
     * Key and value are appended with no separator, so ("a", "1") on an empty builder yields "a1",
     * and the builder keeps that text afterwards.
     */
    fun appendPair(builder: StringBuilder, key: String, value: String): String {
        builder.append(key)
        builder.append(value)
        return builder.toString()
    }

    fun restoreToCount(marker: Int, canvas: Canvas, count: Int, endMarker: Int) {
        InlineMarker.finallyStart(marker)
        canvas.restoreToCount(count)
        InlineMarker.finallyEnd(endMarker)
    }
}
