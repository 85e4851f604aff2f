/*
 * Wraps copyEmail(context) as a no-argument function object for click callbacks.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.Context

internal class CopyEmailAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() = copyEmail(context)
}
