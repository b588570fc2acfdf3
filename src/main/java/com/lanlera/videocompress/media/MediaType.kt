package com.lanlera.videocompress.media

/** The three kinds of output the jobs make. */
enum class MediaType(val mimePrefix: String) {
    VIDEO("video/"), IMAGE("image/"), AUDIO("audio/")
}
