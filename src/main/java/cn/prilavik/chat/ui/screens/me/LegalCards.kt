package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary

/** 法律文档说明卡片内容：标题、更新日期与引言。外层 Surface 由 [LegalDocumentPage] 提供。 */
@Composable
fun LegalIntroCard(title: String, updatedAt: String, intro: String) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp)) {
        Text(title, color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("更新日期：$updatedAt", color = textSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        Text(intro, color = textMain, fontSize = 13.5.sp, lineHeight = 21.sp)
    }
}

/** 全部条款章节共用一张卡片，章节之间以分隔线隔开，段落按列表顺序排列。 */
@Composable
fun LegalSectionsCard(sections: List<LegalSection>) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        sections.forEachIndexed { index, section ->
            if (index > 0) HorizontalDivider(Modifier.padding(horizontal = 16.dp), thickness = 0.5.dp, color = divider)
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                Text(section.title, color = orange, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                section.paragraphs.forEach { p ->
                    Spacer(Modifier.height(6.dp))
                    Text(p, color = textMain, fontSize = 13.5.sp, lineHeight = 21.sp)
                }
            }
        }
    }
}
