/*
 * Keeps process-wide update-check state: check fetches the latest version at most once per process
 * and publishes it to candidate only if it is newer, while dismiss sets dismissed independently,
 * so candidate is never cleared by dismissing.
 */
package cn.prilavik.chat.data.state

import cn.prilavik.chat.BuildConfig
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.AppVersion
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 进程内共享的版本检查状态：[candidate] 为发现的新版本，[dismissed] 表示用户已关闭提示。
 */
object AppUpdateState {
    private val _candidate = MutableStateFlow<AppVersion?>(null)
    val candidate: StateFlow<AppVersion?> = _candidate.asStateFlow()

    private val _dismissed = MutableStateFlow(false)
    val dismissed: StateFlow<Boolean> = _dismissed.asStateFlow()

    /** 本进程内是否已发起过检查；每进程最多检查一次。 */
    @Volatile private var checked = false
    private val mutex = Mutex()

    /** 当 [version] 的 versionCode 大于本安装包的 versionCode 时为真。 */
    fun isNewer(version: AppVersion): Boolean =
        version.versionCode > BuildConfig.VERSION_CODE

    /**
     * 拉取最新版本，较新时写入 [candidate]。mutex 串行 + checked 双重检查，
     * 检查开始前即置位 [checked]，失败也不会重试。
     */
    suspend fun check(container: AppContainer) {
        if (checked) return
        mutex.withLock {
            if (checked) return
            checked = true
            // A thrown fetch error or null result returns silently and leaves candidate null.
            val version = runCatching { container.appUpdate.latest() }.getOrNull() ?: return
            // Equal codes are not newer, e.g. latest 12 against installed 12 leaves candidate
            // unset.
            if (isNewer(version)) _candidate.value = version
        }
    }

    fun dismiss() {
        _dismissed.value = true
    }
}
