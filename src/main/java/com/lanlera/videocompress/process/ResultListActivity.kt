/*
 * Shows compressed output files, passed in by path, and lets the user discard them all. onCreate
 * takes the path array from saved state or from the launching intent. loadOutputs then deletes
 * empty files on the IO dispatcher and publishes the remaining paths into outputList, which the
 * Compose list observes. outputs is the working copy shared by the delete action and
 * onSaveInstanceState, and the screen closes itself once no file is left.
 */
package com.lanlera.videocompress.process

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope

import com.lanlera.videocompress.base.BaseActivity

import com.lanlera.videocompress.R

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.lanlera.videocompress.theme.AppTheme

class ResultListActivity : BaseActivity() {

    /**
     * Paths of the result files. loadOutputs replaces it with the filtered array and
     * onSaveInstanceState writes it out, so onCreate must assign it before either runs.
     */
    lateinit var outputs: Array<String>
    /**
     * Compose state read by Content; assigning its value is what redraws the list.
     */
    val outputList = mutableStateOf<List<String>>(emptyList())

    @Composable
    fun Content() {
        AppTheme(false, false) {
            Scaffold(bottomBar = {
            }, topBar = {
                TopBar(stringResource(id = R.string.result), true,
                    onClickMenu = {
                        outputs.forEach {
                            // Content reads outputs only inside this click lambda, never while
                            // composing. Every path is handed to delFile before the screen goes
                            // back.
                            delFile(it)
                        }
                        //back
                        onBackPressedDispatcher.onBackPressed()
                    })
            }) {
                ResultMediaListContent(outputList.value, Modifier.padding(it))
            }
        }
    }

    @Composable
    @OptIn(ExperimentalMaterial3Api::class)
    fun TopBar(
        title: String, expanded: Boolean, onClickMenu: () -> Unit
    ) {
        val context = LocalContext.current
        TopAppBar(title = {
            Text(text = title)
        }, navigationIcon = {
            IconButton(onClick = {
                (context as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
            }) {
                Icon(
                    painterResource(id = R.drawable.ic_back), "back"
                )
            }
        }, actions = {
            Image(painterResource(id = R.drawable.ic_delete_white), "delete",
                Modifier
                    .size(24.dp)
                    .clickable(onClick = onClickMenu))
        }, colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.primary,
            titleContentColor = MaterialTheme.colorScheme.onPrimary,
            navigationIconContentColor = MaterialTheme.colorScheme.onPrimary
        )
        )
    }


    fun loadOutputs(isFirst: Boolean) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // Keeps only files with a positive length. File.length() also returns 0 for a
                // missing file, so missing and empty entries both drop out. Example: [a.mp4 of 2
                // MB, b.mp4 of 0 bytes] leaves [a.mp4] and deletes b.mp4.
                outputs.filter {
                    val videoFile = File(it)
                    val videoFileLength = videoFile.length()
                    if (videoFileLength <= 0) {
                        try {
                            // If the immediate delete fails, deletion is deferred to JVM exit. Any
                            // exception is swallowed so that one bad path does not stop the
                            // filter.
                            if (!videoFile.delete()) {
                                videoFile.deleteOnExit()
                            }
                        } catch (_: Exception) {
                        }
                    }
                    videoFileLength > 0
                }.toTypedArray()
            }.let {
                // This runs back on the lifecycleScope's main dispatcher, so outputs is reassigned
                // on the UI thread.
                outputs = it
            }
            withContext(Dispatchers.Main) {
                outputList.value = outputs.toList()
                // With no file left there is nothing to show, so the activity closes.
                if (outputs.isEmpty()) {
                    finish()
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Content()
        }
        // Saved state takes precedence over the intent, so a recreated screen reuses the already
        // filtered list. If neither holds the key, the !! throws.
        outputs = (savedInstanceState?.getStringArray(KEY_MEDIA)
            ?: intent.getStringArrayExtra(KEY_MEDIA)!!).copyOf()
        loadOutputs(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the current, filtered array under the same key that the intent uses.
        outState.putStringArray(KEY_MEDIA, outputs)
        super.onSaveInstanceState(outState)
    }

    companion object {
        const val KEY_MEDIA = "key_media"
    }
}
