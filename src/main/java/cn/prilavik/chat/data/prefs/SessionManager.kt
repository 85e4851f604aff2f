/*
 * Keeps the signed-in session (token, current user, local account cards, theme, notification
 * switch and device id) in StateFlows that callers can read at once, and mirrors each change into
 * the app's Preferences DataStore. An init coroutine reads the stored preferences once on an IO
 * scope, fills the flows, then completes `loaded`, which awaitLoaded waits on. save, switchTo and
 * clear bump a generation counter, and applyRefreshedToken compares against it so a refresh
 * started under an older identity is dropped. Writers update memory first and wrap the DataStore
 * edit in runCatching, so a failed write leaves memory ahead of disk. Logout and expiry run
 * expire, then clear, then dropAccountToken, which keeps the account card but blanks its token.
 */
package cn.prilavik.chat.data.prefs

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import cn.prilavik.chat.data.model.LocalAccount
import cn.prilavik.chat.data.model.User
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

/**
 * 登录态持久化：token、用户信息，以及"添加账号"能力下的本地账号快照。
 *
 * 本地账号列表（KEY_ACCOUNTS）只用于「切换账号」，凭证以**明文**存于设备
 * DataStore Preferences 私有存储，不做加密。
 */
class SessionManager(context: Context) {

    /**
     * The application context is held so this long-lived object does not keep the passed-in
     * Context alive.
     */
    private val appContext = context.applicationContext
    /**
     * Shared by every method to turn User and the account list into JSON strings for string
     * preference keys.
     */
    internal val gson = Gson()
    /**
     * SupervisorJob means one failed launch does not cancel the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 内存态；写操作在更新内存的同时也写入 DataStore。
    private val _token = MutableStateFlow("")
    val tokenFlow: StateFlow<String> = _token.asStateFlow()

    private val _user = MutableStateFlow<User?>(null)
    val userFlow: StateFlow<User?> = _user.asStateFlow()

    private val _accounts = MutableStateFlow<List<LocalAccount>>(emptyList())
    val accountsFlow: StateFlow<List<LocalAccount>> = _accounts.asStateFlow()

    /** 会话代数：每次切换身份（登录/切号/清除）单调递增，供异步刷新判断结果是否还计入当前会话。 */
    private val _generation = MutableStateFlow(0L)
    val generationFlow: StateFlow<Long> = _generation.asStateFlow()

    private val _themeMode = MutableStateFlow(THEME_SYSTEM)
    val themeModeFlow: StateFlow<String> = _themeMode.asStateFlow()

    private val _notifications = MutableStateFlow(true)
    val notificationsFlow: StateFlow<Boolean> = _notifications.asStateFlow()

    /** 一次性提示：token 失效被强制退出时的原因，供登录页读取。 */
    private val _expireMessage = MutableStateFlow<String?>(null)
    val expireMessage: StateFlow<String?> = _expireMessage.asStateFlow()

    /** 最近一次登录/刷新登录态的时间。 */
    internal val _lastRefreshAt = MutableStateFlow(0L)
    val lastRefreshAt: StateFlow<Long> = _lastRefreshAt.asStateFlow()

    /** 冷启动初始加载完成标记：已登录/已登出态都会在首轮读盘后闭合。 */
    private val loaded = CompletableDeferred<Unit>()

    // 本机标识（见 deviceId）；须在 init 的读盘协程启动前初始化。
    private val deviceIdLock = Any()
    /**
     * Read without the lock on the fast path of deviceId; every write happens inside deviceIdLock.
     */
    @Volatile private var _deviceId = ""

