/*
 * Draws the pieces of a QR share card onto an Android Canvas: a gradient background with a rounded
 * white card, a circular avatar, a text pill, a framed QR bitmap and a logo-and-text footer.
 * drawQrCardChrome fills the whole canvas, so it must run first; it returns the card rectangle
 * that later pieces can be placed inside. drawQrAvatar is the only suspend step because it may
 * load the avatar through Coil, falling back to a drawn initial. Each helper builds its own Paint
 * objects, so no state is shared between calls.
 */
package cn.prilavik.chat.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextPaint
import androidx.core.graphics.drawable.toBitmap
import cn.prilavik.chat.R
import coil.Coil
import coil.request.ImageRequest
import kotlin.math.max

/**
 * Default card size in pixels, a 2:3 portrait.
 */
internal const val QR_CARD_WIDTH = 720

internal const val QR_CARD_HEIGHT = 1080

/**
 * Paints the background gradient over the full width×height, then a rounded card inset 24px on the
 * sides and bottom, and returns that card rectangle for placing the other pieces.
 */
internal fun drawQrCardChrome(
  canvas: Canvas,
  width: Int,
  height: Int,
  cardTop: Float = 24f,
): RectF {
  val fullWidth = width.toFloat()
  val fullHeight = height.toFloat()

  canvas.drawRect(
    0f,
    0f,
    fullWidth,
    fullHeight,
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      shader = LinearGradient(
        0f,
        0f,
        0f,
        fullHeight,
        intArrayOf(Color.rgb(0xF4, 0xF5, 0xF9), Color.rgb(0xE7, 0xEA, 0xF2)),
        null,
        Shader.TileMode.CLAMP,
      )
    },
  )

  // With a 720×1080 canvas and the default cardTop this gives RectF(24, 24, 696, 1056).
  val card = RectF(24f, cardTop, fullWidth - 24f, fullHeight - 24f)
  // The plain white fill carries the shadow; the gradient pass then paints over the same shape, so
  // the shadow shows only outside the card, and the stroke pass draws the border last.
  canvas.drawRoundRect(
    card,
    44f,
    44f,
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
      setShadowLayer(26f, 0f, 10f, 0x33000000)
    },
  )
  canvas.drawRoundRect(
    card,
    44f,
    44f,
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      shader = LinearGradient(
        card.left,
        card.top,
        card.left,
        card.bottom,
        intArrayOf(Color.WHITE, Color.rgb(0xFF, 0xFB, 0xF5)),
        null,
        Shader.TileMode.CLAMP,
      )
    },
  )
  canvas.drawRoundRect(
    card,
    44f,
    44f,
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeWidth = 2f
      color = 0x1417171A
    },
  )
  return card
}

internal suspend fun drawQrAvatar(
  canvas: Canvas,
  context: Context,
  url: String,
  name: String,
  centerX: Float,
  centerY: Float,
  radius: Float,
) {
  // Requests a square bitmap matching the circle's diameter, e.g. radius 60 gives 120×120.
  val avatar = loadQrAvatarBitmap(context, url, (radius * 2f).toInt())
  if (avatar != null) {
    canvas.drawCircleBitmap(avatar, centerX, centerY, radius)
    canvas.drawCircle(
      centerX,
      centerY,
      radius,
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = 0x1F17171A
      },
    )
    return
  }

  // No avatar available: draw a gradient circle with the name's first character.
  canvas.drawCircle(
    centerX,
    centerY,
    radius,
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      shader = LinearGradient(
        centerX - radius,
        centerY - radius,
        centerX + radius,
        centerY + radius,
        Color.rgb(0xFF, 0xB1, 0x3D),
        Color.rgb(0xF2, 0x6A, 0x00),
        Shader.TileMode.CLAMP,
      )
    },
  )
  // Trimming skips leading whitespace; an empty or blank name falls back to the fixed character.
  val initial = name.trim().firstOrNull()?.toString() ?: "橘"
  val initialPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    textSize = 62f
    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    textAlign = Paint.Align.CENTER
  }
  val metrics = initialPaint.fontMetrics
  // Subtracting half of ascent+descent (ascent is negative) moves the baseline so the glyphs sit
  // vertically centered on centerY.
  canvas.drawText(
    initial,
    centerX,
    centerY - (metrics.ascent + metrics.descent) / 2f,
    initialPaint,
  )
}

/**
 * Draws centered text inside a fully rounded pill whose width follows the text; pretty switches to
 * bold text and a tinted fill and border.
 */
