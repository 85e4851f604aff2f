/*
 * Provides the app's shared text-entry composables: a Material TextField wrapper with a filled,
 * rounded look and no underline, an overload that turns an ImageVector into the leading icon, a
 * capsule search field, and a bordered input for cream-styled cards. The ImageVector overload only
 * forwards to the main AppTextField, so styling and line rules live in one place. SearchField and
 * CreamInput build on BasicTextField directly and draw their own placeholder and decorations. None
 * of them hold text state: each takes the current value and reports edits through a callback, so
 * the caller must store the new string and pass it back for typing to show.
 */
package cn.prilavik.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.clickable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.ui.theme.AppRadius
import cn.prilavik.chat.ui.theme.CreamBorder
import cn.prilavik.chat.ui.theme.CreamInk
import cn.prilavik.chat.ui.theme.CreamMuted
import cn.prilavik.chat.ui.theme.CreamSurface
import cn.prilavik.chat.ui.theme.FieldBg
import cn.prilavik.chat.ui.theme.SurfaceSoft
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.ui.theme.textTertiary

/**
 * 统一输入框：填充底、圆角、无下划线。
 *
 * - label 浮动标签，placeholder 空值提示；两者都可不传。
 * - isError 时描边与说明文字用 danger；说明文字取 errorText，没有则取 supportingText。
 * - isPassword 等同传 PasswordVisualTransformation，键盘用密码类型。
 * - 行数：只给 maxLines（>1）也会变成多行；singleLine=true 时固定一行。
 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    errorText: String? = null,
    supportingText: String? = null,
    isPassword: Boolean = false,
    maxLines: Int? = null,
    minLines: Int = 1,
    singleLine: Boolean = (maxLines ?: 1) <= 1 && minLines <= 1,
    enabled: Boolean = true,
    containerColor: Color = FieldBg,
) {
    // errorText wins over supportingText whenever it is non-null, whatever isError says; isError
    // only picks the colour, so an error message passed with isError=false shows in the secondary
    // colour.
    val note = errorText ?: supportingText
    // Line limits are normalised before they reach TextField: with singleLine true both limits
    // become 1, otherwise a null maxLines means unbounded. Example: maxLines=4 alone makes the
    // singleLine default false (4 > 1), giving a field of 1 to 4 lines; minLines=3 alone gives at
    // least 3 lines with no upper limit. isPassword overrides both the supplied
    // visualTransformation and keyboardType. All four indicator colours are transparent, which
    // removes the underline in every state, and the container colour is the same in every state
    // except disabled, where it is drawn at 60% alpha.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = label?.let { { Text(it, fontSize = 13.sp) } },
        placeholder = placeholder?.let { { Text(it, color = textTertiary, fontSize = 14.sp) } },
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        supportingText = note?.let { { Text(it, color = if (isError) danger else textSecondary, fontSize = 12.sp) } },
        isError = isError,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else visualTransformation,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isPassword) KeyboardType.Password else keyboardType,
            imeAction = imeAction,
        ),
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else maxLines ?: Int.MAX_VALUE,
        minLines = if (singleLine) 1 else minLines,
        textStyle = TextStyle(fontSize = 15.sp, color = textMain),
        shape = RoundedCornerShape(AppRadius.card),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = containerColor,
            unfocusedContainerColor = containerColor,
            disabledContainerColor = containerColor.copy(alpha = 0.6f),
            errorContainerColor = containerColor,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
            errorIndicatorColor = Color.Transparent,
            cursorColor = orange,
            focusedLabelColor = orange,
            unfocusedLabelColor = textSecondary,
            errorLabelColor = danger,
            focusedLeadingIconColor = orange,
            unfocusedLeadingIconColor = textSecondary,
            focusedTextColor = textMain,
            unfocusedTextColor = textMain,
        ),
    )
}

/** 左侧图标直接给 [ImageVector] 的写法，其余同 [AppTextField]。 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    leadingIcon: ImageVector,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    singleLine: Boolean = true,
    enabled: Boolean = true,
) {
    // Only the icon, label, placeholder, line mode and enabled flag are forwarded; everything else
    // takes the main overload's defaults. With singleLine false, maxLines is passed as null, so
    // the main overload allows unlimited lines. The icon has a null contentDescription and takes
    // its tint from the main overload's leading-icon colours.
    AppTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label,
        placeholder = placeholder,
        leadingIcon = { Icon(leadingIcon, contentDescription = null) },
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else null,
        enabled = enabled,
    )
}

/**
 * 胶囊搜索框：放大镜 + 输入 + 有内容时的清除按钮。值可用 value 或 query 传入。
 * autoFocus=true 时首次显示即获取焦点。
 */
