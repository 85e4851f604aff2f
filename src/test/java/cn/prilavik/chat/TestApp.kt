package cn.prilavik.chat

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.testing.TestServer

/**
 * The app as tests and the start command run it: the stand-in server is up and set before App builds its
 * container. Robolectric makes a new Application for each test in one JVM, so the process-wide container and
 * session store of the test before are forgotten first, as a new process would have none.
 */
class TestApp : App() {
    override fun onCreate() {
        TestServer.server
        AppContainer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val store = Class.forName("cn.prilavik.chat.data.prefs.SessionDataStoreKt")
            .getDeclaredField("prilavikDataStore\$delegate").apply { isAccessible = true }.get(null)
        store.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(store, null)
        super.onCreate()
    }
}
