/*
 * Renders the edit-profile screen body as one scrolling column: a hero card with the current user,
 * avatar and nickname, then a profile form card, an account-and-security card, an optional
 * save-error banner and a save button. Every editable value lives in a state holder supplied by
 * the caller. This composable reads some of them for display and hands the same holders to the
 * form, security and save code, so edits made there show up here on recomposition. Avatar and
 * security taps only flip boolean flags, so the caller must watch those flags to show the menu or
 * dialogs.
 */
package cn.prilavik.chat.ui.screens.me

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.PrimaryButton
import cn.prilavik.chat.ui.components.SectionLabel
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.danger
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun EditProfileContent(
    padding: PaddingValues,
    userState: State<User?>,
    localAvatarState: MutableState<Uri?>,
    nicknameState: MutableState<String>,
    signatureState: MutableState<String>,
    regionState: MutableState<String>,
    genderState: MutableIntState,
    savingState: MutableState<Boolean>,
    saveErrorState: MutableState<String?>,
    nicknameErrorState: MutableState<String?>,
    showEmailDialogState: MutableState<Boolean>,
    showLoginPasswordDialogState: MutableState<Boolean>,
    showPaymentPasswordDialogState: MutableState<Boolean>,
    container: AppContainer,
    nav: Navigator,
    snack: SnackbarHostState,
    scope: CoroutineScope,
    showAvatarMenuState: MutableState<Boolean>,
) {
    // Reading these values here ties this composable to those states, so a new user, picked avatar
    // or typed nickname recomposes the hero card.
    val userValue = userState.value
    val avatarUriValue = localAvatarState.value
    val nicknameValue = nicknameState.value

    // Insets are applied before the scroll so they stay fixed. imePadding sits inside the scroll,
    // which adds keyboard-height space below the content so the save button can scroll above the
    // keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 14.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.height(12.dp))

        // The hero card shows the unsaved local avatar and nickname, so it previews edits before
        // they are saved.
        ProfileHeroCard(
            user = userValue,
            avatarUri = avatarUriValue,
            nickname = nicknameValue,
            onAvatarClick = { showAvatarMenuState.value = true },
        )

        SectionLabel(text = "个人资料")
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = cardWhite,
        ) {
            // The holders themselves are passed, not their values, so the form writes straight
            // into the state that saveProfile later reads.
            EditProfileFormContent(
                nickname = nicknameState,
                signature = signatureState,
                region = regionState,
                nicknameError = nicknameErrorState,
                gender = genderState,
            )
        }

        SectionLabel(text = "账号与安全")
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = cardWhite,
        ) {
            // The user state is passed whole so the security rows follow the latest user. The
            // three flags open the email, login-password and payment-password dialogs elsewhere.
            EditProfileSecurityContent(
                userState = userState,
                showEmailDialog = showEmailDialogState,
                showLoginPasswordDialog = showLoginPasswordDialogState,
                showPaymentPasswordDialog = showPaymentPasswordDialogState,
            )
        }

        // The banner appears for any non-null error, so an empty string still draws an empty red
        // strip. Clearing the error means setting it back to null.
        if (saveErrorState.value != null) {
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(danger.copy(alpha = 0.07f))
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.ErrorOutline,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = danger,
                )
                Spacer(Modifier.width(7.dp))
                // The fallback only satisfies the nullable type, because the enclosing check has
                // already seen a non-null value.
                Text(
                    text = saveErrorState.value ?: "",
                    color = danger,
                    fontSize = 12.sp,
                )
            }
        }

        Spacer(Modifier.height(22.dp))
        // Both loading and enabled follow savingState, so taps made while a save is running are
        // ignored. saveProfile receives every holder, including the saving and error flags that
        // drive this button and the banner.
        PrimaryButton(
            text = "保存资料",
            loading = savingState.value,
            enabled = !savingState.value,
            onClick = {
                saveProfile(
                    scope = scope,
                    nicknameState = nicknameState,
                    nicknameErrorState = nicknameErrorState,
                    savingState = savingState,
                    saveErrorState = saveErrorState,
                    container = container,
                    snack = snack,
                    nav = nav,
                    userState = userState,
                    localAvatarState = localAvatarState,
                    signatureState = signatureState,
                    genderState = genderState,
                    regionState = regionState,
                )
            },
        )

        Spacer(Modifier.height(30.dp))
    }
}
