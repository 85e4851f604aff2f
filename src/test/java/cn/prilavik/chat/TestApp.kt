package cn.prilavik.chat

import cn.prilavik.chat.testing.TestServer

/** The app as tests and the start command run it: the stand-in server is up and set before App builds its container. */
class TestApp : App() {
    override fun onCreate() {
        TestServer.server
        super.onCreate()
    }
}
