/*
 * Expires the container's session with a fixed re-login message after a password change.
 */
package cn.prilavik.chat.ui.screens.me

import cn.prilavik.chat.data.AppContainer

/**
 * 修改密码成功后使本地会话失效，并附带重新登录的提示文案。
 */
internal suspend fun expireSessionOnPasswordChange(container: AppContainer) {
    container.session.expire("密码已修改，请重新登录")
}