    init {
        scope.launch {
            try {
                // catch turns a read error into empty preferences, so defaults are used instead of
                // an exception. first() takes a single snapshot, so later disk changes do not
                // reach the flows.
                val prefs = appContext.prilavikDataStore.data.catch { emit(emptyPreferences()) }.first()
                // The stored id is kept apart from the user JSON so restoreTokenFromAccounts can
                // still find the account if that JSON is missing or unreadable.
                var currentUserId = prefs[KEY_CURRENT_USER_ID] ?: 0L
                _token.value = prefs[KEY_TOKEN] ?: ""
                // Unparseable user JSON yields a null user instead of failing the whole load.
                _user.value = prefs[KEY_USER]?.let { raw ->
                    runCatching { gson.fromJson(raw, User::class.java) }.getOrNull()?.let {
                        it.copy(
                            email = it.email ?: "",
                        )
                    }
                }
                // Notifications default to on when the key was never written.
                _notifications.value = prefs[KEY_NOTIFICATIONS] ?: true
                _lastRefreshAt.value = prefs[KEY_LAST_REFRESH] ?: 0L
                // decodeAccounts drops malformed cards, so bad stored data still yields a usable
                // list.
                _accounts.value = decodeAccounts(prefs[KEY_ACCOUNTS])
                // An unknown or missing stored theme falls back to THEME_SYSTEM.
                _themeMode.value = normalizeTheme(prefs[KEY_THEME])
                // A blank stored id counts as missing.
                val storedDeviceId = prefs[KEY_DEVICE_ID]?.takeIf { it.isNotBlank() }
                if (storedDeviceId != null) {
                    synchronized(deviceIdLock) { _deviceId = storedDeviceId }
                } else {
                    // Reading the getter generates a UUID and launches its own write to disk.
                    deviceId // 首次启动生成并落盘
                }
                // token 缺失时，用本地账号快照恢复当前身份与 token。
                restoreTokenFromAccounts(currentUserId)
            } catch (e: Exception) {
                // 读盘失败时保留默认内存态
            } finally {
                // Completed in finally so awaitLoaded returns even after a read failure. complete
                // is a no-op once save has already completed it.
                loaded.complete(Unit)
            }
        }
    }

    fun getToken() = _token.value
    fun getUser() = _user.value

    /** 当前 token / 用户的快照（属性形式，与 getToken() / getUser() 相同）。 */
    val token: String
        /**
         * JvmName avoids a JVM signature clash: this property's getter would otherwise compile to
         * getToken(), the same as the function above.
         */
        @JvmName("tokenValue") get() = _token.value
    val user: User?
        @JvmName("userValue") get() = _user.value
    fun accounts() = _accounts.value

    /**
     * A caller captures this before starting a token refresh and passes it to applyRefreshedToken
     * as expectGeneration.
     */
    val generation: Long get() = _generation.value

    /** 本机安装的稳定标识：首次使用时生成 UUID 并持久化，之后保持不变。 */
    val deviceId: String
        get() {
            // Fast path with no locking once an id is known.
            _deviceId.takeIf { it.isNotBlank() }?.let { return it }
            var created = false
            val id = synchronized(deviceIdLock) {
                // Checked again under the lock so that two threads racing here cannot create two
                // different ids.
                _deviceId.ifBlank { UUID.randomUUID().toString().also { _deviceId = it; created = true } }
            }
            // Only the thread that created the id persists it.
            if (created) {
                scope.launch {
                    runCatching {
                        appContext.prilavikDataStore.edit { prefs ->
                            val stored = prefs[KEY_DEVICE_ID]?.takeIf { it.isNotBlank() }
                            // If disk already holds an id, the stored one wins and replaces
                            // memory. This call still returns the newly created id, but later
                            // reads return the stored one.
                            if (stored == null) prefs[KEY_DEVICE_ID] = id
                            else synchronized(deviceIdLock) { _deviceId = stored }
                        }
                    }
                }
            }
            return id
        }

    /** 本地主题偏好的当前快照。 */
    val themeMode: String get() = _themeMode.value

    /**
     * 0 is used throughout as "no account", matching the id > 0 checks elsewhere.
     */
    val currentUserId: Long get() = _user.value?.id ?: 0L

    suspend fun awaitLoaded() {
        // runCatching also swallows CancellationException, so a cancelled caller returns here
        // normally instead of rethrowing.
        runCatching { loaded.await() }
    }

    suspend fun save(token: String, user: User) {
        bumpGeneration() // 必须先于 token 可见：刷新协程比对代数以丢弃旧会话的结果
        // The user is set first: the session that the new token starts reads its account id.
        _user.value = user
        _token.value = token
        _expireMessage.value = null // 重新登录后清掉“请重新登录”
        _lastRefreshAt.value = System.currentTimeMillis()
        runCatching {
            appContext.prilavikDataStore.edit { prefs ->
                prefs[KEY_TOKEN] = token
                prefs[KEY_USER] = gson.toJson(user)
                // Only a positive id gets the per-user snapshot and the current-id key. With id 0
                // only the token and KEY_USER are written.
                if (user.id > 0) {
                    prefs[KEY_CURRENT_USER_ID] = user.id
                    prefs[userKey(user.id)] = gson.toJson(user)
                }
            }
        }
        // 同步登记/刷新本地账号卡片（凭证以明文存于私有 DataStore）。
        saveAccount(user, token)
        // Lets awaitLoaded return after a login even if the init read is still running.
        loaded.complete(Unit)
    }

