package cn.prilavik.chat.ui.nav

/**
 * Centralized route strings for pillar destinations. Dynamic routes follow the convention
 * `prefix/{id}` so [groupIdOf] can extract the numeric id by removing the prefix.
 */
object NavRoutes {
    const val GROUP_EDIT = "group_edit/{groupId}"
    /**
     * Must equal GROUP_EDIT minus its placeholder, or groupIdOf stops matching built routes.
     */
    private const val GROUP_EDIT_PREFIX = "group_edit/"

    fun groupEdit(groupId: Long): String = "$GROUP_EDIT_PREFIX$groupId"

    const val GROUP_PROFILE = "group_profile/{groupId}"
    private const val GROUP_PROFILE_PREFIX = "group_profile/"

    fun groupProfile(groupId: Long): String = "$GROUP_PROFILE_PREFIX$groupId"

    /**
     * groupProfile(42) gives "group_profile/42", which returns 42. Unfilled patterns like
     * "group_edit/{groupId}" or non-numeric ids return null.
     */
    fun groupIdOf(route: String): Long? = when {
        route.startsWith(GROUP_PROFILE_PREFIX) -> route.removePrefix(GROUP_PROFILE_PREFIX).toLongOrNull()
        route.startsWith(GROUP_EDIT_PREFIX) -> route.removePrefix(GROUP_EDIT_PREFIX).toLongOrNull()
        else -> null
    }

    const val ACCOUNT_SWITCH = "account_switch"
    const val ACCOUNT_ADD = "account_add"
    const val MOMENT_NOTIFICATIONS = "moment_notifications"
}
