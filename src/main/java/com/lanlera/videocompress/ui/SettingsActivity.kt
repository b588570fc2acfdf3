/*
 * Settings screen with one switch that turns the new-video notification on or off, stored as a
 * boolean under new_video_notify_switch in the app's shared preferences. SettingsContent reads the
 * stored value once into remembered state. Each toggle writes the preference first and then
 * updates that state, so the switch redraws to match what was saved.
 */
package com.lanlera.videocompress.ui

import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.edit

import com.lanlera.videocompress.base.BaseActivity
import com.lanlera.videocompress.base.getSharedPref

import com.lanlera.videocompress.R

import com.lanlera.videocompress.theme.AppTheme

class SettingsActivity : BaseActivity() {
    @Composable
    fun SettingsContent() {
        // Read only when this composable first enters composition. The default of true means the
        // notification is on until the user turns it off.
        val notify = remember {
            mutableStateOf(
                this@SettingsActivity.getSharedPref().preferences.getBoolean(
                    "new_video_notify_switch", true
                )
            )
        }
        AppTheme(false, false) {
            Scaffold(topBar = {
                TopAppBarCompat(this::class)
            }) {
                LazyColumn(Modifier.padding(it)) {
                    item {
                        SwitchPreference(title = stringResource(R.string.new_video_notification),
                            summary = stringResource(
                                id = R.string.new_video_notification_desc
                            ),
                            checked = notify.value,
                            onCheckedChange = {
                                this@SettingsActivity.getSharedPref().preferences.edit {
                                    // KTX edit without commit = true ends with apply(), so the
                                    // in-memory value changes at once and the disk write happens
                                    // asynchronously.
                                    putBoolean("new_video_notify_switch", it)
                                }
                                notify.value = it
                            })
                    }
                }
            }
        }

    }

    /**
     * Stateless toggle row: a tap anywhere on the row reports the inverted checked value, and the
     * Switch reports its own change through the same callback. The caller therefore owns the state
     * and must feed the new value back through checked.
     */
    @Composable
    @OptIn(ExperimentalMaterial3Api::class)
    fun SwitchPreference(
        title: String,
        summary: String?,
        checked: Boolean,
        onCheckedChange: (Boolean) -> Unit,
    ) {
        Row(Modifier.fillMaxWidth()
            .clickable(onClick = { onCheckedChange.invoke(!checked) })
            .padding(all = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the texts all the width the Switch leaves, which pushes the Switch
            // to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, style = MaterialTheme.typography.titleMedium)
                // A null or empty summary leaves just the title line.
                if (!summary.isNullOrEmpty()) {
                    Text(text = summary, style = MaterialTheme.typography.bodyMedium)
                }
            }
            Switch(
                checked = checked, onCheckedChange = onCheckedChange
            )
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SettingsContent()
        }

    }
}