    suspend fun updateUser(user: User, expectToken: String? = null) {
        // A token mismatch means the session changed after the caller fetched this profile, so the
        // update is ignored.
        if (expectToken != null && expectToken != _token.value) return
        // An update for a different positive id is dropped. For example, with current id 5, an
        // update for id 7 is ignored. It is accepted when there is no current user or the update's
        // id is not positive.
        if (_user.value != null && user.id > 0 && _user.value?.id != user.id) return
        _user.value = user
        // 资料更新需同步本地账号卡片，保证换号列表昵称/头像是最新的。
        val refreshedAccounts = applyAccountProfile(user)
        runCatching {
            appContext.prilavikDataStore.edit { prefs ->
                prefs[KEY_USER] = gson.toJson(user)
                if (user.id > 0) {
                    prefs[KEY_CURRENT_USER_ID] = user.id
                    prefs[userKey(user.id)] = gson.toJson(user)
                    if (refreshedAccounts != null) prefs[KEY_ACCOUNTS] = gson.toJson(refreshedAccounts)
                }
            }
        }
    }

    /** 应用刷新换来的新 token，保持当前登录身份不变。expectGeneration 非空时校验会话代数（切号/退出后丢弃旧结果）。 */
    suspend fun applyRefreshedToken(
        oldToken: String,
        newToken: String,
        user: User?,
        expectGeneration: Long? = null,
    ): Boolean {
        // A blank token on either side is refused outright.
        if (oldToken.isBlank() || newToken.isBlank()) return false
        if (expectGeneration != null && expectGeneration != _generation.value) {
            Log.i(TAG, "丢弃刷新结果：会话代数已变化")
            return false
        }
        // Only the token that started the refresh may be replaced. If two refreshes start from the
        // same token, the second one to arrive finds the token already changed and returns false.
        if (oldToken != _token.value) {
            Log.i(TAG, "丢弃刷新结果：当前 token 已不是发起刷新的 token")
            return false
        }

        val currentUser = _user.value
        // A user with a different positive id from the current one is refused. A null user, or one
        // with a non-positive id, falls back to the current user.
        if (user != null && user.id > 0 && currentUser != null && user.id != currentUser.id) {
            return false
        }

        val now = System.currentTimeMillis()
        _token.value = newToken
        // The card is chosen by the given user's positive id, then by the current user's id. With
        // 0, no card is touched.
        val updatedAccountUserId = user?.id?.takeIf { it > 0L } ?: currentUser?.id ?: 0L
        val updatedAccounts = if (updatedAccountUserId > 0L) {
            _accounts.value.map { account ->
                if (account.userId == updatedAccountUserId) {
                    // Only the matching card gets the new token and a new updatedAt. The list is
                    // not re-sorted here.
                    account.copy(token = newToken, updatedAt = now)
                } else account
            }
        } else _accounts.value
        // Structural list equality means no card matched, so the accounts key is not rewritten.
        val accountsChanged = updatedAccounts != _accounts.value
        if (accountsChanged) {
            _accounts.value = updatedAccounts
        }

        val resolvedUser = when {
            user != null && user.id > 0L -> user
            currentUser != null -> currentUser
            else -> null
        }
        if (resolvedUser != null) {
            _user.value = resolvedUser
        }
        _lastRefreshAt.value = now

        // A single edit writes the token, the refresh time, the user keys and, if changed, the
        // accounts.
        runCatching {
            appContext.prilavikDataStore.edit { prefs ->
                prefs[KEY_TOKEN] = newToken
                prefs[KEY_LAST_REFRESH] = now
                if (resolvedUser != null) {
                    prefs[KEY_USER] = gson.toJson(resolvedUser)
                    prefs[KEY_CURRENT_USER_ID] = resolvedUser.id
                    prefs[userKey(resolvedUser.id)] = gson.toJson(resolvedUser)
                }
                if (accountsChanged) {
                    prefs[KEY_ACCOUNTS] = gson.toJson(updatedAccounts)
                }
            }
        }
        // true means memory now holds newToken. A failed disk write is swallowed and does not
        // change the result.
        return true
    }

