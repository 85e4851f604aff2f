/*
 * Covers how QR content is read: a pure parsing test of QrUtil, a scan flow that feeds generated
 * codes through the album picker and checks which page each opens, and saving my own card to the
 * gallery. Codes come from qrImage and are returned with pick. Saves are caught by streams
 * registered on the shadow content resolver and decoded back with QrUtil.decodeImage, so the
 * payload written can be compared with the one the app produced.
 */
package cn.prilavik.chat.ui.screens.discover

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore.Images
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.CreateGroupReq
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import cn.prilavik.chat.util.QrUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Scanning a QR image from the album, my own QR card, and the rules QrUtil reads codes by. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TestApp::class, qualifiers = SCREEN)
class ScanAndQrTest {
    @get:Rule val compose = appRule()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun qrContentIsReadAsUserGroupOrNumber() {
        // Surrounding spaces, a query string, an upper-case scheme and a trailing slash are all
        // accepted, as these three cases show.
        assertEquals(QrUtil.Target.UserId(42), QrUtil.parse(" prilavik://user/42?from=web "))
        assertEquals(QrUtil.Target.GroupId(7), QrUtil.parse("PRILAVIK://group/7/"))
        // A bare digit string is read as a number and kept as text, not as an id.
        assertEquals(QrUtil.Target.OrangeId("100234"), QrUtil.parse("100234"))
        // Each listed string must parse to null: a zero id, letters for an id, an unknown kind,
        // another site's link, and digits mixed with a letter.
        listOf("prilavik://user/0", "prilavik://user/abc", "prilavik://moment/3", "https://example.com/1", "12a", "")
            .forEach { assertNull(it, QrUtil.parse(it)) }
    }

    @Test
    fun albumQrImagesOpenAUserAGroupOrANumber() {
        val me = Peer("Scanner")
        val stranger = Peer("Stranger")
        val numbered = Peer("Numbered")
        // The stranger creates the group with no members, so me is outside it and scanning its
        // code leads to a join request.
        val group = runBlocking { stranger.api.call { stranger.api.service.createGroup(CreateGroupReq("Scan Club", emptyList())) } }.group!!.id
        compose.launchOn(me, "首页") { app ->
            fun scan(content: String) {
                // Each scan starts from the home page, which is why every case ends by pressing
                // back.
                compose.waitForText("首页")
                compose.onNodeWithContentDescription("更多功能").performClick()
                click("扫一扫")
                compose.waitForText("从相册选择二维码")
                click("从相册选择二维码")
                app.pick(qrImage(content))
            }
            scan("https://example.com/not-ours")
            // A link from another site opens an invalid-code message rather than any page.
            compose.waitForText("不是有效的橘子聊二维码")
            compose.onNodeWithContentDescription("返回").performClick()

            scan("prilavik://user/${stranger.id}")
            compose.waitForText("橘子号 ${stranger.account}")
            compose.onNodeWithText("Stranger").assertExists()
            compose.onNodeWithContentDescription("返回").performClick()

            scan("prilavik://group/$group")
            compose.waitForText("提交入群申请")
            compose.onNodeWithText("Scan Club").assertExists()
            compose.onNodeWithContentDescription("返回").performClick()

            // A bare account number opens that user's page, just as a user link does.
            scan(numbered.account)
            compose.waitForText("橘子号 ${numbered.account}")
        }
    }

    @Test
    fun myQrCardShowsMyNumberAndSavesACardWithMyCodeToTheGallery() {
        val me = Peer("Carded")
        // The gallery is the device's media store: here it hands the app a sink for the image it inserts.
        val saved = ByteArrayOutputStream()
        // Each of the first three image row ids writes into saved, so the test needs no knowledge
        // of which id the insert gets.
        val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
        (1..3L).forEach { shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, it), saved) }
        compose.launchOn(me, "我的") {
            compose.onNodeWithContentDescription("我的二维码").performClick()
            compose.waitForText("橘子号 ${me.account}")
            compose.onNodeWithText("扫一扫上面的二维码，加我为好友").assertExists()
            click("保存到相册")
            compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("名片已保存到相册", ShadowToast.getTextOfLatestToast())
            // single fails if the save inserted no row or more than one.
            val insert = shadowOf(resolver).insertStatements.single()
            assertEquals("prilavik_qr_${me.account}.png", insert.contentValues.getAsString(Images.Media.DISPLAY_NAME))
            val card = File.createTempFile("card", ".png").apply { writeBytes(saved.toByteArray()) }
            // The code on the card holds a link with the user id, not the account number shown in
            // its text.
            assertEquals("prilavik://user/${me.id}", QrUtil.decodeImage(ApplicationProvider.getApplicationContext(), Uri.fromFile(card)))
        }
    }
}
