package com.lanlera.videocompress.home

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.lanlera.videocompress.HomeActivity
import com.lanlera.videocompress.R

/**
 * The tools grid: one tile per tool screen that is in the app (declared in its manifest). A video
 * tool first asks for the media permission and the video (LauncherCallback), then opens its screen
 * with the picked video as data; the other tiles open their screen at once.
 */
class GridContent(private val activity: HomeActivity) : (LazyGridScope) -> Unit {

    class Tool(val name: Int, val color: Long, val videoAction: Int, val screen: String)

    override fun invoke(scope: LazyGridScope) {
        scope.items(tools.filter { isInApp(activity, it.screen) }) { tool ->
            activity.MenuItem(
                name = stringResource(tool.name),
                icon = R.drawable.ic_tool,
                containerColor = Color(0xFFFFFFFF),
                iconColor = Color(tool.color),
                highlighted = tool.videoAction == COMPRESS,
            ) { open(activity, tool) }
        }
    }

    companion object {
        const val COMPRESS = 1
        private const val UI = "com.lanlera.videocompress.ui."

        @JvmField
        val tools = listOf(
            Tool(R.string.tool_compress_video, 0xFF1565C0, COMPRESS, UI + "video.SelectRatioActivity"),
            Tool(R.string.tool_trim, 0xFF2E7D32, 2, UI + "video.VideoTrimActivity"),
            Tool(R.string.tool_split, 0xFF6A1B9A, 3, UI + "video.SplitActivity"),
            Tool(R.string.tool_extract_mp3, 0xFFEF6C00, 4, UI + "video.ExtractMP3Activity"),
            Tool(R.string.tool_video_actions, 0xFF00838F, 5, UI + "video.VideoActionActivity"),
            Tool(R.string.tool_compress_photos, 0xFFC62828, 0, UI + "photo.PickPhotoDirActivity"),
            Tool(R.string.tool_my_files, 0xFF4E342E, 0, UI + "result.MyFilesActivity"),
        )

        fun isInApp(context: Context, screen: String) =
            context.packageManager.resolveActivity(Intent().setClassName(context, screen), 0) != null

        /** The screen of a video tool, by the videoAction the picker hands back. */
        fun screenFor(videoAction: Int) = tools.firstOrNull { it.videoAction == videoAction && it.videoAction != 0 }?.screen

        fun open(activity: HomeActivity, tool: Tool) {
            if (tool.videoAction != 0) {
                activity.mode = tool.videoAction
                activity.requestPermissionLauncher.launch(activity.mediaPermission)
            } else {
                activity.startActivity(Intent().setClassName(activity, tool.screen))
            }
        }
    }
}
