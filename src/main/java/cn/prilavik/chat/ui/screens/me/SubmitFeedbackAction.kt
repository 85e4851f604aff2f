/*
 * Captures every state holder and dependency that submitFeedback needs and forwards them on each
 * invoke, so the form's submit button gets one remembered no-argument callback. Because
 * MutableState holders are passed rather than their values, submitFeedback reads and writes the
 * form's current state at call time.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.FeedbackItem
import kotlinx.coroutines.CoroutineScope

internal class SubmitFeedbackAction(
    private val scope: CoroutineScope,
    private val submitting: MutableState<Boolean>,
    private val content: MutableState<String>,
    private val submitError: MutableState<String?>,
    private val container: AppContainer,
    private val images: MutableState<List<Uri>>,
    private val context: Context,
    private val feedbacks: MutableState<List<FeedbackItem>>,
    private val feedbacksLoading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = submitFeedback(
        scope,
        submitting,
        content,
        submitError,
        container,
        images,
        context,
        feedbacks,
        feedbacksLoading,
    )
}
