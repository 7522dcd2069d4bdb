/*
 * Shows a brief, non-interactive message bar near the bottom of the anchor's window, made of a
 * canvas-drawn icon and a text label in one horizontal row. The row is the popup's content. Each
 * show() call first refreshes the text, colors, icon kind and rounded background, then either
 * moves and resizes the open popup or opens it. The bar sits above the navigation bar inset and
 * spans the root view's width minus side margins. Because the popup is not touchable, touches go
 * to the window beneath.
 */
package com.tordelix.android.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.compose.ui.graphics.toArgb
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import kotlin.math.min

/**
 * Framework `PopupWindow` hosting the self-drawn toast, shown at the bottom of the anchor's
 * window above the navigation bar. All rendering is drawn directly on Canvas.
 */
internal class ToastPopup(private val anchor: View) {

    /**
     * Scale factor used by dp() and by the icon's stroke and dot sizes.
     */
    private val density = anchor.resources.displayMetrics.density

    private val label: TextView = TextView(anchor.context).apply {
        textSize = 14f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES
        // A polite live region makes screen readers announce new label text when it changes,
        // without interrupting current speech.
        accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    /** Self-drawn kind glyph: colored circle (triangle for warnings) + white mark. */
    private val icon = object : View(anchor.context) {
        var kind: ToastKind = ToastKind.INFO
        // Draws the filled shape first, then white marks on top of it. r is half the smaller side,
        // so with the 16dp square the circle has an 8dp radius.
        override fun onDraw(canvas: Canvas) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = when (kind) {
                ToastKind.INFO -> IosPalette.systemBlue.toArgb()
                ToastKind.SUCCESS -> IosPalette.systemGreen.toArgb()
                ToastKind.ERROR -> IosPalette.systemRed.toArgb()
                ToastKind.WARNING -> 0xFFFF9500.toInt()
            }
            val cx = width / 2f
            val cy = height / 2f
            val r = min(cx, cy)
            // The triangle ignores r and fills the whole view: apex at the top center, base along
            // the bottom edge.
            if (kind == ToastKind.WARNING) {
                val path = Path().apply {
                    moveTo(cx, 0f)
                    lineTo(width.toFloat(), height.toFloat())
                    lineTo(0f, height.toFloat())
                    close()
                }
                canvas.drawPath(path, paint)
            } else {
                canvas.drawCircle(cx, cy, r, paint)
            }
            // Marks are stroked. INFO and WARNING switch to FILL after their line so their dot is
            // solid.
            paint.color = 0xFFFFFFFF.toInt()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.5f * density
            paint.strokeCap = Paint.Cap.ROUND
            when (kind) {
                ToastKind.INFO -> {
                    canvas.drawLine(cx, cy - r * 0.1f, cx, cy + r * 0.45f, paint)
                    paint.style = Paint.Style.FILL
                    canvas.drawCircle(cx, cy - r * 0.5f, 0.8f * density, paint)
                }
                ToastKind.SUCCESS -> {
                    val check = Path().apply {
                        moveTo(cx - r * 0.48f, cy)
                        lineTo(cx - r * 0.12f, cy + r * 0.35f)
                        lineTo(cx + r * 0.48f, cy - r * 0.35f)
                    }
                    canvas.drawPath(check, paint)
                }
                ToastKind.ERROR -> {
                    canvas.drawLine(cx - r * 0.3f, cy - r * 0.3f, cx + r * 0.3f, cy + r * 0.3f, paint)
                    canvas.drawLine(cx + r * 0.3f, cy - r * 0.3f, cx - r * 0.3f, cy + r * 0.3f, paint)
                }
                ToastKind.WARNING -> {
                    canvas.drawLine(cx, cy - r * 0.15f, cx, cy + r * 0.25f, paint)
                    paint.style = Paint.Style.FILL
                    // The dot sits lower (cy + 0.6r) than the INFO dot because the triangle is
                    // widest near its base.
                    canvas.drawCircle(cx, cy + r * 0.6f, 0.8f * density, paint)
                }
            }
        }
    }

    private val row: LinearLayout = LinearLayout(anchor.context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(12))
        // The icon is a fixed 16dp square. The label gets zero width with weight 1, so it takes
        // the remaining width and wraps long text.
        addView(icon, LinearLayout.LayoutParams(dp(16), dp(16)).apply { marginEnd = dp(12) })
        addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    /**
     * The width starts at 0 and is set in show() before each display. Passing false makes the
     * popup non-focusable.
     */
    private val window: PopupWindow = PopupWindow(row, 0, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
        isTouchable = false
        isOutsideTouchable = false
        isClippingEnabled = false
        elevation = dp(8).toFloat()
        animationStyle = android.R.style.Animation_Toast
        // Background is drawn by the row; a transparent ColorDrawable keeps the
        // popup itself chromeless.
        @Suppress("DEPRECATION")
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Rounds to the nearest pixel. For example, 16 at density 2.75 gives 44.0 + 0.5, which
     * truncates to 44.
     */
    private fun dp(value: Int): Int = (value * density + 0.5f).toInt()

    fun show(text: String, kind: ToastKind, background: Int, foreground: Int) {
        // Without a window there is no token to attach the popup to, so the call does nothing.
        if (!anchor.isAttachedToWindow) return

        label.text = text
        label.setTextColor(foreground)
        icon.kind = kind
        icon.invalidate()

        // A new drawable on each call carries the caller's background color with 12dp corners.
        row.background = GradientDrawable().apply {
            setColor(background)
            cornerRadius = dp(12).toFloat()
        }

        // Falls back to 0 when no insets are available yet.
        val bottomInset = ViewCompat.getRootWindowInsets(anchor)
            ?.getInsets(WindowInsetsCompat.Type.navigationBars())
            ?.bottom ?: 0
        val offsetY = bottomInset + dp(16)

        // For example, a 1080px root at density 2.75 gives 1080 − 88 = 992. The floor is dp(100) =
        // 275px.
        val targetWidth = (anchor.rootView.width - dp(32)).coerceAtLeast(dp(100))
        window.width = targetWidth
        // showAtLocation/update can throw if the anchor's window token is gone.
        // Toasts are best-effort — drop the popup instead of crashing.
        try {
            if (window.isShowing) {
                // With bottom gravity from showAtLocation, offsetY is measured up from the bottom
                // edge, so the open popup is moved in place.
                window.update(0, offsetY, targetWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            } else {
                window.showAtLocation(anchor, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, offsetY)
            }
        } catch (e: WindowManager.BadTokenException) {
            window.dismiss()
        }
    }

    /**
     * Hiding an already hidden popup is handled by PopupWindow itself.
     */
    fun dismiss() = window.dismiss()
}
