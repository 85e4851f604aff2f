/*
 * Filter options for the notice list, each carrying a fixed label string.
 */
package cn.prilavik.chat.ui.screens.notices

internal enum class NoticeFilter(val label: String) {
    All("全部"),
    Pending("待处理"),
    Handled("已处理"),
}
