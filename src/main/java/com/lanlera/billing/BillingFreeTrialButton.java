/*
 * A text view that starts hidden. The first time its window gains focus while the user is not VIP,
 * it launches a FreeTrialTask in the hosting ComponentActivity. Whenever focus is gained in VIP
 * state, it is hidden.
 */
package com.lanlera.billing;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.lanlera.videocompress.coroutine.Launcher;
import com.lanlera.videocompress.vip.FreeTrialTask;
import com.lanlera.videocompress.vip.VipManager;

public final class BillingFreeTrialButton extends AppCompatTextView {

  /**
   * Set before the search below, so a later focus gain never starts a second task, even if the
   * view stays GONE or no activity is found.
   */
  public boolean requested;

  public BillingFreeTrialButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setVisibility(View.GONE);
  }

  @Override
  public final void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    if (hasWindowFocus) {
      if (VipManager.state.isVip()) {
        setVisibility(View.GONE);
      } else if (getVisibility() == View.GONE && !requested) {
        requested = true;
        // Walk up the context chain to find the hosting activity.
        for (Context context = getContext(); context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
          if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // An Activity that is not a ComponentActivity ends the search without a launch, and
            // requested stays true.
            if (activity instanceof ComponentActivity) {
              Launcher.launchIn((ComponentActivity) activity, new FreeTrialTask(this, (ComponentActivity) activity));
            }
            return;
          }
        }
      }
    }
  }
}
