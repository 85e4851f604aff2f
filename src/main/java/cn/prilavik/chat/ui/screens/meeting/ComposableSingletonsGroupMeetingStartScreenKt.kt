/*
 * Holds one composable lambda, built once when the object initializes, so every caller reuses that
 * same instance.
 */
package cn.prilavik.chat.ui.screens.meeting

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
object `ComposableSingletons$GroupMeetingStartScreenKt` {
    /**
     * The cast exposes the instance as a plain function taking the composer and an int.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -983785024,
        tracked = false,
        block = GroupMeetingStartScreenLambda1,
    ) as Function2<Composer, Int, Unit>
}
