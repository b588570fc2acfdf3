package com.lanlera.videocompress

import B.a_2
import O.F_2
import O.H_2
import O.M
import P.f_2
import Q.I0_2
import Q.S_2
import Q.m_2
import Q.q_2
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.viewModels
import androidx.fragment.app.X_2
import com.bumptech.glide.d_2
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.lanlera.videocompress.process.ProcessService
import com.lanlera.videocompress.process.ProcessingActivity
import components.TabContainer
import d0.l_2
import home.AlphaEffect
import home.AppPrefs
import home.BarContent
import home.BaseActivity
import home.BillingListener
import home.ConfigFetchListener
import home.DialogKeyListener
import home.GridContent
import home.HomeContent
import home.HomeViewModel
import home.LaunchTask
import home.LauncherCallback
import home.MenuItemContent
import home.MenuItemRestart
import home.PurchaseCallback
import home.PurchaseStateTask
import home.RateDialog
import home.RatePrefs
import home.SectionRestart
import home.SplashKeepCondition
import home.StartupTask
import home.TabBarRestart
import home.TitleActions
import home.TitleText
import java.util.zip.ZipFile
import k0.J_2
import lambdas.KeyframesBuilder
import observer.ListenerCleanup
import purchase.BillingManager
import u.L
import u.V_2
import u.g_2
import u.o0_2
import util.AppContext
import util.AppHandler
import kotlin.system.exitProcess

open class HomeActivity : BaseActivity() {
    var mode = 0
    val requestPermissionLauncher = registerForActivityResult(X_2(2), LauncherCallback(0, this))
    val contentLauncher = registerForActivityResult(f.b_2(), LauncherCallback(1, this))
    val viewModel: HomeViewModel by viewModels()