@Composable
fun SearchField(
    value: String = "",
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "搜索",
    autoFocus: Boolean = false,
    query: String? = null,
) {
    // A non-null query takes precedence over value, so callers can pass either one; edits go to
    // onChange in both cases.
    val text = query ?: value
    // Remembered so the same requester stays attached to the field across recompositions.
    val focusRequester = remember { FocusRequester() }
    if (autoFocus) {
        // Keyed on Unit, so the request runs once when this effect enters composition, not on
        // every recomposition; runCatching drops any exception from requestFocus so a failed
        // request cannot crash the screen.
        LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .clip(RoundedCornerShape(AppRadius.capsule))
            .background(SurfaceSoft)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, contentDescription = null, tint = textTertiary, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        // The placeholder and the field share this Box; the field is composed after the
        // placeholder, so it draws on top and the hint only shows while the text is empty.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (text.isEmpty()) {
                Text(placeholder, color = textTertiary, fontSize = 14.sp, maxLines = 1)
            }
            BasicTextField(
                value = text,
                onValueChange = onChange,
                singleLine = true,
                textStyle = TextStyle(color = textMain, fontSize = 14.sp),
                cursorBrush = SolidColor(orange),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
            )
        }
        // The clear button exists only while there is text; tapping it reports an empty string
        // through onChange, and the caller must update its own state.
        if (text.isNotEmpty()) {
            Spacer(Modifier.width(6.dp))
            // Clip comes before clickable, so the touch ripple stays inside the circular shape
            // (corners at 50 percent).
            Icon(
                Icons.Filled.Close,
                contentDescription = "清除",
                tint = textTertiary,
                modifier = Modifier.size(18.dp).clip(RoundedCornerShape(50)).clickable { onChange("") },
            )
        }
    }
}

/**
 * 奶油风输入框（用于 [CreamCard] 内）：上方小标签，暖纸底 + 细描边；error 不为空时描边变红并在下方显示。
 * compact=true 时内边距更小。
 */
@Composable
fun CreamInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    error: String? = null,
    singleLine: Boolean = true,
    compact: Boolean = false,
    enabled: Boolean = true,
) {
    // compact swaps the card radius for a fixed 12 dp corner and uses 10 dp vertical padding
    // instead of 14 dp.
    val shape = RoundedCornerShape(if (compact) 12.dp else AppRadius.card)
    // modifier is applied to the bordered box below rather than to this Column, so the label and
    // error text always span the full width.
    Column(Modifier.fillMaxWidth()) {
        if (label != null) {
            Text(label, color = CreamMuted, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
        }
        // Any non-null error, even an empty one, turns the border to danger and adds the error
        // line underneath.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .clip(shape)
                .background(CreamSurface)
                .border(1.dp, if (error != null) danger else CreamBorder, shape)
                .padding(horizontal = 12.dp, vertical = if (compact) 10.dp else 14.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder is drawn only when the value is empty and a placeholder was given;
            // the field composed after it sits on top.
            if (value.isEmpty() && placeholder != null) {
                Text(placeholder, color = CreamMuted.copy(alpha = 0.8f), fontSize = 14.sp)
            }
            // No keyboard options or visual transformation are set here, so this input uses the
            // BasicTextField defaults.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                enabled = enabled,
                singleLine = singleLine,
                textStyle = TextStyle(color = CreamInk, fontSize = 14.sp),
                cursorBrush = SolidColor(orange),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (error != null) {
            Spacer(Modifier.height(4.dp))
            Text(error, color = danger, fontSize = 12.sp)
        }
    }
}