    suspend fun saveAccount(user: User, token: String) {
        // Cards need a positive id and a non-blank token, which matches the filter in
        // decodeAccounts.
        if (user.id <= 0L || token.isBlank()) return
        val account = LocalAccount(
            userId = user.id,
            account = user.account,
            orangeId = user.orangeId,
            nickname = user.nickname,
            avatar = user.avatar,
            token = token,
            updatedAt = System.currentTimeMillis(),
        )
        // Replaces any card with the same userId rather than adding a duplicate. Newest
        // updatedAt comes first.
        val merged = (_accounts.value.filterNot { it.userId == user.id } + account)
            .sortedWith(SaveAccountUpdatedAtDescending())
        _accounts.value = merged
        runCatching {
            appContext.prilavikDataStore.edit { prefs ->
                prefs[KEY_ACCOUNTS] = gson.toJson(merged)
                // The full user is also stored under its per-user key, which switchTo reads later.
                prefs[userKey(user.id)] = gson.toJson(user)
            }
        }
    }

    suspend fun saveCurrentAccount() {
        val user = _user.value ?: return
        // Does nothing without a current user. A blank current token is ignored by saveAccount.
        saveAccount(user, _token.value)
    }

    /** 从本地账号列表移除指定账号（仅删除本地快照，不影响远端账号）。 */
    suspend fun removeAccount(userId: Long) {
        if (userId <= 0L) return
        // The current session is left as it is, even when the removed card belongs to the
        // signed-in user.
        val remaining = _accounts.value.filterNot { it.userId == userId }
        _accounts.value = remaining
        // 一次性写：账号列表 + 移除该账号资料快照。
        runCatching {
            appContext.prilavikDataStore.edit { prefs ->
                prefs[KEY_ACCOUNTS] = gson.toJson(remaining)
                prefs.remove(userKey(userId))
            }
        }
    }

    /**
     * 切换到另一个已登录过的本地账号，返回是否切换成功。
     * 只恢复该账号的资料快照与凭证，不会重新创建身份。
     */
    suspend fun switchTo(userId: Long): Boolean {
        if (userId <= 0L) return false
        val target = _accounts.value.firstOrNull { it.userId == userId } ?: return false
        // A card whose token was blanked by dropAccountToken cannot be switched to.
        if (target.token.isBlank()) return false
        val currentUser = _user.value
        // Already on this account with the same token: returns true without any writes or a
        // generation bump.
        if (currentUser?.id == userId && _token.value == target.token) return true

        // 切走前先把当前账号状态落盘。
        saveCurrentAccount()

        // 一次性事务写：token + 用户资料 + 当前身份 + 刷新时间。
        // 用户资料优先沿用内存中的同一用户，其次读盘快照，最后由账号卡片构造。
        val newRefreshAt = System.currentTimeMillis()
        // The in-memory user is reused only if it is the target. Otherwise the edit below tries
        // the stored per-user snapshot, then builds a user from the card.
        var restoredUser: User? = _user.value?.takeIf { it.id == userId }
        runCatching {
            appContext.prilavikDataStore.edit { prefs ->
                val stored = prefs[userKey(userId)]?.let { raw ->
                    runCatching { gson.fromJson(raw, User::class.java) }.getOrNull()
                }
                val restored = restoredUser ?: stored ?: target.toUser()
                // The result is copied out of the edit lambda so the memory update below can use
                // it.
                restoredUser = restored
                prefs[KEY_TOKEN] = target.token
                prefs[KEY_USER] = gson.toJson(restored)
                prefs[KEY_CURRENT_USER_ID] = userId
                prefs[KEY_LAST_REFRESH] = newRefreshAt
            }
        }
        bumpGeneration() // 内存切换前升代，飞行中旧账号刷新结果被丢弃，不覆盖新 token
        _token.value = target.token
        // If the edit threw before assigning restoredUser, the user is rebuilt from the card.
        _user.value = restoredUser ?: target.toUser()
        _lastRefreshAt.value = newRefreshAt
        _expireMessage.value = null
        return true
    }

