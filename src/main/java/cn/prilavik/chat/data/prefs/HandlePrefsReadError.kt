package cn.prilavik.chat.data.prefs

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector
import java.io.IOException

// A store that can't be read yields empty preferences; any other error is rethrown.
internal suspend fun handlePrefsReadError(
    collector: FlowCollector<Preferences>,
    e: Throwable,
) {
    if (e is IOException) {
        // Emitting empty preferences keeps the flow going with no stored values instead of ending
        // it with the error.
        collector.emit(emptyPreferences())
    } else {
        throw e
    }
}
