/*
 * Stores every argument of one restartDirectInfoContent call, including the changed and defaults
 * bit masks, so that Compose can call it with a composer and force flags to run the info content
 * again. Only the composer and forceFlags differ between calls. The user, flags, actions and
 * callbacks stay those captured when the instance was built, so they match the composition that
 * created it.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.runtime.Composer
import cn.prilavik.chat.data.model.User

// Recompose callback that runs the info content again with the same arguments.
class DirectInfoScreenKtExternalSyntheticLambda6(
    val user: User?,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val thirdAction: () -> Unit,
    val fourthAction: () -> Unit,
    val fifthAction: () -> Unit,
    val fourthFlag: Boolean,
    val sixthAction: () -> Unit,
    val firstCallback: (Boolean) -> Unit,
    val secondCallback: (Boolean) -> Unit,
    val seventhAction: () -> Unit,
    val eighthAction: () -> Unit,
    val ninthAction: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, forceFlags: Int) {
        return restartDirectInfoContent(
            user, firstFlag, secondFlag, thirdFlag, firstAction, secondAction, thirdAction, fourthAction,
            fifthAction, fourthFlag, sixthAction, firstCallback, secondCallback, seventhAction, eighthAction,
            ninthAction, changed, changed1, defaults, composer, forceFlags
        )
    }
}
