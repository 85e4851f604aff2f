/*
 * Holds one category's pretty-ID entries and, when invoked inside a lazy list item, renders them
 * through CategoryHeader.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.prilavik.chat.data.model.PrettyIdInfo

/** 分类标题. */
internal class CategoryHeaderItem(
    private val categoryItems: List<PrettyIdInfo>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        CategoryHeader(categoryItems)
    }
}
