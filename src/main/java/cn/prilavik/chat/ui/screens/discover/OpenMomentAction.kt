/*
 * Click callback that passes the moment id of one notification to onOpenMoment.
 */
package cn.prilavik.chat.ui.screens.discover

import cn.prilavik.chat.data.model.MomentNotification

internal class OpenMomentAction(
    private val onOpenMoment: (Long) -> Unit,
    private val item: MomentNotification
) : () -> Unit {
    override fun invoke() {
        onOpenMoment(item.momentId)
    }
}
