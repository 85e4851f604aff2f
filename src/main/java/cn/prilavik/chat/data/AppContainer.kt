/*
 * Builds and holds the app's shared objects for the process: the database, session storage, the
 * API client and the repositories built on them. ApiClient reads the token and session generation
 * from SessionManager through lambdas. It reports expiry, refreshed tokens and bans back into the
 * same SessionManager. CallCenter, Bootstrap and AppState receive the container itself. Properties
 * initialize top to bottom, so anything these objects read from the container while being
 * constructed must be declared above them.
 */
package cn.prilavik.chat.data

import android.app.Application
import android.content.Context
import android.util.Log

import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.call.CallCenter
import cn.prilavik.chat.data.db.AppDatabase
import cn.prilavik.chat.data.prefs.SessionManager
import cn.prilavik.chat.data.repo.AppUpdateRepository
import cn.prilavik.chat.data.repo.AuthRepository
import cn.prilavik.chat.data.repo.ChatRepository
import cn.prilavik.chat.data.repo.FeedbackRepository
import cn.prilavik.chat.data.repo.InviteRepository
import cn.prilavik.chat.data.repo.MediaRepository
import cn.prilavik.chat.data.repo.MomentRepository
import cn.prilavik.chat.data.repo.SocialRepository
import cn.prilavik.chat.data.repo.StickerRepository
import cn.prilavik.chat.data.repo.WalletRepository
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.data.state.Bootstrap
import cn.prilavik.chat.data.state.Catalog
import cn.prilavik.chat.live.MeetingRoom

/**
 * 轻量 DI 容器：集中持有数据库、SessionManager、ApiClient 与各仓库。
 */
class AppContainer(context: Context) {

    val appContext: Context = context.applicationContext

    val db: AppDatabase = AppDatabase.create(appContext)
    val session: SessionManager = SessionManager(appContext)

    // ApiClient 的回调依次为：读取 token、token 过期、刷新结果回写、读取会话代次、账号封禁。
    val api: ApiClient = ApiClient(
        { session.token },
        { token -> expireCurrentSession(token) },
        { token, refreshToken, user, generation ->
            session.applyRefreshedToken(token, refreshToken, user, generation)
        },
        { session.generation },
        { tokenUsed ->
            // 仅当被拒的 token 仍是本地当前持有者时，才把当前会话标记为封禁展示。
            if (tokenUsed == session.token) {
                Log.w(TAG, "服务端返回 ACCOUNT_BANNED，切换为封禁态（保留账号与本地数据）")
                session.markBanned()
            }
        }
    )

    /**
     * 当前会话收到服务端 token 失效信号时的处理。
     *
     * 仅当失效的 token 与本地当前持有的 token 一致时才清理当前会话，避免误清新会话；
     * 账号列表与本地数据保留。
     */
    private suspend fun expireCurrentSession(token: String) {
        // A blank token, or one that no longer equals session.token, is ignored, so a late failure
        // from an older token cannot clear a session that has since replaced it.
        if (token.isBlank() || token != session.token) {
            Log.i(TAG, "忽略过期会话清理：token 已变化")
            return
        }
        Log.w(TAG, "清理当前会话（账号列表与本地数据保留）")
        session.expire("登录已过期，请重新登录", token)
    }

    val auth: AuthRepository = AuthRepository(api, session)
    /**
     * The user id is passed as a lambda rather than a value, so it is read from session each time
     * ChatRepository invokes it.
     */
    val chat: ChatRepository = ChatRepository(api, db) { session.currentUserId }
    val social: SocialRepository = SocialRepository(api)
    val media: MediaRepository = MediaRepository(appContext, api)
    val moments: MomentRepository = MomentRepository(api)
    val wallet: WalletRepository = WalletRepository(api, session)
    val invite: InviteRepository = InviteRepository(api)
    val feedback: FeedbackRepository = FeedbackRepository(api)
    val appUpdate: AppUpdateRepository = AppUpdateRepository(api)
    val stickers: StickerRepository = StickerRepository(api)

    /**
     * CallCenter receives this while construction is still running, so meetingRoom, bootstrap,
     * catalog and appState are still null at that moment.
     */
    val calls: CallCenter = CallCenter(this)
    val meetingRoom: MeetingRoom = MeetingRoom(appContext)

    val bootstrap: Bootstrap = Bootstrap(this)
    val catalog: Catalog = Catalog(chat)

    /**
     * Declared last, so every other property is already assigned when AppState receives the
     * container.
     */
    val appState: AppState = AppState(this)

    init {
        // 直接 AppContainer(app) 构造时同样成为进程内唯一实例，init(app) / get() 取到的是同一个。
        instance = this
    }

    companion object {
        private const val TAG = "AppContainer"

        /**
         * Volatile so a thread taking the unlocked fast path in init sees the reference the
         * constructor published.
         */
        @Volatile
        private var instance: AppContainer? = null

        /** 创建（或取已有的）进程内唯一容器。 */
        fun init(app: Application): AppContainer =
            instance ?: synchronized(this) { instance ?: AppContainer(app) }

        /** 已创建的容器；须先 [init]（App.onCreate）。 */
        fun get(): AppContainer = checkNotNull(instance) { "AppContainer.init(app) has not been called" }
    }
}
