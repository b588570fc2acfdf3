package com.lanlera.videocompress.testing

import org.mp4parser.boxes.iso14496.part12.FileTypeBox
import org.mp4parser.boxes.iso14496.part12.HandlerBox
import org.mp4parser.boxes.iso14496.part12.MediaBox
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox
import org.mp4parser.boxes.iso14496.part12.MovieBox
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox
import org.mp4parser.boxes.iso14496.part12.TrackBox
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.Date
import javax.imageio.ImageIO

/** Small media files made in code for tests (no coded frames: the facts a media store reads). */
object SampleMedia {
    /** An MP4 of one video track (header boxes), then 60 KB of free space, over the pickers' 50 KB floor. */
    fun mp4(file: File, durationMs: Long, w: Int, h: Int): File {
        file.parentFile!!.mkdirs()
        val now = Date()
        val moov = MovieBox()
        moov.addBox(MovieHeaderBox().apply { creationTime = now; modificationTime = now; timescale = 1000; duration = durationMs; nextTrackId = 2 })
        val trak = TrackBox()
        trak.addBox(TrackHeaderBox().apply { creationTime = now; modificationTime = now; trackId = 1; duration = durationMs; width = w.toDouble(); height = h.toDouble() })
        trak.addBox(MediaBox().apply {
            addBox(MediaHeaderBox().apply { creationTime = now; modificationTime = now; language = "eng"; timescale = 1000; duration = durationMs })
            addBox(HandlerBox().apply { handlerType = "vide" })
        })
        moov.addBox(trak)
        FileOutputStream(file).channel.use { ch ->
            FileTypeBox("isom", 0, listOf("isom", "mp42")).getBox(ch)
            moov.getBox(ch)
            val free = ByteBuffer.allocate(60_000)
            free.putInt(60_000).put("free".toByteArray()).position(0)
            ch.write(free)
        }
        return file
    }

    /** A solid-colour PNG. */
    fun png(file: File, w: Int, h: Int): File {
        file.parentFile!!.mkdirs()
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", file)
        return file
    }

    /** Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz) lasting at least the given seconds. */
    fun mp3(file: File, seconds: Int): File {
        file.parentFile!!.mkdirs()
        val frame = ByteArray(417).also { it[0] = 0xff.toByte(); it[1] = 0xfb.toByte(); it[2] = 0x90.toByte() }
        file.outputStream().use { out -> repeat((seconds * 44100 + 1151) / 1152) { out.write(frame) } }
        return file
    }
}
