/*
 * Builds the common secondary-page layout on Material3 Scaffold: a top app bar with an optional
 * back arrow, a title with an optional subtitle, and actions, plus a caller's bottom bar and a
 * snackbar slot. Scaffold's inner padding is split in two. The top part is applied here to the
 * column that holds the content. Only the bottom part is handed to content, which must apply it
 * itself if anything should stay clear of the bottom bar.
 */
package cn.prilavik.chat.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary

/**
 * 二级页面骨架：顶栏（返回 + 标题/副标题 + 右侧动作）+ 内容 + 可选底栏 + 统一的 JuziSnackbarHost。
 *
 * 内容区已经让出顶栏高度，并按列（ColumnScope）排布；传给 [content] 的 PaddingValues 只含底栏
 * 占用的底部高度，所以不用它的页面也不会被顶栏遮住。
 *
 * 提示条宿主可用 snackbarHostState / snackbarHost / hostState / snack / snackbar 任一名字传入（取第一个
 * 非空的）；右侧动作用 actions，单个动作也可用 action。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PageScaffold(
    title: String,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    snackbarHostState: SnackbarHostState? = null,
    snackbarHost: SnackbarHostState? = null,
    hostState: SnackbarHostState? = null,
    snack: SnackbarHostState? = null,
    snackbar: SnackbarHostState? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.(PaddingValues) -> Unit,
) {
    // The five aliases are checked in this order and the first non-null wins; any later ones
    // passed at the same time are ignored. With none given, the snackbar slot stays empty.
    val host = snackbarHostState ?: snackbarHost ?: hostState ?: snack ?: snackbar
    // The bar keeps cardWhite both at rest and when scrolled, so its color does not change. Both
    // the actions slot and the single action are drawn in the bar, actions first, so passing both
    // shows both.
    Scaffold(
        modifier = modifier,
        containerColor = bg,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Title and subtitle are each held to one line and cut with an ellipsis,
                        // so long text does not make the bar taller.
                        Text(
                            title,
                            color = textMain,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A blank subtitle takes no line.
                        if (!subtitle.isNullOrBlank()) {
                            Text(
                                subtitle,
                                color = textSecondary,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                },
                navigationIcon = {
                    // Without onBack (a tab page) no back arrow is shown.
                    if (onBack != null) {
                        // A tap calls onBack directly; the arrow's only behavior is that call.
                        IconButton(onClick = onBack) {
                            // contentDescription is the label screen readers announce for the
                            // arrow.
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = textMain)
                        }
                    }
                },
                actions = {
                    actions()
                    action?.invoke(this)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = cardWhite,
                    scrolledContainerColor = cardWhite,
                    titleContentColor = textMain,
                    actionIconContentColor = textMain,
                    navigationIconContentColor = textMain,
                ),
            )
        },
        bottomBar = bottomBar,
        snackbarHost = { if (host != null) JuziSnackbarHost(host) },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(top = inner.calculateTopPadding())) {
            // The PaddingValues built here has only a bottom value; start, end and top are zero,
            // since the top was already applied by the column.
            content(PaddingValues(bottom = inner.calculateBottomPadding()))
        }
    }
}
