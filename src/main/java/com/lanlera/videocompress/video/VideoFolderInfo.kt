package com.lanlera.videocompress.video

/** A folder holding videos: its newest video (the cover), its path, and the count and total size of its videos. */
class VideoFolderInfo(val id: Long, val coverPath: String, val parentPath: String?, val createTime: Long) {
    var size: Long = 0
    var count: Int = 0
}
