/*
 * Summarises a photo compression run: the number of outputs, the total size before and after, and
 * the saved share drawn as a scaled arrow, with share and save actions at the bottom. onCreate
 * first copies the intent extras into PhotoCompResultActViewModel. It then inflates a layout that
 * hosts this Compose content in a ComposeView, next to a PhotoCompressResultFragment that gets the
 * same extras. The composables only read what onCreate stored in the view model, and the two
 * bottom actions hand the current context back to it.
 */
package com.lanlera.videocompress.ui.photo

import android.graphics.drawable.ScaleDrawable
import android.os.Bundle
import android.text.format.Formatter
import android.view.Gravity

import androidx.activity.viewModels
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import com.lanlera.videocompress.app.appContext

import com.lanlera.videocompress.base.BaseActivity

import com.google.accompanist.drawablepainter.DrawablePainter
import com.lanlera.videocompress.R
import com.lanlera.videocompress.photo.PhotoCompressResultFragment

import com.lanlera.videocompress.photo.PhotoCompResultActViewModel

import com.lanlera.videocompress.theme.AppTheme

class PhotoCompResultActivity : BaseActivity() {

    val viewModel: PhotoCompResultActViewModel by viewModels()

    @Composable
    fun Content() {
        AppTheme(false, false) {
            // Two equal-weight cells. clickable is applied after both paddings, so only the area
            // inside the padding takes taps.
            Scaffold(bottomBar = {
                Row(modifier = Modifier.fillMaxWidth()) {
                    val context = LocalContext.current
                    Column(Modifier
                        .background(color = MaterialTheme.colorScheme.surface, RectangleShape)
                        .weight(1f)
                        .padding(10.dp)
                        .padding(vertical = 10.dp)
                        .clickable(onClick = { viewModel.doShare(context) })) {
                        Text(text = stringResource(id = R.string.share), textAlign = TextAlign.Center)
                    }
                    Column(Modifier
                        .background(color = MaterialTheme.colorScheme.surface, RectangleShape)
                        .weight(1f)
                        .padding(10.dp)
                        .padding(vertical = 10.dp)
                        .clickable(onClick = { viewModel.saveAllFiles(context) })) {
                        Text(text = stringResource(id = R.string.button_save), textAlign = TextAlign.Center)
                    }
                }
            }, topBar = {
                TopAppBarCompat(this::class)
            }
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(it),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    // Each row shows a title, an icon stretched across the middle and a one-line
                    // value.
                    ResultCard(
                        getString(R.string.video_count),
                        "${viewModel.outputCount}",
                        null,
                        R.drawable.ic_placeholder_video
                    )

                    // formatFileSize turns the raw byte counts into human-readable units for the
                    // current locale.
                    ResultCard(
                        getString(R.string.size_before),
                        Formatter.formatFileSize(this@PhotoCompResultActivity, viewModel.inputSize),
                        null,
                        R.drawable.ic_video_compress_size_before
                    )

                    ResultCard(
                        getString(R.string.size_after),
                        Formatter.formatFileSize(this@PhotoCompResultActivity, viewModel.outputSize),
                        null,
                        R.drawable.ic_video_compress_size_after
                    )

                    // The ratio string contains an [x] placeholder that is replaced with the view
                    // model's compressionRatio. This is the only row given a ready drawable: the
                    // arrow built in onCreate.
                    ResultCard(
                        getString(R.string.compress_ratio),
                        stringResource(R.string.compress_ratio_saved).replace(
                            "[x]",
                            viewModel.compressionRatio.toString()
                        ),
                        viewModel.arrowDrawable,
                        R.drawable.ic_video_compress_ratio
                    )

                }
            }
        }
    }

    /**
     * A passed drawable takes precedence. Otherwise drawableRes is loaded through the app context,
     * and the !! throws if it cannot be resolved. The title gets a fixed 60 dp and the image the
     * remaining width at 18 dp high.
     */
    @Composable
    private fun ResultCard(
        title: String, summary: String, drawable: ScaleDrawable?, @DrawableRes drawableRes: Int
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                Modifier.width(60.dp)
            )
            val realDrawable = drawable ?: AppCompatResources.getDrawable(
                appContext(),
                drawableRes
            )!!
            Image(
                DrawablePainter(realDrawable),
                contentDescription = stringResource(R.string.public_common_share),
                modifier = Modifier
                    .weight(1f)
                    .height(18.dp)
            )
            Text(
                summary, Modifier.padding(start = 10.dp), maxLines = 1
            )
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.apply {
            // When the extra is missing, outputImages is null and outputCount is not assigned here.
            outputImages = intent.getStringArrayListExtra("compressed_pics")
            outputImages?.apply {
                outputCount = size
            }
            // Both sizes fall back to 0 when the extras are absent.
            inputSize = intent.getLongExtra("before_size", 0)
            outputSize = intent.getLongExtra("after_size", 0)
            // The arrow is shrunk from its start by the saved fraction of the size
            arrowDrawable = ScaleDrawable(
                ContextCompat.getDrawable(appContext(), R.drawable.keyline_arrow_outward_1)!!.apply {
                    // ScaleDrawable draws only while the wrapped drawable's level is nonzero, and
                    // it shrinks less as its own level rises toward 10000. Level 1 on both makes
                    // the arrow draw with almost the full scaleWidth cut applied.
                    level = 1
                },
                Gravity.START,
                1.0F - outputSize.toFloat() / inputSize,
                0.0F
            ).apply {
                level = 1
            }

        }


        // The compose part (counts, sizes, ratio, share, save) sits above the result fragment
        // (previews, saved path and the way to the compressed photos), which reads the same extras.
        setContentView(R.layout.activity_photo_comp_result)
        findViewById<ComposeView>(R.id.compose).setContent {
            Content()
        }
        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // a first start keeps a single copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment, PhotoCompressResultFragment().apply { arguments = intent.extras })
                .commit()
        }
    }
}
