/*
 * Draws one switch row for each entry in channelOptions, with a divider between neighbouring rows.
 * The class is a Function2<Composer, Int, Unit>, so it can be handed over as a content block that
 * the Compose runtime invokes with its composer and a changed bitmask. Each row's checked state
 * comes from checked(option, settings.friendChannels). Every row is disabled while savingState
 * holds true. Flipping a row passes that option's key and the new value to toggleChannel, along
 * with the shared scope, container, both states and the snackbar host.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.PrivacySettings
import kotlinx.coroutines.CoroutineScope

// One switch row per friend-add channel, separated by dividers.
internal class ChannelSwitchesContent(
    private val settings: PrivacySettings,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val savingState: MutableState<Boolean>,
    private val settingsState: MutableState<PrivacySettings?>,
    private val snackbarHostState: SnackbarHostState
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
          // When the low two bits of changed equal 2 and the composer says it may skip, the whole
          // group is skipped and the rows from the last composition are kept.
          if ((changed and 0x3) == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
          } else {
            // The trace start and end calls are behind the same check, so a start is only recorded
            // when its matching end will be too.
            if (isTraceInProgress()) {
              traceEventStart(-616918252, changed, -1, "cn.prilavik.chat.ui.screens.me.FriendAddSettingsPage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PermissionsPrivacyScreen.kt:663)")
            }

            channelOptions.forEachIndexed { index, option ->
                val checked = checked(option, settings.friendChannels)
                // Reading savingState.value during composition means the rows recompose when
                // saving starts or finishes.
                SettingSwitchRow(
                  icon = option.icon,
                  title = option.title,
                  subtitle = option.subtitle,
                  checked = checked,
                  enabled = !savingState.value,
                  onCheckedChange = { value -> toggleChannel(
                        settingsState = settingsState,
                        scope = scope,
                        savingState = savingState,
                        container = container,
                        snackbarHostState = snackbarHostState,
                        key = option.key,
                        nextValue = value
                      ) },
                  composer,
                  0
                )
                // With three options (indices 0 to 2), dividers follow rows 0 and 1 only, so none
                // trails the last row.
                if (index != channelOptions.lastIndex) {
                  SettingDivider(composer, 0)
                }
              }
            if (isTraceInProgress()) {
              traceEventEnd()
            }
          }
    }
}
