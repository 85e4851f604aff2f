package cn.prilavik.chat.testing

import stubserver.StubServer

/**
 * One stand-in server for the tests of a JVM, on a free loopback port. The app reads its address from the
 * prilavik.api.base setting when ApiConfig loads, so every test touches [server] before any app class.
 */
object TestServer {
    val server: StubServer by lazy {
        StubServer.start().also { System.setProperty("prilavik.api.base", it.apiBase) }
    }
}
