/*
 * Holds one titled block of legal text as a list of paragraphs.
 */
package cn.prilavik.chat.ui.screens.me

data class LegalSection(
    val title: String,
    val paragraphs: List<String>,
)
