/*
 * Renders the feedback form: a multi-line text field capped at 1000 characters, a hint and counter
 * row, an image picker and a submit button. All form state sits in MutableState holders owned by
 * the caller and is read and written through the small private accessors, so this composable keeps
 * no state of its own. Adding images only launches the supplied picker, whose result is handled
 * where that launcher was created. Removing images filters the list here. Submission goes through
 * SubmitFeedbackAction. While submittingState is true, the field, the picker and the button are
 * all disabled.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.FeedbackItem
import cn.prilavik.chat.ui.components.AppTextField
import cn.prilavik.chat.ui.components.PrimaryButton
import cn.prilavik.chat.ui.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope

private fun setContentText(s: MutableState<String>, v: String) {
    s.value = v
}

private fun isSubmitting(s: MutableState<Boolean>): Boolean = s.value

private fun submitErrorOf(s: MutableState<String?>): String? = s.value

private fun setSubmitError(s: MutableState<String?>, v: String?) {
    s.value = v
}

private fun contentText(s: MutableState<String>): String = s.value

private fun imagesOf(s: MutableState<List<Uri>>): List<Uri> = s.value

private fun setImages(s: MutableState<List<Uri>>, v: List<Uri>) {
    s.value = v
}

// ====== 问题反馈 ======

@Composable
internal fun FeedbackFormContent(
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    scope: CoroutineScope,
    container: AppContainer,
    context: Context,
    contentState: MutableState<String>,
    submittingState: MutableState<Boolean>,
    submitErrorState: MutableState<String?>,
    imagesState: MutableState<List<Uri>>,
    feedbacksState: MutableState<List<FeedbackItem>>,
    feedbacksLoadingState: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // 输入限制 1000 字，编辑时清掉上次的错误提示
        val onContentChange = remember {
            { value: String ->
                setContentText(contentState, value.take(1000))
                setSubmitError(submitErrorState, null)
            }
        }
        AppTextField(
            value = contentText(contentState),
            onValueChange = onContentChange,
            placeholder = "请描述你遇到的问题或建议…",
            singleLine = false,
            maxLines = 8,
            minLines = 4,
            enabled = !isSubmitting(submittingState),
            isError = submitErrorOf(submitErrorState) != null,
            errorText = submitErrorOf(submitErrorState),
        )
        Spacer(modifier = Modifier.height(6.dp))
        Row(modifier = Modifier.fillMaxWidth()) {
            // weight(1f) gives the hint all leftover width, which pushes the counter to the right
            // edge.
            Text(
                text = "可附最多 6 张图片",
                modifier = Modifier.weight(1f),
                color = TextSecondary,
                fontSize = 11.sp,
            )
            // length counts UTF-16 chars, the same unit take(1000) cuts on. A 1200-char paste is
            // kept as its first 1000 and shows 1000/1000.
            Text(
                text = "${contentText(contentState).length}/1000",
                color = TextSecondary,
                fontSize = 11.sp,
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        // Keyed on picker, so a new launcher instance gets a new lambda. ImageOnly restricts the
        // picker to images.
        val onAddImage = remember(picker) {
            {
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
        }
        // remember has no keys, so this lambda keeps the imagesState instance from first
        // composition; callers must pass the same holder every time. filter drops every entry
        // equal to the tapped Uri, duplicates included.
        val onRemoveImage = remember {
            { uri: Uri ->
                setImages(imagesState, imagesOf(imagesState).filter { it != uri })
            }
        }
        // Disabled while submitting, so the attached list cannot change during a submission.
        FeedbackImagePicker(
            imagesOf(imagesState),
            !isSubmitting(submittingState),
            onAddImage,
            onRemoveImage,
        )
        Spacer(modifier = Modifier.height(14.dp))
        // Keyed only on scope, container and context; the state holders are captured once and must
        // stay the same instances.
        val onSubmit = remember(scope, container, context) {
            SubmitFeedbackAction(
                scope,
                submittingState,
                contentState,
                submitErrorState,
                container,
                imagesState,
                context,
                feedbacksState,
                feedbacksLoadingState,
            )
        }
        // Disabling while submitting keeps a second tap from starting another submission.
        PrimaryButton(
            if (isSubmitting(submittingState)) "提交中…" else "提交反馈",
            onSubmit,
            enabled = !isSubmitting(submittingState),
            loading = isSubmitting(submittingState),
        )
    }
}
