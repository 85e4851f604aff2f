/*
 * Builds a scrolling legal document page and uses it to show the user agreement.
 * UserAgreementScreen passes fixed Chinese text to LegalDocumentPage: a title, an update date, an
 * intro paragraph, and a list of LegalSection values, each a heading with its paragraph strings.
 * LegalDocumentPage gives the title and back callback to PageScaffold, and hands the text to
 * LegalIntroCard and LegalSectionsCard inside two matching rounded surfaces. LEGAL_CONTACT_EMAIL
 * is written into both the page footer and section ten, so changing it updates both places. The
 * only state held is the remembered scroll position.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.textSecondary

/** 协议中展示的联系邮箱。 */
const val LEGAL_CONTACT_EMAIL = "contact@mail.example"

/**
 * 法律文档页共用骨架：在 [PageScaffold] 上依次渲染说明卡片（标题、更新日期、引言）
 * 与条款章节卡片，底部追加 11.5sp 的联系说明。
 * 版式：外层 `padding(horizontal=14.dp)`、`Arrangement.Top`，两张卡片间 10dp 间距。
 */
@Composable
fun LegalDocumentPage(title: String, updatedAt: String, intro: String, sections: List<LegalSection>, onBack: () -> Unit) {
    // The scaffold's content padding is applied before verticalScroll, so the scrolling area is
    // inset by it. The 14dp horizontal padding comes after verticalScroll, so it is part of the
    // scrolled content.
    PageScaffold(title = title, onBack = onBack) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This top gap sits inside the scrolling column, so it scrolls away with the cards and
            // is not a fixed margin.
            Spacer(Modifier.height(12.dp))
            // 说明卡片组
            Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
                // The same title string reaches both PageScaffold and this intro card, so it is
                // shown twice on the page.
                LegalIntroCard(title = title, updatedAt = updatedAt, intro = intro)
            }
            // Both cards use the same 16dp corner radius and cardWhite colour, so a shape or
            // colour change must be made in both Surface calls to keep them matching.
            Spacer(Modifier.height(10.dp))
            // 条款章节卡片组
            Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
                // The sections list is passed on as is. Numbers such as "1.1" are part of the
                // heading and paragraph strings, so adding or removing a clause means renumbering
                // the text by hand.
                LegalSectionsCard(sections = sections)
            }
            // This 14dp gap is slightly larger than the 10dp gap between the cards, which sets the
            // footer apart from the card group.
            Spacer(Modifier.height(14.dp))
            // The footer sentence is fixed here rather than passed in, so every page built on this
            // skeleton shows it. The string template puts the contact email in when the text is
            // built. The 5dp padding adds to the column's 14dp, so the text starts 19dp from the
            // edge. An 18sp line height on 11.5sp text gives about 1.57 line spacing when it
            // wraps.
            Text(
                "如对本协议有任何疑问，可通过邮箱 $LEGAL_CONTACT_EMAIL 与我们联系。",
                modifier = Modifier.padding(horizontal = 5.dp),
                color = textSecondary,
                fontSize = 11.5.sp,
                lineHeight = 18.sp,
            )
            // This bottom gap leaves space below the footer, so it does not sit flush with the end
            // of the scroll area when scrolled all the way down.
            Spacer(Modifier.height(28.dp))
        }
    }
}

