/*
 * Exposes one preferences DataStore, stored under the name prilavik_session, on Context.
 */
package cn.prilavik.chat.data.prefs

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.prilavikDataStore by preferencesDataStore(name = "prilavik_session")
