/*
 * Draws the online-status switch, then a divider, a heading row and one ModeRow for each entry in
 * momentVisibilityOptions. The class is a content block that the Compose runtime invokes with a
 * composer and a changed bitmask. Every control is disabled while savingState is true. Each
 * interaction calls submit with two things: a PrivacyUpdateReq that names only the field that was
 * touched, and a copy of settings with that same field replaced. This keeps the request and the
 * local value describing one change.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.api.PrivacyUpdateReq
import cn.prilavik.chat.data.model.PrivacySettings
import cn.prilavik.chat.ui.theme.TextMain
import kotlinx.coroutines.CoroutineScope

// Online-status switch followed by the moment visibility choices.
internal class MomentVisibilityContent(
    private val settings: PrivacySettings,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val savingState: MutableState<Boolean>,
    private val settingsState: MutableState<PrivacySettings?>,
    private val snackbarHostState: SnackbarHostState
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
          // If the low two bits of changed are 2 and the composer allows skipping, the group is
          // skipped and the switch, heading and option rows stay as last composed.
          if ((changed and 0x3) == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
          } else {
            // Tracing runs only while a trace is being recorded, and the start here pairs with the
            // end at the bottom of the branch.
            if (isTraceInProgress()) {
              traceEventStart(389762995, changed, -1, "cn.prilavik.chat.ui.screens.me.FriendAddSettingsPage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PermissionsPrivacyScreen.kt:684)")
            }

            // The switch mirrors settings.showOnlineStatus. Toggling it builds a request that sets
            // only showOnlineStatus, and a settings copy in which only that field differs.
            SettingSwitchRow(
              icon = Icons.Filled.Visibility,
              title = "展示在线状态",
              subtitle = "关闭后好友看不到你的在线状态",
              checked = settings.showOnlineStatus,
              enabled = !savingState.value,
              onCheckedChange = { value -> submit(
                    scope = scope,
                    savingState = savingState,
                    settingsState = settingsState,
                    container = container,
                    snackbarHostState = snackbarHostState,
                    req = cn.prilavik.chat.data.api.PrivacyUpdateReq(showOnlineStatus = value),
                    optimistic = settings.copy(showOnlineStatus = value)
                  ) },
              composer,
              432
            )
            // This divider marks off the visibility section from the online-status switch above
            // it.
            SettingDivider(composer, 0)

            // The heading is padded 16 dp at the sides, 12 dp above and only 2 dp below, so it
            // sits close to the option rows. weight(1f) gives the text the row's free width.
            Row(
              modifier = Modifier.fillMaxWidth().padding(16.dp, 12.dp, 16.dp, 2.dp),
              verticalAlignment = Alignment.CenterVertically,
              content = { -> Text(
                  text = "朋友圈可见范围",
                  color = TextMain,
                  fontSize = 14.sp,
                  fontWeight = FontWeight.Medium,
                  modifier = Modifier.weight(1.0f)
                ) }
            )

            momentVisibilityOptions.forEach { option ->
                val title = option.title
                  val subtitle = option.subtitle
                  // A row is selected when option.value equals settings.momentVisibility. If no
                  // option value matches, no row is shown as selected, and if two options share a
                  // value, both are.
                  val selected = settings.momentVisibility == option.value
                ModeRow(
                  title = title,
                  subtitle = subtitle,
                  selected = selected,
                  enabled = !savingState.value,
                  onClick = { submit(
                        scope = scope,
                        savingState = savingState,
                        settingsState = settingsState,
                        container = container,
                        snackbarHostState = snackbarHostState,
                        req = PrivacyUpdateReq(momentVisibility = option.value),
                        optimistic = settings.copy(momentVisibility = option.value)
                      ) },
                  composer,
                  0
                )
              }
            // Closes the trace section opened at the top, under the same condition.
            if (isTraceInProgress()) {
              traceEventEnd()
            }
          }
    }
}
