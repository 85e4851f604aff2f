/*
 * Opens the image viewer over all of the moment's images, starting at the tapped index, which is
 * not range-checked here.
 */
package cn.prilavik.chat.ui.screens.discover

import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

internal class ImageViewerAction(
  private val nav: Navigator,
  private val moment: Moment,
) : (Int) -> Unit {
  override fun invoke(index: Int) {
    nav.push(Route.ImageViewer(moment.images, index))
  }
}
