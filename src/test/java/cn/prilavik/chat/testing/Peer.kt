package cn.prilavik.chat.testing

import cn.prilavik.chat.App
import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.FriendRequestReq
import cn.prilavik.chat.data.api.RegisterReq
import cn.prilavik.chat.data.api.UserDto
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking

/**
 * An account on the stand-in server, registered and driven through the app's own ApiClient, outside the app's
 * session: the other side of a chat, a friend request or a call.
 */
class Peer(val nickname: String, val password: String = "secret-$nickname") {
    init { TestServer.server }
    var token = ""
    val api = ApiClient({ token })
    val user: UserDto = runBlocking {
        api.call { api.service.register(RegisterReq(password = password, nickname = nickname)) }
            .also { token = it.token!! }.user!!
    }
    val id: Long get() = user.id
    val account: String get() = user.account ?: user.orangeId!!

    /** Makes this account and [other] friends (the request is accepted where the other's mode asks for it). */
    fun befriend(other: Peer): Unit = runBlocking {
        api.call { api.service.sendFriendRequest(FriendRequestReq(toUserId = other.id, message = "hi")) }
        other.api.call { other.api.service.friendRequests() }.incoming.orEmpty()
            .filter { it.fromUser?.id == id && it.status == "pending" }
            .forEach { r -> other.api.call { other.api.service.acceptFriendRequest(r.id) }; Unit }
    }

    /** Logs the app in as this account, through the app's own AuthRepository, as the login screen does. */
    fun logInApp(): App {
        val app = ApplicationProvider.getApplicationContext<App>()
        offMain { app.container.auth.login(account, password) }.getOrThrow()
        return app
    }
}
