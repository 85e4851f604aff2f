/*
 * Six composable lambdas, each drawing AuthFieldIcon with one filled Material icon (person, lock,
 * confirmation number or mail), for auth form fields to use as their icon slot. Because they are
 * top-level vals, every use gets the same lambda instance rather than a new one. @JvmField exposes
 * them as plain static fields.
 */
package cn.prilavik.chat.ui.screens.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable

@JvmField
internal val personFieldIcon: @Composable () -> Unit = { AuthFieldIcon(Icons.Filled.Person) }

@JvmField
internal val lockFieldIcon: @Composable () -> Unit = { AuthFieldIcon(Icons.Filled.Lock) }

/**
 * Draws the same Lock icon as lockFieldIcon but is a separate instance, for a second field.
 */
@JvmField
internal val secondLockFieldIcon: @Composable () -> Unit = { AuthFieldIcon(Icons.Filled.Lock) }

@JvmField
internal val confirmationNumberFieldIcon: @Composable () -> Unit = { AuthFieldIcon(Icons.Filled.ConfirmationNumber) }

@JvmField
internal val mailFieldIcon: @Composable () -> Unit = { AuthFieldIcon(Icons.Filled.Mail) }

/**
 * Same icon as confirmationNumberFieldIcon, kept as its own instance for another field.
 */
@JvmField
internal val secondConfirmationNumberFieldIcon: @Composable () -> Unit = { AuthFieldIcon(Icons.Filled.ConfirmationNumber) }