    /** 把本地当前用户标记为封禁。 */
    fun markBanned() {
        // Not a suspend function, so the disk write is launched on the scope. Nothing happens when
        // there is no user or isBanned already holds.
        val u = _user.value ?: return
        if (u.isBanned) return
        val patched = u.copy(status = "banned")
        _user.value = patched
        scope.launch {
            // Skips the write if the session moved to another user before the launch ran.
            if (_user.value?.id != u.id) return@launch
            runCatching {
                // Only KEY_USER is patched; the per-user snapshot keeps its old status.
                appContext.prilavikDataStore.edit { it[KEY_USER] = gson.toJson(patched) }
            }
        }
    }

    /** 切换深浅色/跟随系统；持久化后下次仍沿用用户上次选择。 */
    suspend fun setThemeMode(mode: String) {
        // Any value other than light or dark is stored as system.
        val normalized = normalizeTheme(mode)
        _themeMode.value = normalized
        runCatching {
            appContext.prilavikDataStore.edit { it[KEY_THEME] = normalized }
        }
    }

    suspend fun setNotifications(enabled: Boolean) {
        _notifications.value = enabled
        runCatching {
            appContext.prilavikDataStore.edit { it[KEY_NOTIFICATIONS] = enabled }
        }
    }

    /** 本地退出：清除当前会话，并清掉该账号卡片的 token（卡片与资料保留）。 */
    suspend fun logout() {
        // No message means the login page gets no prompt text, and no expectToken check applies.
        expire(null)
    }

    suspend fun clear() {
        // The generation is bumped before the token is cleared, so a refresh already running for
        // this session is dropped.
        bumpGeneration()
        _token.value = ""
        _user.value = null
        // 清除当前会话；本地账号列表保留。
        runCatching {
            // The accounts list, last refresh time, theme and device id are kept. The expire
            // message is not touched.
            appContext.prilavikDataStore.edit {
                it.remove(KEY_TOKEN)
                it.remove(KEY_USER)
                it.remove(KEY_CURRENT_USER_ID)
            }
        }
    }

    suspend fun markRefreshed(at: Long = System.currentTimeMillis()) {
        _lastRefreshAt.value = at
        runCatching {
            appContext.prilavikDataStore.edit { it[KEY_LAST_REFRESH] = at }
        }
    }

    /** token 失效时调用：清除会话并把提示写入 [expireMessage]，供登录页弹窗。 */
    suspend fun expire(message: String?, expectToken: String? = null) {
        // A changed token means a newer session replaced the expired one, so that session is not
        // cleared.
        if (expectToken != null && expectToken != _token.value) {
            Log.i(TAG, "忽略过期清理：token 已变化")
            return
        }
        // The id is captured before clear() nulls the user.
        val expiredUserId = _user.value?.id ?: 0L
        _expireMessage.value = message
        clear() // 本地账号卡片保留，只清掉过期账号的 token
        if (expiredUserId <= 0L) return
        dropAccountToken(expiredUserId)
    }

    /** 清掉账号本地快照的旧 token，保留资料与登录时间。 */
    suspend fun dropAccountToken(userId: Long) {
        val dropped = _accounts.value.map {
            if (it.userId == userId) it.copy(token = "") else it
        }
        // Skips the write when no card matches or its token is already blank.
        if (dropped == _accounts.value) return
        _accounts.value = dropped
        runCatching {
            appContext.prilavikDataStore.edit { prefs ->
                prefs[KEY_ACCOUNTS] = gson.toJson(dropped)
            }
        }
    }

    /** 清空过期提示。 */
    fun clearExpireMessage() { _expireMessage.value = null }

    /** 取走并清空过期提示。 */
    fun consumeExpireMessage(): String? {
        // Read-then-clear, so the prompt is shown only once.
        val message = _expireMessage.value
        _expireMessage.value = null
        return message
    }

    /** Returns a refreshed local-account snapshot only when a tracked account changed. */
    private fun applyAccountProfile(user: User): List<LocalAccount>? {
        if (user.id <= 0L) return null
        val current = _accounts.value.firstOrNull { it.userId == user.id } ?: return null
        // Only nickname, avatar and orangeId are compared; a change to account alone does not
        // update the card.
        if (current.nickname == user.nickname && current.avatar == user.avatar && current.orangeId == user.orangeId) {
            return null
        }
        val updated = _accounts.value.map {
            if (it.userId == user.id) {
                // updatedAt is bumped, so the updated card moves to the front after the sort.
                it.copy(
                    account = user.account,
                    orangeId = user.orangeId,
                    nickname = user.nickname,
                    avatar = user.avatar,
                    updatedAt = System.currentTimeMillis(),
                )
            } else it
        }.sortedWith(ApplyAccountProfileUpdatedAtDescending())
        _accounts.value = updated
        return updated
    }

