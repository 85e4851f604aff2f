package cn.prilavik.chat.ui.screens.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 缓存 `ComposableLambda` 的占位类（Compose 编译器生成）。中文注解：把稳定的 lambda 体提取到单例里，
 * 使传入的 lambda 引用在多次重组间保持不变，避免父节点重组时触发子节点不必要的重组。
 */
object ComposableSingletons {

    /**
     * 文件级单例容器，专门缓存 [ChatSearchScreen]（消息搜索页）内部那些无捕获、纯 UI 的 lambda；
     * 这些 lambda 只返回固定 UI，把它们提取为 val 即可在重组间复用同一引用，避免无谓的重组。
     */
    object ChatSearchScreen {
        /*
         * singleton 化 lambda（纯 UI）：LazyColumn 里用到的 16dp 高 spacer item。
         */
        internal val lambda1: @Composable (
            LazyItemScope.() -> Unit
        ) = { Spacer(Modifier.height(16.dp)) }
    }

    /**
     * 缓存 [ForwardScreen]（转发选择）内部 LazyColumn 三个空状态占位 item lambda 的单例（lambda1 最近对话为空、
     * lambda2 好友为空、lambda3 群聊为空）；它们的入参只有 LazyItemScope，体内恒定显示对应的占位文案，无外部捕获，
     * 作为文件级单例可安全复用。
     */
    object ForwardScreen {
        /*
         * 最近对话为空时的占位提示。
         */
        internal val lambda1: @Composable (
            LazyItemScope.() -> Unit
        ) = {
            ForwardEmptyHint("最近还没有聊天，可在下方选择好友或群聊")
        }

        /*
         * 好友为空时的占位提示。
         */
        internal val lambda2: @Composable (
            LazyItemScope.() -> Unit
        ) = {
            ForwardEmptyHint("还没有好友，先去通讯录添加好友吧")
        }

        /*
         * 群聊为空时的占位提示。
         */
        internal val lambda3: @Composable (
            LazyItemScope.() -> Unit
        ) = {
            ForwardEmptyHint("还没有群聊，创建或加入一个群聊吧")
        }
    }

}
