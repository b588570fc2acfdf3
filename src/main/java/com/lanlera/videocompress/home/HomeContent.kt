/*
 * Compose pieces of the home screen that HomeActivity puts together. The scaffold places
 * HomeActivity's title, tab bar and content. The functions here fill in a tile's body, the premium
 * button, the settings action and the bottom status row. State comes in as State values read
 * during composition, so each piece redraws when those values change. A screen opened by class
 * name is first checked with GridContent.isInApp, so a screen that does not resolve gets no button
 * or tap target.
 */
package com.lanlera.videocompress.home

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanlera.billing.BillingActivity
import com.lanlera.videocompress.HomeActivity
import com.lanlera.videocompress.R
import com.lanlera.videocompress.theme.AppTheme

/** The home screen: title bar, tools grid and the bar at the bottom. */
@Composable
fun HomeContent(activity: HomeActivity) {
    AppTheme(false, false) {
        // The content first takes the scaffold's padding, so it does not sit under the top or
        // bottom bar, and then 8 dp of its own.
        Scaffold(
            topBar = { activity.AnimatedTitle(stringResource(R.string.app_name)) },
            bottomBar = { activity.TabBar() },
        ) { padding ->
            activity.ContentSection(Modifier.padding(padding).fillMaxSize().padding(8.dp))
        }
    }
}

/** A tile's body: the tool's icon in its colour over its name; the highlighted tool's name is bold. */
@Composable
fun ColumnScope.MenuItemContent(icon: Int, iconColor: Color, name: String, highlighted: Boolean) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 20.dp, horizontal = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The name text below gives the tile its meaning, so the icon has no description of its
        // own.
        Icon(painterResource(icon), contentDescription = null, tint = iconColor, modifier = Modifier.size(40.dp))
        Text(
            name,
            modifier = Modifier.padding(top = 8.dp),
            textAlign = TextAlign.Center,
            fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Normal
        )
    }
}

@Composable
fun TitleText(name: String) {
    Text(name)
}

/** The title bar's navigation icon: the premium screen, pulsing, while the user has not paid. */
@Composable
fun BarContent(activity: HomeActivity, titleVisible: State<Boolean?>, alpha: State<Float>, purchased: State<Boolean?>) {
    // A null value counts as visible and unpaid. The button hides only when titleVisible is false
    // or purchased is true, so a state that is not yet known still shows it.
    if (titleVisible.value != false && purchased.value != true) {
        // Reading alpha.value here makes the button redraw each time the pulse animation changes
        // the value.
        TextButton(
            onClick = { activity.startActivity(Intent(activity, BillingActivity::class.java)) },
            modifier = Modifier.alpha(alpha.value)
        ) {
            Text(stringResource(R.string.premium), color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
        }
    }
}

/** The title bar's actions: the settings screen, when it is in the app. */
@Composable
fun RowScope.TitleActions(activity: HomeActivity) {
    // The settings screen is named by class string, not class reference, so the action shows only
    // when that activity resolves in this package.
    val settings = "com.lanlera.videocompress.ui.SettingsActivity"
    if (GridContent.isInApp(activity, settings)) {
        TextButton(onClick = { activity.startActivity(Intent().setClassName(activity, settings)) }) {
            Text(stringResource(R.string.settings), color = MaterialTheme.colorScheme.onPrimary)
        }
    }
}

/**
 * The bottom bar: a running compression (tap: its progress screen), the media access the tools
 * need (tap: ask for it) and the premium state.
 */
@Composable
fun RowScope.TabBarContent(activity: HomeActivity, purchased: State<Boolean?>, statusEnabled: State<Boolean?>, isProcessing: State<Boolean?>) {
    val processing = "com.lanlera.videocompress.process.ProcessingActivity"
    Row(Modifier.weight(1f).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        when {
            // Branch order sets priority: a running compression comes before the access notice,
            // which comes before the ready text. If processing is true but ProcessingActivity does
            // not resolve, the access check runs instead.
            isProcessing.value == true && GridContent.isInApp(activity, processing) -> Text(
                stringResource(R.string.compressing_now),
                Modifier.clickable { activity.startActivity(Intent().setClassName(activity, processing)) }
            )

            statusEnabled.value != true -> Text(
                stringResource(R.string.media_access_needed),
                Modifier.clickable {
                    // Mode 0 makes LauncherCallback skip the video picker after a grant, because
                    // no tool was chosen.
                    activity.mode = 0
                    activity.requestPermissionLauncher.launch(activity.mediaPermission)
                }
            )

            else -> Text(stringResource(R.string.home_ready))
        }
    }
    // This label sits outside the weighted row, so the row takes the remaining width and the label
    // keeps its own width at the end of the bar.
    if (purchased.value == true) Text(stringResource(R.string.ads_removed), fontWeight = FontWeight.Bold)
}
