package cn.prilavik.chat.ui.screens.chat

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

import kotlinx.coroutines.CoroutineScope

// 打开消息里的链接
internal class OpenUrlRef(
    private val context: Context,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "openUrl",
    "ChatScreen\$openUrl(Landroid/content/Context;Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/material3/SnackbarHostState;Ljava/lang/String;)V",
    0
), kotlin.jvm.functions.Function1<String, Unit> {
    /**
     * Context, scope and snackbar are captured at construction and stay referenced as long as this
     * instance lives.
     */
    override fun invoke(p: String) = openUrl(context, scope, snack, p)
}
