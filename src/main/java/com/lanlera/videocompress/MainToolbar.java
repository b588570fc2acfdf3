/*
 * Keeps the toolbar in step with the VIP state. On attach it posts one update with the current VIP
 * flag and adds a VipStateObserver to VipManager.listeners; the update and the observer share one
 * AtomicBoolean and one ViewCallback. vipStateListener is read at attach time, so set it before
 * attaching for it to apply. Losing window focus removes any pending refreshTask.
 */
package com.lanlera.videocompress;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

import com.lanlera.videocompress.callbacks.StateRunnable;
import com.lanlera.videocompress.callbacks.ViewCallback;

import com.lanlera.videocompress.vip.VipManager;
import com.lanlera.videocompress.vip.VipStateChangedListener;
import com.lanlera.videocompress.vip.VipStateObserver;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MainToolbar extends Toolbar {

  public static final int INITIAL_STATE = 0;

  public VipStateChangedListener vipStateListener;
  /**
   * Each run reads VipManager.state afresh and applies it through a new ViewCallback.
   */
  public final Runnable refreshTask = () -> new ViewCallback(this).invoke(VipManager.state.isVip());

  public MainToolbar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    // A new holder and observer are made on every attach, so a reattached toolbar does not reuse
    // the earlier ones.
    AtomicBoolean holder = new AtomicBoolean();
    VipStateChangedListener listener = vipStateListener;
    ViewCallback onChange = new ViewCallback(this);
    // post defers the first update until the view's message queue runs it, after attachment has
    // finished.
    post(new StateRunnable(VipManager.state.isVip(), holder, onChange));
    VipStateObserver stateCallback = new VipStateObserver(holder, this, onChange, listener);
    VipManager.listeners.add(stateCallback);
    // The observer leaves the list again when the toolbar is detached.
    addOnAttachStateChangeListener(stateCallback);
  }

  @Override
  public final void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    if (!hasWindowFocus) {
      removeCallbacks(refreshTask);
    }
  }

  public final void setVipStateChangedListener(VipStateChangedListener listener) {
    vipStateListener = listener;
  }
}
