/*
 * Pairs a video's path with its file name; data class equality compares both.
 */
package syvitec.cyrivia.base.plugin.camera

data class VideoData(
    val videoPath: String,
    val videoFileName: String
)
