/*
 * Non-suspending call to revalidateSessionInBackground with its flag set to true.
 */
package cn.prilavik.chat.data.state

internal fun AppState.startWsRevalidate() {
    revalidateSessionInBackground(true)
}
