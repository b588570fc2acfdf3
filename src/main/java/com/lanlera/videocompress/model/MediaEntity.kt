/*
 * A parcelable model of one media item, built from a uri plus known facts or from a file. The
 * defaults take path from a file: uri and id from the uri. writeToParcel writes the fields in
 * constructor order and CREATOR reads them back in that order, so the two must change together.
 */
package com.lanlera.videocompress.model

import android.content.ContentUris
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Size
import com.lanlera.videocompress.files.FileUtils
import java.io.File
import java.net.URLConnection

/**
 * One media item (video, image or audio) with the facts the screens show. Callers read some facts
 * under several names: duration/durationMilliseconds, size/fileSize, width+height/resolution/videoSize().
 */
data class MediaEntity(
    val uri: Uri,
    val mimeType: String?,
    val displayName: String,
    val size: Long,
    var path: String = if (uri.scheme == "file") uri.path ?: "" else "",
    var duration: Long = 0,
    var width: Int = 0,
    var height: Int = 0,
    var dateModified: Long = 0,
    var id: Long = idOf(uri),
) : Parcelable {

    /**
     * The MIME type is guessed from the file name alone. Duration, width and height stay 0 because
     * nothing is read from the file's content.
     */
    constructor(file: File) : this(
        Uri.fromFile(file), URLConnection.guessContentTypeFromName(file.name), file.name, file.length(),
        file.path, dateModified = file.lastModified()
    )

    val durationMilliseconds: Long get() = duration
    val fileSize: Long get() = size
    val resolution: Size get() = Size(width, height)

    fun videoSize(): Size = resolution

    fun formattedSize(): String = FileUtils.getFileSizeDisplay(size)

    /** True when the item is a plain file (a file: uri) rather than a content uri. */
    fun isFileBased(): Boolean = uri.scheme == "file"

    override fun describeContents() = 0

    /**
     * The write order must match createFromParcel's reads field for field. Swapping two fields of
     * the same type would read back wrong values without an error.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(uri, flags)
        dest.writeString(mimeType)
        dest.writeString(displayName)
        dest.writeLong(size)
        dest.writeString(path)
        dest.writeLong(duration)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeLong(dateModified)
        dest.writeLong(id)
    }

    companion object {
        private fun idOf(uri: Uri): Long =
            runCatching { ContentUris.parseId(uri) }.getOrNull()?.takeIf { it >= 0 } ?: uri.toString().hashCode().toLong()

        @JvmField
        val CREATOR = object : Parcelable.Creator<MediaEntity> {
            @Suppress("DEPRECATION")
            override fun createFromParcel(p: Parcel) = MediaEntity(
                p.readParcelable<Uri>(Uri::class.java.classLoader)!!, p.readString(), p.readString() ?: "",
                p.readLong(), p.readString() ?: "", p.readLong(), p.readInt(), p.readInt(), p.readLong(), p.readLong()
            )

            override fun newArray(size: Int) = arrayOfNulls<MediaEntity>(size)
        }
    }
}
