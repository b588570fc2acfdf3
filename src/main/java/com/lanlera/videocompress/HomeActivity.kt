/*
 * Hosts the Compose home screen and runs the startup checks and prompts around it. onCreate
 * installs the splash screen, checks the installed package in setupThemeConfiguration and starts a
 * Remote Config fetch. It exits the process early when a stored blacklist flag is set or AppPrefs
 * is invalid. Next it feeds purchase state into HomeViewModel through PurchaseStateTask and a
 * BillingListener registered with BillingManager, sets the Compose content and launches startup
 * work. The composables observe LiveData from the view model, onStart may show a rating prompt,
 * and remindUpgrade may open the store or show an update dialog.
 */
package com.lanlera.videocompress

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.lanlera.videocompress.components.TabContainer
import com.lanlera.videocompress.home.AlphaEffect
import com.lanlera.videocompress.home.AppPrefs
import com.lanlera.videocompress.home.BarContent
import com.lanlera.videocompress.home.BaseActivity
import com.lanlera.videocompress.home.BillingListener
import com.lanlera.videocompress.home.ConfigFetchListener
import com.lanlera.videocompress.home.DialogKeyListener
import com.lanlera.videocompress.home.GridContent
import com.lanlera.videocompress.home.HomeContent
import com.lanlera.videocompress.home.HomeViewModel
import com.lanlera.videocompress.home.KeyframesBuilder
import com.lanlera.videocompress.home.LaunchTask
import com.lanlera.videocompress.home.LauncherCallback
import com.lanlera.videocompress.home.MenuItemContent
import com.lanlera.videocompress.home.PurchaseCallback
import com.lanlera.videocompress.home.PurchaseStateTask
import com.lanlera.videocompress.home.RateDialog
import com.lanlera.videocompress.home.RatePrefs
import com.lanlera.videocompress.home.SplashKeepCondition
import com.lanlera.videocompress.home.StartupTask
import com.lanlera.videocompress.home.TabBarContent
import com.lanlera.videocompress.home.TitleActions
import com.lanlera.videocompress.home.TitleText
import com.lanlera.videocompress.observer.ListenerCleanup
import com.lanlera.videocompress.process.ProcessingActivity
import com.lanlera.videocompress.purchase.BillingManager
import com.lanlera.videocompress.util.AppContext
import com.lanlera.videocompress.util.AppHandler
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