    /** 解析本地账号列表快照。历史坏数据不应阻塞冷启动。 */
    private fun decodeAccounts(raw: String?): List<LocalAccount> {
        // Null or blank raw data gives an empty list.
        if (raw.isNullOrBlank()) return emptyList()
        val decoded = runCatching {
            // A parse failure, or JSON that decodes to null, gives an empty list.
            gson.fromJson(raw, Array<LocalAccount>::class.java)?.toList()
        }.getOrNull().orEmpty()
        // Cards without a positive id or a token are dropped. distinctBy keeps the first card for
        // each userId in stored order, before sorting.
        return decoded
            .filter { it.userId > 0L && it.token.isNotBlank() }
            .distinctBy { it.userId }
            .sortedWith(DecodeAccountsUpdatedAtDescending())
    }

    /** 若 token 缺失，但账号列表里还有可用快照，就把当前身份恢复回来。 */
    private suspend fun restoreTokenFromAccounts(currentUserId: Long) {
        // Runs only when no token was stored.
        if (_token.value.isNotBlank()) return
        // Prefers the id of the loaded user. For example, if the user JSON was unreadable but
        // currentUserId is 42, the card for 42 is used.
        val effectiveUserId = _user.value?.id?.takeIf { it > 0L } ?: currentUserId.takeIf { it > 0L } ?: return
        // Only a card with a non-blank token can restore the session.
        val target = _accounts.value.firstOrNull { it.userId == effectiveUserId && it.token.isNotBlank() } ?: return
        // Keeps the loaded user if it matches the id, otherwise builds one from the card.
        val resolvedUser = _user.value?.takeIf { it.id == effectiveUserId } ?: target.toUser()
        _token.value = target.token
        _user.value = resolvedUser
        Log.i(TAG, "冷启动从账号快照恢复登录态 userId=$effectiveUserId")
        runCatching {
            appContext.prilavikDataStore.edit { prefs ->
                prefs[KEY_TOKEN] = target.token
                prefs[KEY_USER] = gson.toJson(resolvedUser)
                prefs[KEY_CURRENT_USER_ID] = effectiveUserId
            }
        }
    }

    private fun bumpGeneration(): Long {
        val next = _generation.value + 1L
        _generation.value = next
        return next
    }

    /**
     * Returns light or dark unchanged; null or any other value becomes system.
     */
    private fun normalizeTheme(mode: String?): String = when (mode) {
        THEME_LIGHT, THEME_DARK -> mode
        else -> THEME_SYSTEM
    }

    /**
     * Builds a minimal User from a card; a null orangeId becomes an empty string.
     */
    private fun LocalAccount.toUser() = User(
        id = userId,
        account = account,
        orangeId = orangeId.orEmpty(),
        nickname = nickname,
        avatar = avatar,
    )

    /**
     * One key per account, for example "user_42". save, updateUser, saveAccount and
     * applyRefreshedToken write it, switchTo reads it and removeAccount removes it.
     */
    internal fun userKey(userId: Long) = stringPreferencesKey("user_$userId")

    companion object {
        private const val TAG = "SessionManager"
        const val THEME_SYSTEM = "system"
        const val THEME_LIGHT = "light"
        const val THEME_DARK = "dark"

        // These key names are what is on disk, so renaming one loses the stored value it held.
        internal val KEY_TOKEN = stringPreferencesKey("token")
        internal val KEY_USER = stringPreferencesKey("user")
        internal val KEY_CURRENT_USER_ID = longPreferencesKey("currentUserId")
        internal val KEY_NOTIFICATIONS = booleanPreferencesKey("notifications")
        internal val KEY_LAST_REFRESH = longPreferencesKey("lastRefreshAt")
        internal val KEY_ACCOUNTS = stringPreferencesKey("accounts")
        internal val KEY_THEME = stringPreferencesKey("themeMode")
        internal val KEY_DEVICE_ID = stringPreferencesKey("deviceId")
    }
}
