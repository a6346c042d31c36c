/*
 * Joins a directory and file name once into galleryPath, e.g. "/p"+"a.jpg" gives "/p/a.jpg".
 */
package syvitec.cyrivia.base.plugin.camera

class GalleryPathVO (
    val picturesDirectory: String,
    val galleryFileName: String
) {
    val galleryPath = "$picturesDirectory/$galleryFileName"
}