    fun ContentSection(modifier: l_2, composer: m_2, changed: Int) {
        val composerImpl = composer as q_2
        composerImpl.Y(-1800280710)
        // Bits 0x6 of changed/dirty track modifier and bits 0x30 track this; 4 or 32 marks a
        // changed value, 2 or 16 an unchanged one.
        var dirty = if ((changed and 6) == 0) (if (composerImpl.f(modifier)) 4 else 2) or changed else changed
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composerImpl.h(this)) 32 else 16)
        }
        // 0x13 masked to 18 means both parameters are flagged unchanged and bit 0 is clear; only
        // then, and when D() is true, R() runs instead of the body.
        if ((dirty and 0x13) == 18 && composerImpl.D()) {
            composerImpl.R()
        } else {
            val columns = a_2(2)
            composerImpl.W(-1733601264)
            val invalid = composerImpl.h(this)
            var content = composerImpl.M()
            // GridContent is rebuilt when this is flagged changed or nothing is stored yet;
            // otherwise the stored one is reused.
            if (invalid || content === Q.l_2.a) {
                content = GridContent(this, 0)
                composerImpl.g0(content)
            }
            @Suppress("UNCHECKED_CAST")
            val gridContent = content as Function1<Any?, Unit>
            composerImpl.q(false)
            d_2.a(
                columns, modifier, null, null, false, null, null, null, false, gridContent,
                composerImpl, (dirty shl 3) and 0x70, 508
            )
        }
        val scope = composerImpl.u()
        if (scope != null) {
            // Tag 1 selects the ContentSection form of SectionRestart; AnimatedTitle stores tag 0.
            scope.d = SectionRestart(this, modifier, changed, 1)
        }
    }

    fun MenuItem(
        name: String,
        icon: Int,
        containerColor: Long,
        iconColor: Long,
        highlighted: Boolean,
        onClick: () -> Unit,
        composer: m_2,
        changed: Int,
        defaults: Int
    ) {
        val composerImpl = composer as q_2
        composerImpl.Y(-1832466175)
        var dirty = if ((changed and 6) == 0) (if (composerImpl.f(name)) 4 else 2) or changed else changed
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composerImpl.d(icon)) 32 else 16)
        }
        if ((changed and 0x180) == 0) {
            dirty = dirty or (if (composerImpl.e(containerColor)) 256 else 128)
        }
        if ((changed and 0xc00) == 0) {
            dirty = dirty or (if (composerImpl.e(iconColor)) 2048 else 1024)
        }
        val highlightedDefault = defaults and 0x10
        // Bit 0x10 of defaults means highlighted was not passed: its slot is marked 0x6000 and the
        // body forces it to false.
        if (highlightedDefault != 0) {
            dirty = dirty or 0x6000
        } else if ((changed and 0x6000) == 0) {
            dirty = dirty or (if (composerImpl.g(highlighted)) 16384 else 8192)
        }
        val dirtyAll =
            if ((0x30000 and changed) == 0) dirty or (if (composerImpl.h(onClick)) 131072 else 65536) else dirty
        var isHighlighted = highlighted
        // 74898 is 0x12492, meaning all six parameters are flagged unchanged.
        if ((dirtyAll and 0x12493) == 74898 && composerImpl.D()) {
            composerImpl.R()
        } else {
            if (highlightedDefault != 0) {
                isHighlighted = false
            }
            val fillModifier = androidx.compose.foundation.layout.c_2.c(d0.i.a, 1.0f)
            composerImpl.X(139558303)
            val contentColor = H_2.b(containerColor, composerImpl)
            val unspecified = k0.t_2.h
            val disabledContentColor = k0.t_2.b(contentColor, 0.38f)
            val colorScheme = composerImpl.k(H_2.a) as F_2
            var defaultColors = colorScheme.M
            // Default colours are built once per colour scheme and cached in colorScheme.M; later
            // calls reuse the cached value.
            if (defaultColors == null) {
                val defaultContainer = H_2.d(colorScheme, 35)
                val defaultContent = H_2.a(colorScheme, H_2.d(colorScheme, 35))
                val defaultDisabledContainer = J_2.k(
                    k0.t_2.b(H_2.d(colorScheme, f_2.a), 0.38f),
                    H_2.g(colorScheme, f_2.b)
                )
                val defaultDisabledContent = k0.t_2.b(H_2.a(colorScheme, H_2.d(colorScheme, 35)), 0.38f)
                defaultColors = O.q_2(
                    defaultContainer,
                    defaultContent,
                    defaultDisabledContainer,
                    defaultDisabledContent
                )
                colorScheme.M = defaultColors
            }
            val colors = defaultColors.a(containerColor, contentColor, unspecified, disabledContentColor)
            composerImpl.q(false)
            // (dirtyAll shr 15) and 0xe moves onClick's flags from bits 0x30000 down to the first
            // parameter slot.
            M.c(
                onClick, fillModifier, false, null, colors, M.h(4, composerImpl, 62), null,
                Y.b_2.c(-968628106, MenuItemContent(icon, iconColor, name, isHighlighted), composerImpl),
                composerImpl, ((dirtyAll shr 15) and 0xe) or 0x6000030
            )
        }
        val scope = composerImpl.u()
        if (scope != null) {
            scope.d = MenuItemRestart(
                this, name, icon, containerColor, iconColor, isHighlighted, onClick, changed, defaults
            )
        }
    }

    fun AnimatedTitle(name: String, composer: m_2, changed: Int) {
        val composerImpl = composer as q_2
        composerImpl.Y(830621346)
        val dirty = if ((changed and 6) == 0) (if (composerImpl.f(name)) 4 else 2) or changed else changed
        val dirtyAll = if ((changed and 0x30) == 0) dirty or (if (composerImpl.h(this)) 32 else 16) else dirty
        if ((dirtyAll and 0x13) == 18 && composerImpl.D()) {
            composerImpl.R()
        } else {
            val titleVisibleData = viewModel.titleVisible
            val titleVisible = T1.d_2.k0(titleVisibleData, titleVisibleData.d(), composerImpl, 0)
            val purchasedData = viewModel.purchased
            val purchased = T1.d_2.k0(purchasedData, purchasedData.d(), composerImpl, 0)
            composerImpl.W(-1433052182)
            // The 0.7 target is created only when nothing is stored, so it keeps its value across
            // recompositions.
            var alphaTarget = composerImpl.M()
            val empty: S_2 = Q.l_2.a
            if (alphaTarget === empty) {
                alphaTarget = Q.d_2.K(0.7f, S_2.f)
                composerImpl.g0(alphaTarget)
            }
            val alphaTargetState = alphaTarget as Q.X_2
            composerImpl.q(false)
            val floatValue = (alphaTargetState.value as Number).toFloat()
            composerImpl.W(-1433042554)
            var keyframes = composerImpl.M()
            if (keyframes === empty) {
                keyframes = KeyframesBuilder(2)
                composerImpl.g0(keyframes)
            }
            @Suppress("UNCHECKED_CAST")
            val keyframesBuilder = keyframes as Function1<Any?, Unit>
            composerImpl.q(false)
            val config = L()
            keyframesBuilder.invoke(config)
            val keyframesSpec = u.M(config)
            var spec: u.k_2 = u.S_2(keyframesSpec, 2, 0)
            // When spec is g_2.a, a replacement from u.d_2.o is cached and rebuilt only when the
            // 0.01 argument is flagged changed.
            if (spec === g_2.a) {
                composerImpl.W(1125598679)
                val thresholdChanged = composerImpl.c(0.01f)
                var springSpec = composerImpl.M()
                if (thresholdChanged || springSpec === empty) {
                    springSpec = u.d_2.o(0.0f, 0.01f, 3)
                    composerImpl.g0(springSpec)
                }
                spec = springSpec as V_2
                composerImpl.q(false)
            } else {
                composerImpl.W(1125708605)
                composerImpl.q(false)
            }
            val alpha = g_2.b(floatValue, o0_2.a, spec, 0.01f, "BillingAnim", null, composerImpl, 24576, 0)
            val title = Y.b_2.c(1259861606, TitleText(name, 1), composerImpl)
            val navigationIcon = Y.b_2.c(
                -1307960728,
                BarContent(this, titleVisible, alpha, purchased),
                composerImpl
            )
            val actions = Y.b_2.c(-532858863, TitleActions(this, 0), composerImpl)
            val localColorScheme: I0_2 = H_2.a
            O.g_2.b(
                title, null, navigationIcon, actions, null,
                M.n(
                    (composerImpl.k(localColorScheme) as F_2).a,
                    (composerImpl.k(localColorScheme) as F_2).b,
                    composerImpl
                ),
                composerImpl, 3462
            )
            composerImpl.W(-1432946670)
            var effect = composerImpl.M()
            if (effect === empty) {
                // The effect is created once and holds the same alphaTargetState used for the
                // animation above.
                effect = AlphaEffect(alphaTargetState, null)
                composerImpl.g0(effect)
            }
            @Suppress("UNCHECKED_CAST")
            val effectBlock = effect as Function2<Any?, Any?, Any?>
            composerImpl.q(false)
            Q.d_2.f(composerImpl, Unit, effectBlock)
        }
        val scope = composerImpl.u()
        if (scope != null) {
            scope.d = SectionRestart(this, name, changed, 0)
        }
    }

    fun TabBar(changed: Int, composer: m_2) {
        val composerImpl = composer as q_2
        composerImpl.Y(-1168426350)
        val dirty = if ((changed and 6) == 0) (if (composerImpl.h(this)) 4 else 2) or changed else changed
        // This is the only parameter, so (dirty and 3) == 2 means it is flagged unchanged.
        if ((dirty and 3) == 2 && composerImpl.D()) {
            composerImpl.R()
        } else {
            val processingData = viewModel.processing
            val isProcessing = T1.d_2.k0(processingData, processingData.d(), composerImpl, 0)
            val model = viewModel
            val initial = false
            val purchased = T1.d_2.k0(model.purchased, initial, composerImpl, 48)
            val statusEnabled = T1.d_2.k0(viewModel.statusEnabled, initial, composerImpl, 48)
            TabContainer.render(
                false,
                false,
                Y.b_2.c(1337500681, BarContent(this, purchased, statusEnabled, isProcessing, 1), composerImpl),
                composerImpl,
                384
            )
        }
        val scope = composerImpl.u()
        if (scope != null) {
            scope.d = TabBarRestart(this, changed, 0)
        }
    }

    fun openMarketPage(packageName: String) {
        try {
            // Targets the store app com.android.vending directly; any failure, including the app
            // being absent, is only logged.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=$packageName")
            intent.setPackage("com.android.vending")
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val time = System.currentTimeMillis()
        val splashScreen = if (Build.VERSION.SDK_INT >= 31) {
            q1.c_2(this)
        } else {
            p2.l_2(this)
        }
        splashScreen.b()
        // A recreated activity is never treated as a user launch, whatever the intent says.
        val isUserLaunch = if (savedInstanceState == null) {
            intent.getBooleanExtra("key_is_user_launch", true)
        } else {
            false
        }
        splashScreen.c(SplashKeepCondition(time, isUserLaunch))
        super.onCreate(savedInstanceState)

        setupThemeConfiguration(this)
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // Fetches are throttled to once per hour (3600 s); defaults from R.xml.config apply until
        // fetched values are activated.
        val configSettings =
            FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600L)
                .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.config)
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this, ConfigFetchListener(0, remoteConfig, this))

        // A blacklisted flag or invalid prefs end the process; the throw is reached only if
        // System.exit returns.
        if (AppPrefs.getInstance(AppContext.get()).prefs.getBoolean("gaid_in_blacklist", false) || !AppPrefs.isValid) {
            finish()
            System.exit(0)
            throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
        }
        val dtt = PurchaseCallback(3, this)
        viewModel.host = this
        val needDelay = BillingManager.isPurchased()
        val runnable = PurchaseStateTask(viewModel, needDelay, dtt, 0)
        AppHandler.handler.post(runnable)
        val billingClient = BillingListener(viewModel, dtt)
        // ListenerCleanup receives the same listener instance added to BillingManager.listeners
        // here.
        BillingManager.listeners.add(billingClient)
        a.a(ListenerCleanup(billingClient, 1))
        c.a_2.a(this, Y.a_2(1292688271, HomeContent(1, this), true))
        // ProcessingActivity opens on top whenever ProcessService.currentTask is set.
        if (ProcessService.currentTask != null) {
            val targetIntent = Intent(this, ProcessingActivity::class.java)
            startActivity(targetIntent)
        }
        l6.h_2.F(this, D5.N_2.a, StartupTask(this, null))

        if (intent.hasExtra("needUpdate")) {
            val versionCode = intent.getStringExtra("versionCode")
            // versionCode must parse as a Long: a missing value skips this block, and a
            // non-numeric one is logged before the store page opens.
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

            // Reminds only when the stored latest code exceeds 99, at most every 48 hours
            // (172800000 ms); a clock set back before the last reminder also re-arms it.
            if (latestVersionCode > 99L) {
                val remindUpgradeTime =
                    AppPrefs.getInstance(AppContext.get()).prefs.getLong("LastRemindUpgradeTime", 0L)
                val currentTime = System.currentTimeMillis()
                if (
                    (currentTime - remindUpgradeTime > 172800000L) || (currentTime < remindUpgradeTime)
                ) {
                    // The time is saved before the dialog is shown, so a dismissed dialog still
                    // counts as a reminder.
                    AppPrefs.getInstance(AppContext.get()).editor.putLong(
                        "LastRemindUpgradeTime",
                        System.currentTimeMillis()
                    ).apply()

                    val alertDialog = h.i(this@HomeActivity)
                    alertDialog.setOnKeyListener(DialogKeyListener())
                    alertDialog.setTitle(R.string.app_name)
                    alertDialog.setMessage(R.string.error_version_not_supported)
                    alertDialog.setPositiveButton(R.string.upgrade_button_text) { _, _ ->
                        openMarketPage(packageName)
                    }
                    alertDialog.setNegativeButton(R.string.do_later, null)
                    alertDialog.show()
                }
            }
        }

        // Unlike isUserLaunch above, this reads the intent even after recreation.
        if (intent.getBooleanExtra("key_is_user_launch", true)) {
            val runnable = LaunchTask(this, 0)
            AppHandler.handler.postDelayed(runnable, 300)
        }
    }

    override fun onStart() {
        super.onStart()
        if (!isFinishing) {
            // Shows the rating dialog at most twice, a day apart, once the app has been installed for five minutes
            val lastShowTime = RatePrefs.lastShowTime
            val showCount = RatePrefs.showCount
            val rated = RatePrefs.rated
            val currentTime = System.currentTimeMillis()
            if (showCount < 2 &&
                currentTime - AppContext.get().packageManager
                    .getPackageInfo(AppContext.get().packageName, 16384).firstInstallTime > 300000L &&
                currentTime - lastShowTime > 86400000L &&
                !rated
            ) {
                RateDialog(this).show()
                // showCount is read before the guard; getAndSet(true) throws if the flag is
                // already set when this block starts.
                val count = RatePrefs.showCount
                c5.a_2.b.clear()
                if (c5.a_2.a.getAndSet(true)) {
                    throw IllegalAccessException("Please end the last transaction first")
                }
                RatePrefs.showCount = count + 1
                RatePrefs.lastShowTime = System.currentTimeMillis()
                c5.a_2.a()
            }
        }
    }

    override fun onStatusChanged(enabled: Boolean) {
        viewModel.statusEnabled.g(enabled)
    }

    companion object {

        // Exits the process when the APK's resources.arsc or classes3.dex does not have the expected size
        @JvmStatic
        fun setupThemeConfiguration(context: Context) {
            try {
                val pkgPath = context.packageCodePath
                // An entry with an unknown size (-1) also fails the check, and any exception while
                // reading the APK exits as well.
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

                // The file is closed only on the success path; every failure path ends the
                // process.
                apkFile.close()
            } catch (e: Exception) {
                exitProcess(0)
            }
        }
    }
}
