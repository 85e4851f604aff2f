package cn.prilavik.chat.ui.nav

/**
 * Category buckets for the "我的" pillar entries.
 */
enum class MeCategoryKind(val title: String) {
    /**
     * Each title is the literal heading text; entries carry nothing else.
     */
    ASSETS("资产与商城"),
    ACCOUNT("账号与资料"),
    MORE("更多"),
}
