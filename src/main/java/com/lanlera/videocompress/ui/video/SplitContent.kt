/*
 * Builds the split screen from a SplitViewModel taken from the composition's view model owner and
 * an ExoPlayer passed in by the caller. The player is only attached to a PlayerView; nothing here
 * prepares or releases it. The option rows render the view model's split options, with vm.option()
 * as the selection, so the first option counts as chosen until one is picked. Picking calls
 * vm.choose, which recomputes the segments, and the list redraws from vm.segments. The button
 * hands a context to vm.start, which writes the segments one by one and then opens the result
 * list.
 */
package com.lanlera.videocompress.ui.video

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.lanlera.videocompress.R
import com.lanlera.videocompress.theme.AppTheme
import com.lanlera.videocompress.util.MediaUtils
import com.lanlera.videocompress.viewmodel.SplitViewModel

/** The split screen: the video, its info line, the split options, the segments they make, and the start. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SplitContent(info: String, player: ExoPlayer, onBack: () -> Unit) {
    // Read here because the click lambda below is not composable, and vm.start needs a context to
    // reach the service and open the result screen.
    val context = LocalContext.current
    // viewModel() scopes it to the current owner, so options, choice and segments outlive
    // recomposition.
    val vm: SplitViewModel = viewModel()
    AppTheme(false, false) {
        Scaffold(topBar = {
            TopAppBar(title = { Text(stringResource(R.string.tool_split)) }, navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "back")
                }
            })
        }) { padding ->
            Column(Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp)) {
                // The player is set only in the factory, which runs when the view is created; no
                // update block is given.
                AndroidView(
                    factory = { PlayerView(it).apply { this.player = player } },
                    modifier = Modifier.fillMaxWidth().height(200.dp)
                )
                Text(info, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 8.dp))
                // Options are string resource ids, compared by id and shown through
                // stringResource. The whole row is the click target and the radio button's onClick
                // is null, so one click is handled once and accessibility sees a single radio
                // item.
                vm.splitOptions.value.forEach { option ->
                    Row(
                        Modifier.fillMaxWidth().selectable(vm.option() == option, role = Role.RadioButton) { vm.choose(option) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = vm.option() == option, onClick = null)
                        Text(stringResource(option), style = MaterialTheme.typography.titleMedium)
                    }
                }
                // weight(1f) gives the list the height left between the options and the button, so
                // a long list scrolls instead of pushing the button off screen.
                LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                    // Each (start, end) pair in ms is destructured and numbered from 1. With 30000
                    // ms segments, a 75000 ms clip lists (0, 30000), (30000, 60000) and (60000,
                    // 75000).
                    itemsIndexed(vm.segments.value) { i, (start, end) ->
                        Text(
                            "${i + 1}.  " + MediaUtils.formatDurationPadded(start) + " - " + MediaUtils.formatDurationPadded(end),
                            modifier = Modifier.padding(vertical = 4.dp)
                        )
                    }
                }
                // Disabled during a run or with no segments, which is the state until the duration
                // is set and updateSegments runs; vm.start checks both conditions again.
                Button(
                    onClick = { vm.start(context) },
                    enabled = !vm.running.value && vm.segments.value.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
                ) {
                    Text(stringResource(R.string.split))
                }
            }
        }
    }
}