internal fun drawQrInfoPill(
  canvas: Canvas,
  centerX: Float,
  top: Float,
  text: String,
  pretty: Boolean,
  pillHeight: Float = 54f,
) {
  val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    color = if (pretty) 0xFF7C4DFF.toInt() else 0xFF8A8F99.toInt()
    textSize = 26f
    typeface = Typeface.create(Typeface.DEFAULT, if (pretty) Typeface.BOLD else Typeface.NORMAL)
    textAlign = Paint.Align.CENTER
  }
  val textWidth = paint.measureText(text)
  // 26px padding on each side, so text measuring 200px gives a 252px pill spanning centerX±126.
  val pillWidth = textWidth + 52f
  val pill = RectF(
    centerX - pillWidth / 2f,
    top,
    centerX + pillWidth / 2f,
    top + pillHeight,
  )
  canvas.drawRoundRect(
    pill,
    pillHeight / 2f,
    pillHeight / 2f,
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = if (pretty) 0xFFF3EDFF.toInt() else 0xFFF4F5F7.toInt()
    },
  )
  canvas.drawRoundRect(
    pill,
    pillHeight / 2f,
    pillHeight / 2f,
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeWidth = 2f
      color = if (pretty) 0x337C4DFF else 0x1F17171A
    },
  )
  val metrics = paint.fontMetrics
  canvas.drawText(
    text,
    centerX,
    pill.centerY() - (metrics.ascent + metrics.descent) / 2f,
    paint,
  )
}

internal fun drawQrCodePlate(
  canvas: Canvas,
  centerX: Float,
  top: Float,
  plateSize: Float,
  qr: Bitmap,
) {
  // Square plate whose top edge is at top, centered horizontally on centerX.
  val plate = RectF(centerX - plateSize / 2f, top, centerX + plateSize / 2f, top + plateSize)
  canvas.drawRoundRect(
    plate,
    28f,
    28f,
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
    },
  )
  canvas.drawRoundRect(
    plate,
    28f,
    28f,
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeWidth = 2f
      color = 0x0F17171A
    },
  )
  // The QR bitmap is scaled into the plate minus a 16px margin, e.g. a 400px plate shows the code
  // at 368×368.
  val qrRect = RectF(plate.left + 16f, plate.top + 16f, plate.right - 16f, plate.bottom - 16f)
  canvas.drawBitmap(qr, null, qrRect, Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true })
}

internal fun drawQrBrandFooter(
  canvas: Canvas,
  context: Context,
  centerX: Float,
  centerY: Float,
) {
  val logoSize = 32f
  val brandTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    color = 0xFFB4B8C1.toInt()
    textSize = 24f
  }
  // Decoded on every call; when decoding returns null only the text is drawn, centered on its own.
  val logo = BitmapFactory.decodeResource(context.resources, R.drawable.logo_prilavik)
  // Logo plus its gap to the text takes 40px when present.
  val brandWidth = brandTextPaint.measureText("橘子聊") + if (logo != null) logoSize + 8f else 0f
  val brandLeft = centerX - brandWidth / 2f
  if (logo != null) {
    val logoRect = RectF(brandLeft, centerY - logoSize / 2f, brandLeft + logoSize, centerY + logoSize / 2f)
    canvas.drawBitmap(
      logo,
      null,
      logoRect,
      Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true },
    )
  }
  val metrics = brandTextPaint.fontMetrics
  canvas.drawText(
    "橘子聊",
    brandLeft + if (logo != null) logoSize + 8f else 0f,
    centerY - (metrics.ascent + metrics.descent) / 2f,
    brandTextPaint,
  )
}

private fun Canvas.drawCircleBitmap(
  source: Bitmap,
  centerX: Float,
  centerY: Float,
  radius: Float,
) {
  // A zero-sized source would make the scale below divide by zero.
  if (source.width <= 0 || source.height <= 0) return
  val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
  val diameter = radius * 2f
  // Center-crop the bitmap into the circle.
  val scale = max(diameter / source.width.toFloat(), diameter / source.height.toFloat())
  val matrix = Matrix()
  matrix.setScale(scale, scale)
  // Shifts the scaled bitmap so its center lands on the circle's center.
  matrix.postTranslate(
    centerX - source.width * scale / 2f,
    centerY - source.height * scale / 2f,
  )
  shader.setLocalMatrix(matrix)
  drawCircle(
    centerX,
    centerY,
    radius,
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      this.shader = shader
    },
  )
}

// Returns null for a blank url or when loading fails.
private suspend fun loadQrAvatarBitmap(
  context: Context,
  url: String,
  size: Int,
): Bitmap? {
  if (url.isBlank()) return null
  // Hardware bitmaps are disabled so the result can be drawn on a software canvas; any exception
  // thrown by the request becomes null, as does a result without a drawable.
  return runCatching {
    Coil.imageLoader(context).execute(
      ImageRequest.Builder(context)
        .data(url)
        .size(size, size)
        .allowHardware(false)
        .build(),
    ).drawable?.toBitmap(size, size)
  }.getOrNull()
}
