/*
 * Names the form, password-entry and password-setup stages.
 */
package cn.prilavik.chat.ui.screens.chat

internal enum class MoneyStep { FORM, PASSWORD, SET_PASSWORD }
