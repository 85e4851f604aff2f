/*
 * Shows the group name, description and avatar form as one lazy-list item. It binds GroupFormCard
 * to state holders owned by the caller, so edits write straight into states that other screen code
 * also reads.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CreateGroupFormItem(
    private val name: MutableState<String>,
    private val nameError: MutableState<String?>,
    private val description: MutableState<String>,
    private val localAvatar: MutableState<Uri?>,
    private val showAvatarMenu: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        GroupFormCard(
            name = name.value,
            nameError = nameError.value,
            onNameChange = {
                name.value = it.take(30)
                nameError.value = null
            },
            description = description.value,
            onDescriptionChange = { description.value = it.take(200) },
            localAvatar = localAvatar.value,
            onPickAvatar = { showAvatarMenu.value = true }
        )
    }
}
