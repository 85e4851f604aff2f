/*
 * Key function that returns null for every item.
 */
package cn.prilavik.chat.ui.screens.contacts

private object ContactGroupsTabItemDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
      return null
    }
  }
