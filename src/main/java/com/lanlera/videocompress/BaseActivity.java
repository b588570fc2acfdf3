/*
 * Base activity that other screens extend for ads, storage permission and sharing. onCreate must
 * run first: it sets context, which permission checks, AppConfig lookups and ad listeners all use,
 * and starts the AppLovin SDK if it is not yet initialized. setupRemoteConfig writes the static
 * AppConfig flags that loadBanner reads to pick either a MAX banner or an AdMob banner. Both kinds
 * go into adContainer, which onResume rechecks against AppConfig.canShowAds, while onPause,
 * onResume and onDestroy pause, resume or destroy the banner views. The permission field links
 * requestStoragePermission to onRequestPermissionsResult, and shareMedia turns a file path into a
 * content URI for a send chooser.
 */
package com.lanlera.videocompress;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.lanlera.videocompress.ads.InterstitialAdManager;
import com.lanlera.videocompress.util.IntBox;
import com.lanlera.videocompress.util.Logger;
import com.lanlera.videocompress.util.StorageUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    /**
     * Absolute path of the shared storage root, captured when the activity object is built.
     */
    protected String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Application context set in onCreate; null before that, so methods that use it must run after
     * onCreate.
     */
    protected Context context;
    protected AdView adView;
    protected ViewGroup adContainer;
    protected MaxAdView maxAdView;
    /**
     * Permission last asked for by requestStoragePermission; onRequestPermissionsResult compares
     * the returned permission against it.
     */
    private String permission;
    private String adMobUnitId;
    private String maxAdUnitId;

    /**
     * Looks up the MediaStore audio row whose DATA column equals the path and builds its content
     * URI from _ID, so id 42 gives EXTERNAL_CONTENT_URI/42. Returns null when the cursor is null
     * or empty, or when its first row's path differs.
     */
    private Uri findAudioUri(String audioPath) {
        Cursor cr = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.DATA + "=?", new String[]{audioPath}, MediaStore.Audio.Media.TITLE_KEY);
        Uri uri = null;
        // Only the first row is used, and its path is compared again before its id is trusted.
        if (cr != null && cr.moveToFirst()
                && audioPath.equals(cr.getString(cr.getColumnIndex(MediaStore.Audio.Media.DATA)))) {
            int id = cr.getInt(cr.getColumnIndex(MediaStore.Audio.Media._ID));
            uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
        }
        return uri;
    }

    /**
     * Works like findAudioUri but queries the video table, ordered by TITLE, and returns null when
     * no row's path matches exactly.
     */
    private Uri findVideoUri(String videoPath) {
        Cursor cr = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media.DATA + "=?", new String[]{videoPath}, MediaStore.Video.Media.TITLE);
        Uri uri = null;
        if (cr != null && cr.moveToFirst()
                && videoPath.equals(cr.getString(cr.getColumnIndex(MediaStore.Video.Media.DATA)))) {
            int id = cr.getInt(cr.getColumnIndex(MediaStore.Video.Media._ID));
            uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
        }
        return uri;
    }


    /**
     * Reads the gaid_black_list parameter as JSON, takes its "gaids" string and checks whether the
     * locally stored gaid appears in it. Returns false when the parameter, the gaids string or the
     * local gaid is empty, or when the JSON lacks the key or does not parse.
     */
    private boolean isGaidBlacklisted(FirebaseRemoteConfig firebaseRemoteConfig) {
        String blackList = firebaseRemoteConfig.getString("gaid_black_list");
        Logger.debug("updateRemoteConfig", "blackList= " + blackList);
        if (!TextUtils.isEmpty(blackList)) {
            try {
                JSONObject jsonObject = new JSONObject(blackList);
                String gaids = jsonObject.getString("gaids");
                String localGAID = AppConfig.getInstance(this.context).getGaid();
                Logger.debug("updateRemoteConfig", "gaids= " + gaids);
                Logger.debug("updateRemoteConfig", "localGAID= " + localGAID);
                if (!TextUtils.isEmpty(gaids) && !TextUtils.isEmpty(localGAID)) {
                    // This is a plain substring test, not a parse of list entries: with gaids
                    // "x1,y2" and local gaid "y2" it returns true.
                    return gaids.contains(localGAID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Replaces whatever the container holds with a new AdMob AdView, sizes it with createAdSize
     * and starts a load. The container's visibility is set only when the load succeeds.
     */
    private void loadAdMobBanner(String adMobUnitId, ViewGroup adContainer) {
        adContainer.removeAllViews();
        this.adContainer = adContainer;
        // Create an ad.
        adView = new AdView(this);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // On failure the view is destroyed and the field cleared, so onDestroy does not
                // destroy it a second time.
                if (null != adView) {
                    adView.destroy();
                    adView = null;
                }
            }


            @Override
            public void onAdLoaded() {
                // canShowAds is checked again here because the ad arrives asynchronously, and the
                // allowance may have changed since the request.
                if (AppConfig.getInstance(context).canShowAds()) {
                    adContainer.setVisibility(View.VISIBLE);
                } else {
                    adContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // Opening the ad counts as a click in AppConfig, the same counter the MAX listener
                // feeds.
                AppConfig.getInstance(context).recordAdClick();
            }

        });
        adView.setAdUnitId(adMobUnitId);
        adContainer.addView(adView);
        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(new AdRequest.Builder()
                .build());

    }

    /**
     * Called from loadBanner with the MAX unit id.
     */
    private void loadMaxBanner(String maxAdUnitId, ViewGroup adContainer) {
        // The container is cleared first so that repeated calls do not stack banners.
        adContainer.removeAllViews();
        this.adContainer = adContainer;
        // Create an ad.

        maxAdView = new MaxAdView(maxAdUnitId, this);

        maxAdView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd maxAd) {

            }

            @Override
            public void onAdCollapsed(MaxAd maxAd) {

            }

            @Override
            public void onAdLoaded(MaxAd maxAd) {
                if (AppConfig.getInstance(context).canShowAds()) {
                    adContainer.setVisibility(View.VISIBLE);
                } else {
                    adContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {

            }

            @Override
            public void onAdHidden(MaxAd maxAd) {

            }

            @Override
            public void onAdClicked(MaxAd maxAd) {
                // Clicks are counted in AppConfig; the other callbacks, including load failures,
                // do nothing.
                AppConfig.getInstance(context).recordAdClick();
            }

            @Override
            public void onAdLoadFailed(String s, MaxError maxError) {

            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {

            }
        });

        // Stretch to the width of the screen for banners to be fully functional
        int height = MaxAdFormat.BANNER.getAdaptiveSize(this).getHeight();
        // The adaptive height is in dp and is converted to pixels for the layout params: 50 dp at
        // density 3 gives 150 px.
        int heightPx = AppLovinSdkUtils.dpToPx(context, height);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx);
        params.gravity = Gravity.CENTER;

        maxAdView.setLayoutParams(params);
        maxAdView.setGravity(Gravity.CENTER);
        // Marks the banner as adaptive, to match the full-width, adaptive-height layout set above.
        maxAdView.setExtraParameter("adaptive_banner", "true");

        adContainer.addView(maxAdView);
        maxAdView.loadAd();

    }

    /**
     * Shown after a denial when the system advises against a rationale. OK opens this app's system
     * settings page; Cancel only dismisses the dialog.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.permission_request);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Ignores a null intent and otherwise starts it from the given activity.
     */
    public static void safeStartActivity(Activity activity, Intent intent) {
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Clears and hides the container when AppConfig disallows ads. A null container, as before any
     * banner is loaded, is skipped.
     */
    protected void hideAdsIfNotAllowed(ViewGroup adContainer) {
        if (!AppConfig.getInstance(this.context).canShowAds()) {
            if (null != adContainer) {
                adContainer.removeAllViews();
                adContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hook called by onRequestPermissionsResult after a grant. It is empty here, so subclasses
     * override it to continue the action that needed storage.
     */
    protected void onPermissionGranted(String permission) {


    }

    /**
     * Android 11 (API R) and later ask for read access, earlier versions for write access. Returns
     * true at once when the permission is already granted. Otherwise it starts a request with code
     * 0 and returns false, and the answer arrives later in onRequestPermissionsResult.
     */
    public boolean requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        int result = PermissionChecker.checkSelfPermission(context, permission);
        if (result != PermissionChecker.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, 0);
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Both banner kinds are destroyed and their fields cleared once the activity is gone.
        super.onDestroy();
        if (null != adView) {
            adView.destroy();
            adView = null;
        }
        if (null != maxAdView) {
            maxAdView.destroy();
            maxAdView = null;
        }
    }


    /**
     * Converts the display width from pixels to dp for AdMob's anchored adaptive size: 1080 px at
     * density 2.75 gives 392.7, truncated to 392 dp.
     */
    public AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        // The mediation provider is set before the initialization check.
        AppLovinSdk.getInstance(this).setMediationProvider("max");
        // Until initialization finishes, loadBanner loads no MAX banner, because it checks
        // isInitialized.
        if (!AppLovinSdk.getInstance(this).isInitialized()) {
            // Initialization happens once per process. Completion is broadcast as IntBox(3) so
            // subscribed screens can react.
            AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                    // AppLovin SDK is initialized, start loading ads
                    EventBus.getDefault().post(new IntBox(3));
                }
            });
        }

        // Called to obtain the shared interstitial manager early; the returned instance is not
        // kept.
        InterstitialAdManager.getInstance(context);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0, the one requestStoragePermission uses, is handled, and only the
        // first permission in the result is checked.
        if (requestCode == 0 && permissions != null && permissions.length > 0) {
            if (permission.equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
            } else {
                // When the system advises against a rationale, for example after the user chose
                // not to be asked again, the settings dialog is offered instead.
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                if (!showRationale) {
                    showPermissionDialog();
                }
            }
        }

    }

    /**
     * Fetched values are cached for at least 3600 seconds, so a fetch within an hour of the last
     * one is served from the cache.
     */
    protected void setupRemoteConfig() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // Set default Remote Config parameter values.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Read before the fetch starts so that loadBanner can choose a network from the active or
        // default values. The completion handler overwrites it.
        AppConfig.isAppLovinEnabled = firebaseRemoteConfig.getBoolean("is_applovin_enable");
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                if (task.isSuccessful()) {
                    // True only when activation changed the active values. The blacklist check
                    // reruns only in that case, while the other flags are copied on every
                    // successful fetch.
                    boolean updated = task.getResult();
                    AppConfig.maxAdClicksDaily = firebaseRemoteConfig.getLong("max_ad_clicks_daily");
                    AppConfig.canUseApp = firebaseRemoteConfig.getBoolean("can_use_app");
                    AppConfig.isAdmobPriority = firebaseRemoteConfig.getBoolean("is_admob_priority");
                    AppConfig.isAppLovinEnabled = firebaseRemoteConfig.getBoolean("is_applovin_enable");
                    long vcode = firebaseRemoteConfig.getLong("vcode");
                    AppConfig.getInstance(context).setRemoteVersionCode(vcode);
                    if (updated) {
                        AppConfig.getInstance(context).setGaidBlacklisted(isGaidBlacklisted(firebaseRemoteConfig));
                    }
                    Logger.debug("updateRemoteConfig", "Config params updated: " + updated + " " + AppConfig.maxAdClicksDaily + AppConfig.canUseApp);
                } else {
                    // On failure the AppConfig flags keep their previous values.
                    Logger.debug("updateRemoteConfig", "Config fetchAndActivate false ");
                }
            }
        });
    }

    /**
     * Stores the container and unit ids, then loads a MAX banner when AppLovin is enabled in
     * AppConfig and its SDK is initialized, or an AdMob banner when AppLovin is disabled. If
     * AppLovin is enabled but not yet initialized, nothing is loaded.
     */
    public void loadBanner(String adMobUnitId, String maxAdUnitId, ViewGroup adContainer) {
        this.adContainer = adContainer;
        this.adMobUnitId = adMobUnitId;
        this.maxAdUnitId = maxAdUnitId;

        if (AppConfig.isAppLovinEnabled) {
            if (AppLovinSdk.getInstance(this).isInitialized()) {
                loadMaxBanner(this.maxAdUnitId, adContainer);
            }
        } else {
            loadAdMobBanner(adMobUnitId, adContainer);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the MAX banner is paused here; its auto refresh restarts in onResume.
        if (null != maxAdView) {
            maxAdView.stopAutoRefresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks the allowance each time the screen returns, since AppConfig state may have
        // changed while it was hidden.
        hideAdsIfNotAllowed(adContainer);
        if (null != maxAdView) {
            maxAdView.startAutoRefresh();
        }
    }


    /**
     * Checks the same version-dependent permission as requestStoragePermission without asking for
     * it.
     */
    public boolean hasStoragePermission() {
        int state;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            state = PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            state = PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return state == PermissionChecker.PERMISSION_GRANTED;
    }


    /**
     * URI resolution order: the given URI if readable, then a MediaStore lookup by path, then a
     * FileProvider URI. If FileProvider throws, for example for a path outside its configured
     * roots, videoUri keeps its incoming value; with none, an error toast shows instead.
     */
    protected void shareMedia(String path, Uri videoUri, boolean audio) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (videoUri == null || !StorageUtils.isMediaUri(videoUri)) {
            Uri foundUri;
            if (audio) {
                foundUri = findAudioUri(path);
            } else {
                foundUri = findVideoUri(path);
            }
            if (null == foundUri) {
                try {
                    videoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
                } catch (Exception e) {
                    // Neither indexed nor under the provider's roots: there is nothing to send.
                    if (null == videoUri) {
                        Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            } else {
                videoUri = foundUri;
            }
        }


        Logger.d("ShareVideo", "uri=" + videoUri);
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        if (audio) {
            shareIntent.setType("audio/*");
        } else {
            shareIntent.setType("video/*");
        }
        // Gives the receiving app read access to the shared content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        safeStartActivity(this, Intent.createChooser(shareIntent, getString(R.string.share)));
    }

    /**
     * Opens this app's system details page, where its permissions can be changed. Any exception
     * from building or starting the intent is printed and ignored.
     */
    public void openAppSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
            safeStartActivity(this, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
