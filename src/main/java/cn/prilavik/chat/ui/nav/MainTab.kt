/*
 * Defines the four bottom-navigation tabs, each pairing a display label with a filled and an
 * outlined Material icon, and Navigator builds its default starting route from HOME.
 */
package cn.prilavik.chat.ui.nav

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.ChatBubble
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Main bottom-nav tabs. Four entries:
 * home (首页) / contacts (通讯录) / discover (发现) / me (我的).
 */
enum class MainTab(val label: String, val filledIcon: ImageVector, val outlinedIcon: ImageVector) {
    /**
     * HOME is the tab that Navigator's default constructor wraps in Route.Tab, and the tab that
     * resetToHome returns to.
     */
    HOME("首页", Icons.Filled.ChatBubble, Icons.Outlined.ChatBubble),
    CONTACTS("通讯录", Icons.Filled.People, Icons.Outlined.People),
    DISCOVER("发现", Icons.Filled.Explore, Icons.Outlined.Explore),
    ME("我的", Icons.Filled.Person, Icons.Outlined.Person),
}
