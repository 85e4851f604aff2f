/*
 * Content-type function that gives every item the same null type.
 */
package cn.prilavik.chat.ui.screens.discover

private class NullContentType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
