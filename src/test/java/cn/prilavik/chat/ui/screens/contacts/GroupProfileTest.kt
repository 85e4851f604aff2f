/*
 * Drives the running app through a group's profile card under Robolectric. Each test first seeds
 * the shared server store through Peer helpers, and only then logs in and launches MainActivity,
 * so the screens load that state. Clicks go by visible text or content description, and every step
 * waits for the next screen's text before acting, because the app's coroutines resume only as the
 * test dispatcher runs. Outcomes are checked both on screen and in the store itself: reports,
 * messages, group fields and uploads. Gallery saves are caught by output streams registered on the
 * shadow content resolver, and the saved PNG is decoded back into its QR payload.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore.Images
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.ApiConfig
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import cn.prilavik.chat.ui.screens.discover.appRule
import cn.prilavik.chat.ui.screens.discover.pick
import cn.prilavik.chat.ui.screens.discover.qrImage
import cn.prilavik.chat.util.QrUtil
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The group's profile card, its QR card, editing the profile, inviting, sharing, reporting, and a banned group. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// 320dp for the report dialog's text field (Robolectric 8460); tall, so every row shows without scrolling.
@Config(application = TestApp::class, qualifiers = "w320dp-h2000dp-xxhdpi")
class GroupProfileTest {
    /**
     * The rule hosts no content of its own. Each test launches MainActivity through
     * ActivityScenario after seeding the store, and the rule only finds, drives and waits on
     * whatever Compose content is showing.
     */
    @get:Rule val compose = appRule()

    /**
     * Fails when the text matches no node or more than one, so use it only for labels that show
     * exactly once at that moment.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Waits until the message [text] has gone, so the test ends (or goes on) quietly. */
    private fun waitGone(text: String) {
        compose.waitForText(text)
        // Waiting for the text to appear first matters: a check for absence alone could pass
        // before the message ever showed.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    }

    /** From group info: the header opens the group's profile card. */
    private fun openProfile(name: String) {
        // The group name can match several nodes on the info page; index 0 is taken as the header
        // that opens the card.
        compose.onAllNodesWithText(name)[0].performClick()
        onProfile()
    }

    /** Waits for the profile card's page (its title alone: "编辑群资料" holds it too). */
    private fun onProfile() = compose.waitUntil(10_000) { compose.onAllNodesWithText("群资料").fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aMemberSeesTheCardSharesItReportsTheGroupAndSavesAndSharesItsQrCard() {
        val owner = Peer("Olga"); val me = Peer("Mia"); val bob = Peer("Bob")
        owner.befriend(me); me.befriend(bob)
        // The owner creates the group with me as its only other member, which is why the card
        // below counts 2 people.
        val gid = owner.createGroup("Card Club", me)
        val saved = ByteArrayOutputStream()
        // Each of the first three image row ids the media store may hand out writes into the same
        // buffer, so the saved bytes end up in saved whichever id the insert gets.
        val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
        (1..3L).forEach { shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, it), saved) }
        me.logInApp()
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            compose.openGroupInfo("Card Club")
            openProfile("Card Club")
            // The group was created with no description, so the card shows its placeholder line
            // instead.
            compose.waitForText("群主还没有填写简介")
            compose.onNodeWithText("2 人").assertExists()
            // The card goes to a friend as a message in our chat.
            click("分享")
            compose.waitForText("分享群名片")
            // Bob shows twice: under recent chats and under all friends.
            val bobRow = hasText("Bob") and hasAnyAncestor(isDialog())
            compose.waitUntil(10_000) { compose.onAllNodes(bobRow).fetchSemanticsNodes().isNotEmpty() }
            // Either of the friend's two rows selects him; index 0 is just the first in tree
            // order.
            compose.onAllNodes(bobRow)[0].performClick()
            // Limiting the match to nodes inside the dialog separates its confirm button from the
            // profile page's own share button underneath, which carries the same label.
            compose.onNode(hasText("分享") and hasAnyAncestor(isDialog())).performClick()
            waitGone("已分享给 1 位好友")
            // create = false only looks the chat up, and the !! fails the test if sharing never
            // made a direct chat with bob. The last message's content must carry this group's id.
            val card = store.directConversation(me.id, bob.id, create = false)!!.messages.last().content
            assertTrue(card, card.contains("\"groupId\":$gid"))
            // Reporting, from the overflow menu.
            compose.onNodeWithContentDescription("更多").performClick()
            click("举报")
            click("诈骗")
            click("提交")
            waitGone("已提交，我们会尽快处理")
            // single fails if the store holds no report on this group or more than one, so a
            // duplicate submit fails here too.
            assertEquals("诈骗", store.reports.single { it.targetType == "group" && it.targetId == gid }.reason)
            // Leaves the card for group info, where the QR icon is; the next line waits for that
            // page.
            compose.back()
            // The QR card, saved to the album and shared as an image.
            compose.waitForText("群聊信息")
            compose.onNodeWithContentDescription("群二维码").performClick()
            compose.waitForText("扫一扫，加入群聊")
            click("保存到相册")
            // The save reports through a toast rather than screen text, so wait for any toast
            // before reading it, or the read could give null.
            compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("群名片已保存到相册", ShadowToast.getTextOfLatestToast())
            // decodeImage reads from a Uri, so the buffered PNG goes through a temp file, and its
            // decoded text must equal the QR content ApiConfig builds for the group.
            val file = File.createTempFile("card", ".png").apply { writeBytes(saved.toByteArray()) }
            assertEquals(ApiConfig.groupQrContent(gid), QrUtil.decodeImage(ApplicationProvider.getApplicationContext(), Uri.fromFile(file)))
            click("分享")
            var sent: Intent? = null
            // Robolectric records startActivity on the activity's shadow instead of running it, so
            // the test polls that shadow from inside onActivity until the share intent appears.
            compose.waitUntil(10_000) { app.onActivity { sent = shadowOf(it).nextStartedActivity }; sent != null }
            // The recorded intent wraps the real send intent in EXTRA_INTENT, as a chooser does.
            val send = sent!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) != null)
        }
    }

    @Test
    fun theOwnerEditsTheProfileAndInvitesAFriend() {
        val me = Peer("Gia"); val ann = Peer("Ann"); val bob = Peer("Bob")
        me.befriend(ann); me.befriend(bob)
        // Keeps the store's own group object so the later waits read its fields directly as the
        // app saves them.
        val g = store.groups[me.createGroup("Edit Club", ann)]!!
        me.logInApp()
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            compose.openGroupInfo("Edit Club")
            openProfile("Edit Club")
            click("编辑资料")
            compose.waitForText("更换头像") // the form shows once the group has loaded
            click("更换头像")
            app.pick(qrImage("group avatar"))
            // Waits both for the form to return after the picker result and for the server to have
            // received the picked image as an upload.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("更换头像").fetchSemanticsNodes().isNotEmpty() && store.uploads.isNotEmpty() }
            // The form's text fields are taken by position: index 0 is the name and index 1 the
            // description.
            compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Edit Crew")
            compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("We edit things")
            click("保存")
            // The avatar turns non-blank only once the uploaded image is saved with the profile.
            compose.waitFor { g.name == "Edit Crew" && g.description == "We edit things" && g.avatar.isNotBlank() }
            onProfile()
            // The searchable switch saves at once.
            click("编辑资料")
            compose.waitForText("允许被搜索")
            compose.switchOf("允许被搜索").performClick()
            // The switch saves with no press of save, so the store's flag changes while the form
            // is still open.
            compose.waitFor { !g.searchable }
            onProfile()
            compose.back()
            // Inviting: friends already in the group aren't offered.
            compose.waitForText("群聊信息")
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("邀请").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("邀请").performClick()
            compose.waitForText("选择要邀请的好友")
            compose.waitForText("Bob")
            // ann is already a member and must be missing from the picker, while bob, who is not,
            // is offered.
            compose.onNodeWithText("Ann").assertDoesNotExist()
            click("Bob")
            click("邀请")
            // members is keyed by user id, so this waits for bob's id to join the group.
            compose.waitFor { g.members.containsKey(bob.id) }
            waitGone("已邀请 1 人")
            compose.waitForText("群聊信息")
        }
    }

    @Test
    fun aBannedGroupLeadsToSupport() {
        val me = Peer("Bea"); val ann = Peer("Ann")
        me.befriend(ann)
        val g = store.groups[me.createGroup("Banned Club", ann)]!!
        // The ban fields are written under the store's lock, the same lock the server helper reads
        // under.
        synchronized(store) { g.banned = true; g.banReason = "spam" }
        compose.startAs(me) {
            compose.openGroupInfo("Banned Club")
            compose.waitForText("该群聊已被封禁")
            compose.onNodeWithText("原因：spam").assertExists()
            click("联系客服")
            compose.waitForText("请问有什么可以帮您")
            // Contacting support must leave a support conversation in the store that has me among
            // its members.
            assertTrue(store.conversations.values.any { it.support && it.members.containsKey(me.id) })
        }
    }
}
