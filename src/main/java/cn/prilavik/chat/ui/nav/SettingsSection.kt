package cn.prilavik.chat.ui.nav

/** Section identifiers for the settings sub-navigation. */
enum class SettingsSection(val title: String) {
    /**
     * This ACCOUNT is separate from MeCategoryKind.ACCOUNT despite the shared name.
     */
    ACCOUNT("账号与安全"),
    PRIVACY("隐私与安全"),
    NOTIFY_CHAT("通知与聊天"),
    HELP("帮助与客服"),
    ABOUT("关于"),
}
