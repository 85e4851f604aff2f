package cn.prilavik.chat.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/*
 * 其它写法的颜色名，取值与 Color.kt 的色板/固定色相同。
 */

/* === 函数形式的取色（getBg() 等） === */
@Composable
fun getBg(): Color = Bg

@Composable
fun getTextMain(): Color = TextMain

@Composable
fun getTextSecondary(): Color = TextSecondary

@Composable
fun getDanger(): Color = Danger

fun getOrange(): Color = Orange

/* === 旧命名 === */
val Primary: Color = Orange
val ColorOrangeDark: Color = OrangeDeep
val JZGray: Color @Composable get() = TextSecondary
val ColorTextMuted: Color @Composable get() = TextSecondary
val ColorBorder: Color @Composable get() = Divider
val ColorOrangeSoft: Color @Composable get() = OrangeSoft
val CreamTextMuted: Color @Composable get() = CreamMuted
val CreamDanger: Color @Composable get() = Danger
