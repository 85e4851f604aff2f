/*
 * Opens the image viewer for a non-empty image list, starting at a clamped index.
 */
package cn.prilavik.chat.ui.screens.chat

import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

internal class ImageViewerOpener(private val nav: Navigator) : (List<String>, Int) -> Unit {
    override fun invoke(images: List<String>, index: Int) {
        if (images.isNotEmpty()) {
            // With three images, index 5 becomes 2 and index -1 becomes 0, so the route never gets
            // an out-of-range start.
            nav.push(Route.ImageViewer(images, index.coerceIn(0, images.lastIndex)))
        }
    }
}
