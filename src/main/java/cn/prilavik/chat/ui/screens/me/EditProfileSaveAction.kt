/*
 * Bundles the edit-profile screen's state holders and dependencies into one object that fits
 * anywhere a no-argument Unit function is expected.
 */
package cn.prilavik.chat.ui.screens.me

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.prilavik.chat.data.model.User

internal class EditProfileSaveAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val nickname: MutableState<String>,
    private val nicknameError: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val saveError: MutableState<String?>,
    private val container: cn.prilavik.chat.data.AppContainer,
    private val snack: androidx.compose.material3.SnackbarHostState,
    private val nav: cn.prilavik.chat.ui.nav.Navigator,
    private val userState: State<User?>,
    private val localAvatar: MutableState<Uri?>,
    private val signature: MutableState<String>,
    private val gender: MutableIntState,
    private val region: MutableState<String>,
) : Function0<Unit> {
    /**
     * Calling it forwards all thirteen held values unchanged, in constructor order, to
     * saveProfile. The states are passed as references rather than read, so saveProfile sees and
     * updates their current values at call time.
     */
    override fun invoke() {
        saveProfile(
            scope,
            nickname,
            nicknameError,
            saving,
            saveError,
            container,
            snack,
            nav,
            userState,
            localAvatar,
            signature,
            gender,
            region,
        )
    }
}
