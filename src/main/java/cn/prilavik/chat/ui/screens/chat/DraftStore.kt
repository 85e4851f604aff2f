/*
 * Stores per-conversation message drafts in private SharedPreferences, one string entry per
 * conversation id, and reads them all back into a map.
 */
package cn.prilavik.chat.ui.screens.chat

import android.content.Context
import android.content.SharedPreferences

const val DRAFT_PREFS = "oc_chat_draft"

private const val DRAFT_KEY_PREFIX = "draft."

/**
 * This literal must stay equal to DRAFT_KEY_PREFIX, or loadDrafts will not parse the key back.
 */
fun draftKey(conversationId: Long): String = "draft.$conversationId"

fun draftPreferences(context: Context): SharedPreferences =
    context.getSharedPreferences(DRAFT_PREFS, Context.MODE_PRIVATE)

fun loadDrafts(context: Context): Map<Long, String> =
    draftPreferences(context).all.mapNotNull { (key, value) ->
        if (!key.startsWith(DRAFT_KEY_PREFIX)) return@mapNotNull null
        val id = key.removePrefix(DRAFT_KEY_PREFIX).toLongOrNull() ?: return@mapNotNull null
        val text = value as? String ?: return@mapNotNull null
        // For example, "draft.42" to "hi" yields 42 to "hi". "draft.abc", non-String values and
        // blank text like "  " are dropped.
        id to (text.takeIf(String::isNotBlank) ?: return@mapNotNull null)
    }.toMap()
