/*
 * Draws the share icon in a PageScaffold row. It reads the current group detail and, unless the
 * group is banned, shows an IconButton that sets the share-open state to true when tapped.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.model.GroupDetail

internal class GroupInfoScreenShareButton(private val `$detail$delegate`: MutableState<GroupDetail?>, private val `$shareOpen$delegate`: MutableState<Boolean>) :
	(RowScope, Composer, Int) -> Unit {
	override fun invoke(`$this$PageScaffold`: RowScope, `$composer`: Composer, `$changed`: Int) {
		// The body is skipped only when the composer is skipping and the masked value equals 16.
		// For example, $changed 16 gives 16 and 17 = 16, so a skipping composer jumps to the group
		// end; $changed 0 gives 0 and always draws.
		if ((`$changed` and 17) != 16 || !`$composer`.skipping) {
			val detail = groupInfoScreenDetailValue(this@GroupInfoScreenShareButton.`$detail$delegate`)
			// The share action is hidden only for banned groups.
			if (detail?.group?.banned != true) {
				// A null detail passes the banned check, so the button still shows. The enabled
				// argument is true only while detail is non-null, so before any detail loads the
				// button cannot be tapped.
				IconButton({ groupInfoScreenSetShareOpen(this@GroupInfoScreenShareButton.`$shareOpen$delegate`, true) }, null, groupInfoScreenDetailValue(this@GroupInfoScreenShareButton.`$detail$delegate`) != null, null, null, ComposableSingletonsGroupInfoScreenKt.INSTANCE.`getLambda_1$app_release`(), `$composer`, 196614, 26);
			}
		} else {
			`$composer`.skipToGroupEnd();
		}
	}
}