/** 用户协议页。 */
@Composable
fun UserAgreementScreen(onBack: () -> Unit) = LegalDocumentPage(
    title = "橘子聊用户协议",
    updatedAt = "2026年12月1日",
    intro = "欢迎使用橘子聊。本协议是你与橘子聊之间关于注册、登录和使用本服务所订立的约定。请你在使用前认真阅读并充分理解本协议全部内容，特别是与责任限制、免责声明相关的条款。你完成注册或继续使用本服务，即表示你已阅读、理解并同意受本协议约束。",
    sections = listOf(
        LegalSection("一、服务说明", listOf(
            "1.1 橘子聊是一款提供即时通讯、群聊、好友互动、动态分享、语音视频通话等功能的社交应用。具体功能以你当前所使用的客户端版本实际提供的内容为准。",
            "1.2 我们可能根据业务发展对服务内容进行调整、升级或优化，并通过客户端更新、页面提示或公告等方式告知你。若你不同意调整后的内容，可以停止使用并申请注销账号。",
            "1.3 本服务需要依托网络、终端设备与系统权限才能正常使用。因你的设备、网络环境或系统限制导致部分功能不可用，我们会尽力提供协助，但不承担由此产生的直接损失。",
            "1.4 语音通话与视频通话使用真实信令建立连接，通话质量与可用性取决于你的网络状况与服务端配置；群通话当前以系统消息形式提示群成员。",
            "1.5 橘子币是站内虚拟资产，仅用于本服务内的会员、靓号等虚拟权益及红包、转账、礼物等互动。红包、转账、礼物会实时扣减或入账橘子币。平台提供橘子币充值（含第三方支付与 USDT）与提现申请，充值款项通过第三方支付渠道或 USDT 完成，提现申请由人工审核后处理。",
        )),
        LegalSection("二、账号注册与安全", listOf(
            "2.1 你应当使用真实、合法、有效的信息注册账号，并妥善保管账号、密码及验证码。你不得将账号出借、转让、出租或出售给他人使用。",
            "2.2 你应自行对账号下的全部行为负责。发现账号被盗用、密码泄露或存在其他安全风险时，应立即修改密码并通过本协议载明的联系方式通知我们。",
            "2.3 为保障账号与平台安全，我们可能对异常登录、异常设备、异常操作进行风险识别，并采取验证身份、限制功能、冻结账号等必要措施。",
            "2.4 你理解并同意，昵称、头像、签名、靓号等展示信息不得冒用他人身份、侵犯他人合法权益或违反法律法规与公序良俗。",
        )),
        LegalSection("三、用户行为规范", listOf(
            "3.1 你应遵守《中华人民共和国网络安全法》《中华人民共和国个人信息保护法》等法律法规，不得利用本服务从事任何违法违规活动。",
            "3.2 你不得发布、传播含有以下内容的信息：危害国家安全、泄露国家秘密、颠覆国家政权、破坏国家统一的内容；煽动民族仇恨、民族歧视、破坏民族团结的内容；宣扬恐怖主义、极端主义的内容；淫秽、色情、赌博、暴力、凶杀、恐怖或者教唆犯罪的内容；侮辱、诽谤他人或侵害他人名誉、隐私、知识产权等合法权益的内容；其他违反法律法规、公序良俗或平台规则的内容。",
            "3.3 你不得利用本服务实施骚扰、诈骗、传销、恶意营销、刷量控评、非法收集他人信息、传播恶意软件、攻击服务器或其他干扰平台正常运营的行为。",
            "3.4 你不得通过技术手段破解、反向工程、篡改客户端，或使用外挂、自动化脚本批量注册、批量发送消息、恶意爬取数据。",
            "3.5 对于违反上述规范的内容与账号，我们有权视情节采取删除内容、警告、限制功能、暂停服务、永久封禁等处理措施，并依法保存记录、配合有关部门调查。",
        )),
        LegalSection("四、内容规范与知识产权", listOf(
            "4.1 你在本服务中发布、上传的内容（包括文字、图片、语音、视频、名片等）由你自行负责，你应确保拥有相应权利或已获得合法授权。",
            "4.2 你授予我们在提供、维护、改进本服务所必需的范围内，对上述内容进行存储、传输、展示与处理的权利。该授权不改变你对内容享有的权利归属，且我们不会将你的内容用于与服务无关的商业用途。",
            "4.3 橘子聊的软件、界面设计、图标、商标、文字说明等内容的知识产权归我们或相关权利人所有。未经书面许可，任何人不得复制、修改、传播或用于商业目的。",
            "4.4 若你认为平台上的内容侵犯了你的合法权益，可通过本协议载明的联系方式提交权利证明与侵权线索，我们将在核实后依法处理。",
        )),
        LegalSection("五、隐私与个人信息保护", listOf(
            "5.1 我们重视你的隐私与个人信息保护。我们仅在实现具体功能所必需的范围内收集和使用你的信息，具体收集范围、使用目的与共享情形详见《橘子聊隐私政策》。",
            "5.2 我们不会将你的聊天内容用于广告推送，也不会向无关第三方出售你的个人信息。法律法规另有规定或经你单独同意的情形除外。",
            "5.3 你可以通过「我的—设置—权限与隐私」查看和管理好友添加方式、在线状态、朋友圈可见范围等隐私设置。",
            "5.4 你可以随时在系统设置中关闭相机、相册、麦克风、通知等权限。关闭后对应功能可能无法使用，但不影响你查看已收发的消息。",
        )),
        LegalSection("六、服务的变更、中断与终止", listOf(
            "6.1 因系统维护、升级、故障或不可抗力导致服务短暂中断的，我们会尽快恢复，并在合理范围内提前告知。",
            "6.2 若你严重违反本协议或相关法律法规，我们有权终止向你提供服务，并视情况保留追究法律责任的权利。",
            "6.3 你可以随时停止使用本服务并申请注销账号。注销后，除法律法规要求保留的信息外，我们将删除或匿名化处理你的个人信息。",
        )),
        LegalSection("七、未成年人保护", listOf(
            "7.1 若你是未满十八周岁的未成年人，应在父母或其他监护人的陪同下阅读本协议，并在取得监护人同意后使用本服务。",
            "7.2 监护人应关注未成年人的使用情况，引导其合理安排上网时间、正确使用社交功能，避免泄露个人及家庭信息。",
            "7.3 若我们发现未成年人未经监护人同意注册或使用本服务，将依法采取限制或注销等措施。",
        )),
        LegalSection("八、免责声明", listOf(
            "8.1 你理解并同意，网络环境存在不确定性，我们不对因网络故障、设备故障、黑客攻击、不可抗力等非我方原因造成的服务中断或数据丢失承担超出法律规定的责任。",
            "8.2 橘子币为站内虚拟资产，不具备法定货币属性。红包、转账、礼物等互动卡片会按页面金额实时扣减发送方的橘子币并向接收方入账。平台提供橘子币充值（含第三方支付与 USDT）与提现申请：充值由第三方支付渠道或 USDT 完成，提现申请经人工审核后处理；平台不存储你的银行卡号与支付密码，也不对第三方支付结果作出担保。",
            "8.3 用户之间因沟通、交易、借贷等产生的纠纷，由当事人自行协商或通过法律途径解决；我们可在合法合规的前提下提供必要协助。",
            "8.4 我们不对第三方链接、第三方服务的内容与安全性作出保证。你访问第三方服务前应自行判断风险。",
        )),
        LegalSection("九、协议的更新", listOf(
            "9.1 我们可能根据法律法规变化、业务调整或产品功能更新对本协议进行修订，并通过客户端页面提示、公告等方式告知你。",
            "9.2 修订后的协议自公布之日起生效。若你在协议更新后继续使用本服务，视为你接受修订后的内容；若你不同意，可以停止使用并申请注销账号。",
        )),
        LegalSection("十、联系我们", listOf(
            "10.1 如你对本协议有疑问、意见或投诉，可通过以下方式联系我们：",
            "联系邮箱：$LEGAL_CONTACT_EMAIL",
            "10.2 我们会在收到你的反馈后尽快核实处理，并在法律法规规定的期限内答复。",
        )),
    ),
    onBack = onBack,
)
