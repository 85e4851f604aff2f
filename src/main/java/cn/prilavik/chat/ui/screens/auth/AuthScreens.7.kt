package cn.prilavik.chat.ui.screens.auth
