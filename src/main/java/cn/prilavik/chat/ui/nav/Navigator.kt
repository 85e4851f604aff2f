package cn.prilavik.chat.ui.nav

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Navigation stack of [Route]s.
 *
 * Stack invariants:
 *  - Always non-empty: [pop] never removes the last frame.
 *  - Tab roots are reached via [resetTo] (no history). Subsequent settings/detail routes are
 *    pushed on top of their tab's parent. Back pops one frame.
 */
class Navigator(initial: Route = Route.Tab(MainTab.HOME)) {
    val stack: SnapshotStateList<Route> = mutableStateListOf(initial)

    val current: Route get() = stack.last()
    val size: Int get() = stack.size

    /** Direction of the last operation that mutated [stack]: +1 forward, -1 back, 0 reset. */
    var lastDirection: Int = 0; private set

    fun push(route: Route) {
        lastDirection = +1
        stack.add(route)
    }

    fun pop(): Boolean {
        // Refusing the last frame keeps current (stack.last()) from throwing on an empty list. A
        // refused pop leaves lastDirection unchanged.
        if (stack.size <= 1) return false
        lastDirection = -1
        stack.removeAt(stack.lastIndex)
        return true
    }

    fun replace(route: Route) {
        lastDirection = +1
        // Both branches overwrite the top frame, so size never changes and the stack stays
        // non-empty.
        if (stack.size <= 1) stack[0] = route
        else stack[stack.lastIndex] = route
    }

    /** Reset to a tab root, discarding any pushed history. */
    fun resetTo(tab: MainTab) {
        lastDirection = 0
        // Clearing then adding leaves exactly one frame, the tab root.
        stack.clear()
        stack.add(Route.Tab(tab))
    }

    fun resetToHome() = resetTo(MainTab.HOME)

    /** Pop existing settings/pushed routes and return to the given tab root. */
    fun popTo(tab: MainTab) = resetTo(tab)
}