open class HomeActivity : BaseActivity() {
    var mode = 0
    /**
     * Both launchers share LauncherCallback and are told apart by the first argument, 0 or 1. They
     * are registered at construction because registerForActivityResult must be called before the
     * activity is started.
     */
    val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), LauncherCallback(0, this))
    val contentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), LauncherCallback(1, this))
    val viewModel: HomeViewModel by viewModels()

    @Composable
    fun ContentSection(modifier: Modifier) {
        // The grid content is remembered per activity, as the composer cached it.
        val gridContent = remember(this) { GridContent(this) }
        // The grid always has two columns, whatever the screen width.
        LazyVerticalGrid(columns = GridCells.Fixed(2), modifier = modifier, content = gridContent)
    }

    @Composable
    fun MenuItem(
        name: String,
        icon: Int,
        containerColor: Color,
        iconColor: Color,
        highlighted: Boolean = false,
        onClick: () -> Unit,
    ) {
        ElevatedCard(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors(containerColor = containerColor),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 4.dp),
        ) {
            MenuItemContent(icon, iconColor, name, highlighted)
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun AnimatedTitle(name: String) {
        val titleVisibleData = viewModel.titleVisible
        // Seeded with the LiveData's current value, so the first frame shows it instead of waiting
        // for an emission.
        val titleVisible = titleVisibleData.observeAsState(titleVisibleData.value)
        val purchasedData = viewModel.purchased
        val purchased = purchasedData.observeAsState(purchasedData.value)
        // The 0.7 target is created once, so it keeps its value across recompositions.
        val alphaTargetState = remember { mutableStateOf(0.7f) }
        val keyframesBuilder = remember { KeyframesBuilder() }
        // The animation repeats forever and reverses direction on each cycle, using keyframes from
        // KeyframesBuilder. The resulting alpha state is handed to BarContent in the navigation
        // icon slot.
        val alpha = animateFloatAsState(
            alphaTargetState.value,
            infiniteRepeatable(keyframes(keyframesBuilder), RepeatMode.Reverse),
            label = "BillingAnim"
        )
        val colorScheme = MaterialTheme.colorScheme
        TopAppBar(
            title = { TitleText(name) },
            navigationIcon = { BarContent(this, titleVisible, alpha, purchased) },
            actions = { TitleActions(this@HomeActivity) },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = colorScheme.primary,
                titleContentColor = colorScheme.onPrimary
            )
        )
        val effect = remember { AlphaEffect(alphaTargetState) }
        // Keyed on Unit, this effect starts once when the title enters composition and is
        // cancelled when it leaves. AlphaEffect holds the same target state that drives the
        // animation above.
        LaunchedEffect(Unit, block = effect)
    }

    @Composable
    fun TabBar() {
        val processingData = viewModel.processing
        val isProcessing = processingData.observeAsState(processingData.value)
        // Unlike AnimatedTitle, these two states start as false until their LiveData emits.
        val purchased = viewModel.purchased.observeAsState(false)
        val statusEnabled = viewModel.statusEnabled.observeAsState(false)
        TabContainer.render(false, false) {
            TabBarContent(this@HomeActivity, purchased, statusEnabled, isProcessing)
        }
    }

    /**
     * The intent targets the Play Store app by package. If that app is missing, startActivity
     * throws, the exception is printed and nothing opens.
     */
    fun openMarketPage(packageName: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=$packageName")
            intent.setPackage("com.android.vending")
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Captured before installSplashScreen, so SplashKeepCondition measures time from the start
        // of onCreate.
        val time = System.currentTimeMillis()
        val splashScreen = installSplashScreen()
        // A recreated activity is never treated as a user launch for the splash condition. A fresh
        // launch defaults to true when the extra is absent.
        val isUserLaunch = if (savedInstanceState == null) {
            intent.getBooleanExtra("key_is_user_launch", true)
        } else {
            false
        }
        splashScreen.setKeepOnScreenCondition(SplashKeepCondition(time, isUserLaunch))
        super.onCreate(savedInstanceState)

        // Runs before any content is set and can end the process.
        setupThemeConfiguration(this)
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // The remote config is fetched from the server at most once per hour. Values from
        // R.xml.config apply until a fetch is activated.
        val configSettings =
            FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600L)
                .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.config)
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this, ConfigFetchListener(remoteConfig, this))

        if (AppPrefs.getInstance(AppContext.get()).prefs.getBoolean("gaid_in_blacklist", false) || !AppPrefs.isValid) {
            finish()
            System.exit(0)
            // Reached only if System.exit returns, which it is not expected to do.
            throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
        }
        val dtt = PurchaseCallback(this)
        viewModel.host = this
        // True when a purchase is already recorded, and passed on to PurchaseStateTask.
        val needDelay = BillingManager.isPurchased()
        val runnable = PurchaseStateTask(viewModel, needDelay, dtt)
        // Posting defers the purchase-state task until after onCreate returns.
        AppHandler.handler.post(runnable)
        val billingClient = BillingListener(viewModel, dtt)
        BillingManager.listeners.add(billingClient)
        // ListenerCleanup observes this lifecycle and receives the same listener instance that was
        // added to BillingManager.
        lifecycle.addObserver(ListenerCleanup(billingClient))
        setContent { HomeContent(this) }
        // ProcessingActivity opens on top whenever CompressService.currentTask is set.
        if (CompressService.currentTask != null) {
            val targetIntent = Intent(this, ProcessingActivity::class.java)
            startActivity(targetIntent)
        }
        // StartupTask runs on the IO dispatcher. It is cancelled with lifecycleScope when the
        // activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO, block = StartupTask(this))
        remindUpgrade()
        if (intent.getBooleanExtra("key_is_user_launch", true)) {
            val runnable = LaunchTask(this)
            // When the extra is absent, the launch counts as a user launch, and LaunchTask runs
            // 300 ms later.
            AppHandler.handler.postDelayed(runnable, 300)
        }
    }

    /** The update reminder: a pushed "needUpdate" opens the store; a newer stored version asks. */
    fun remindUpgrade() {
        // On the pushed-update path the version string is parsed with toLong. A non-numeric value
        // throws and is caught, so nothing is stored and the store does not open. A missing
        // versionCode does nothing.
        if (intent.hasExtra("needUpdate")) {
            val versionCode = intent.getStringExtra("versionCode")
            versionCode?.let {
                try {
                    val prefs = AppPrefs.getInstance(AppContext.get())
                    prefs.editor.putLong("LatestVersionCode", it.toLong()).apply()
                    openMarketPage(packageName)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            val latestVersionCode = AppPrefs.getInstance(AppContext.get()).prefs.getLong("LatestVersionCode", 0L)

            // Only a stored code above 99 triggers the reminder, so the default of 0 never does.
            if (latestVersionCode > 99L) {
                val remindUpgradeTime =
                    AppPrefs.getInstance(AppContext.get()).prefs.getLong("LastRemindUpgradeTime", 0L)
                val currentTime = System.currentTimeMillis()
                // 172800000 ms is 48 hours. A reminder at 10:00 allows the next one after 10:00
                // two days later. The second test re-arms the reminder if the clock is set back
                // before the stored time.
                if (
                    (currentTime - remindUpgradeTime > 172800000L) || (currentTime < remindUpgradeTime)
                ) {
                    // The time is stored before the dialog shows, so dismissing the dialog still
                    // waits out the full interval.
                    AppPrefs.getInstance(AppContext.get()).editor.putLong(
                        "LastRemindUpgradeTime",
                        System.currentTimeMillis()
                    ).apply()

                    val alertDialog = AlertDialog.Builder(this@HomeActivity)
                    alertDialog.setOnKeyListener(DialogKeyListener())
                    alertDialog.setTitle(R.string.app_name)
                    alertDialog.setMessage(R.string.error_version_not_supported)
                    alertDialog.setPositiveButton(R.string.upgrade_button_text) { _, _ ->
                        openMarketPage(packageName)
                    }
                    // A null listener means the button only dismisses the dialog.
                    alertDialog.setNegativeButton(R.string.do_later, null)
                    alertDialog.show()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        showRatePrompt()
    }

    fun showRatePrompt() {
        if (!isFinishing) {
            // Shows the rating dialog at most twice, a day apart, once the app has been installed for five minutes
            val lastShowTime = RatePrefs.lastShowTime
            val showCount = RatePrefs.showCount
            val rated = RatePrefs.rated
            val currentTime = System.currentTimeMillis()
            if (showCount < 2 &&
                currentTime - AppContext.get().packageManager
                    .getPackageInfo(AppContext.get().packageName, PackageManager.GET_CONFIGURATIONS).firstInstallTime > 300000L &&
                currentTime - lastShowTime > 86400000L &&
                !rated
            ) {
                RateDialog(this).show()
                // The counter update runs as a transaction. pending is cleared and the flag is
                // set, and if a transaction is already open an IllegalAccessException is thrown
                // before either field changes.
                val count = RatePrefs.showCount
                RatePrefs.pending.clear()
                if (RatePrefs.inTransaction.getAndSet(true)) {
                    throw IllegalAccessException("Please end the last transaction first")
                }
                // For example, a showCount of 1 becomes 2, which fails the showCount < 2 test on
                // every later start.
                RatePrefs.showCount = count + 1
                RatePrefs.lastShowTime = System.currentTimeMillis()
                RatePrefs.endTransaction()
            }
        }
    }

    override fun onStatusChanged(enabled: Boolean) {
        // LiveData.setValue must be called on the main thread.
        viewModel.statusEnabled.value = enabled
    }

    companion object {

        // Exits the process when the APK's resources.arsc or classes3.dex does not have the expected size
        @JvmStatic
        fun setupThemeConfiguration(context: Context) {
            // ZipEntry.size returns -1 when the size is unknown, which also fails the comparison
            // and exits. Any exception, such as the package file failing to open, exits too. The
            // file is closed only when both checks pass, because exitProcess does not return.
            try {
                val pkgPath = context.packageCodePath
                val apkFile = ZipFile(pkgPath)

                val resourcesEntry = apkFile.getEntry("resources.arsc")
                if (resourcesEntry == null) {
                    exitProcess(0)
                } else if (resourcesEntry.size.toInt() != 1776452) {
                    exitProcess(0)
                }

                val dexEntry = apkFile.getEntry("classes3.dex")
                if (dexEntry == null) {
                    exitProcess(0)
                } else if (dexEntry.size.toInt() != 8347092) {
                    exitProcess(0)
                }

                apkFile.close()
            } catch (e: Exception) {
                exitProcess(0)
            }
        }
    }
}
