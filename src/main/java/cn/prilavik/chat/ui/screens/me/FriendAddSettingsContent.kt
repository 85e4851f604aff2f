/*
 * Renders the friend-adding privacy settings screen from Compose state holders owned by the
 * caller. It shows one of three views, checked in order: a loading indicator, an error view with
 * retry when nothing has loaded, or a scrolling column of four setting cards. Each card hands its
 * section function the same settings and saving states, so a change saved in one section updates
 * every section and the footer.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.PrivacySettings
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeDeep
import cn.prilavik.chat.ui.theme.textSecondary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 加好友设置正文 */
class FriendAddSettingsContent(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val settings: MutableState<PrivacySettings?>,
    private val saving: MutableState<Boolean>,
    private val snack: SnackbarHostState,
    private val questionMode: MutableState<String>,
    private val questionText: MutableState<String>,
    private val answerText: MutableState<String>,
    private val questionError: MutableState<String>,
    private val questionDialog: MutableState<Boolean>
) {
    /**
     * Reading each state's value here makes this recompose whenever the caller or a section
     * function changes it. As an operator invoke, the instance is called like a composable
     * function with the scaffold padding.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // Loading is checked first, so while a retry has loading set, the error view stays
            // hidden even if error still holds text.
            if (loading.value) { LoadingState() }
            else if (error.value != null && settings.value == null) {
                // Retry passes the same loading, settings and error holders, so its result comes
                // back through this same chain of branches.
                ErrorState(error.value ?: "加载失败") { scope.launch { loadFriendAddSettings(loading, container, settings, error) } }
            } else {
                // Settings can still be null here when nothing is loading and error is null; the
                // box then stays empty.
                val s = settings.value ?: return@Box
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
                ) {
                    Spacer(Modifier.height(12.dp))
                    SettingsCard("好友申请", "控制谁能添加你为好友") {
                        friendRequestSettingsContent(s, scope, container, saving, settings, snack)
                    }
                    Spacer(Modifier.height(14.dp))
                    // When blockFriendRequests is true, the subtitle says the verification rules
                    // below do not apply.
                    SettingsCard("验证方式", if (s.blockFriendRequests) "已禁止加好友，以下规则暂不生效" else "选择别人添加你时需要完成的验证") {
                        // Only the verification section receives the question mode, text, answer,
                        // error and dialog states.
                        verificationSettingsContent(s, scope, container, saving, settings, questionMode, questionText, answerText, questionError, questionDialog, snack)
                    }
                    Spacer(Modifier.height(14.dp))
                    SettingsCard("加我的途径", "关闭后，对应入口将无法找到你") {
                        pathSettingsContent(s, scope, container, saving, settings, snack)
                    }
                    Spacer(Modifier.height(14.dp))
                    SettingsCard("在线与动态", "仅影响他人看到的状态，不影响聊天") {
                        onlineSettingsContent(s, scope, container, saving, settings, snack)
                    }
                    Spacer(Modifier.height(14.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the status text the leftover width, so the dot stays at
                        // the row's right end.
                        if (saving.value) Text("正在保存…", color = orangeDeep, fontSize = 11.5.sp, modifier = Modifier.weight(1f))
                        else Text("以上设置实时保存，仅你自己可见", color = textSecondary, fontSize = 11.5.sp, modifier = Modifier.weight(1f))
                        // The dot is orange while saving and green otherwise, matching the text
                        // beside it.
                        Box(Modifier.size(6.dp).background(if (saving.value) orange else Color(0xFF34C759), CircleShape))
                    }
                    Spacer(Modifier.height(28.dp))
                }
            }
        }
    }
}
