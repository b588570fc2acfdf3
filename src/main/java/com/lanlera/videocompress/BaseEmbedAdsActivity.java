package com.lanlera.videocompress;

import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

/**
 * Adds a 300×250 dp MREC ad to a second container, separate from the banner container.
 */
public abstract class BaseEmbedAdsActivity extends BaseActivity {

    private MaxAdView mrecView;
    private ViewGroup mrecContainer;

    /**
     * reloadRunnable reloads the MREC into the last container. It is removed in onDestroy and
     * hideMrecAd so it cannot run afterwards.
     */
    private Handler handler = new Handler();
    Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            showMrecAd(mrecContainer);
        }
    };


    /**
     * Each call creates a new view, destroying the one before. The view is placed in the container
     * only once it has loaded, and a load failure clears the container. At density 3 the size is
     * 900×750 px.
     */
    private void loadMrecAd() {
        if (mrecView != null) {
            mrecView.destroy();
        }
        mrecView = new MaxAdView("fe6c643af42cf9bb", MaxAdFormat.MREC, this);
        mrecView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd maxAd) {

            }

            @Override
            public void onAdCollapsed(MaxAd maxAd) {

            }

            @Override
            public void onAdLoaded(MaxAd maxAd) {
                mrecContainer.removeAllViews();
                mrecContainer.addView(mrecView);
            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {

            }

            @Override
            public void onAdHidden(MaxAd maxAd) {

            }

            @Override
            public void onAdClicked(MaxAd maxAd) {
                AppConfig.getInstance(context).recordAdClick();
            }

            @Override
            public void onAdLoadFailed(String s, MaxError maxError) {
                hideMrecAd();
            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {

            }
        });
        int width = AppLovinSdkUtils.dpToPx(this, 300);
        int height = AppLovinSdkUtils.dpToPx(this, 250);
        mrecView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        mrecView.setBackgroundColor(getColor(R.color.blue_gray_50));
        mrecView.loadAd();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(reloadRunnable);
        if (mrecView != null) {
            mrecView.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideAdsIfNotAllowed(mrecContainer);
    }

    /**
     * Remembers the container because the load listener and reloadRunnable use it later.
     */
    public void showMrecAd(ViewGroup mrecContainer) {
        this.mrecContainer = mrecContainer;
        loadMrecAd();
    }

    public void hideMrecAd() {
        if (null != mrecContainer) {
            mrecContainer.removeAllViews();
        }
        handler.removeCallbacks(reloadRunnable);
    }
}
