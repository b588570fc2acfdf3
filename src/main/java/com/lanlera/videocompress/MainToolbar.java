package com.lanlera.videocompress;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.view.menu.f_2;
import androidx.appcompat.widget.Toolbar;

import callbacks.StateRunnable;
import callbacks.ViewCallback;

import com.applovin.adview.a_2;

import support.CallTracker;

import vip.VipManager;
import vip.VipStateChangedListener;
import vip.VipStateObserver;

public final class MainToolbar extends Toolbar {

  public static final int INITIAL_STATE = 0;

  public VipStateChangedListener vipStateListener;
  public final a_2 refreshTask = new a_2(this, 27);

  public MainToolbar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    CallTracker holder = new CallTracker(13);
    // The listener is read once here, so a listener set after attaching reaches the observer only
    // on the next attach.
    VipStateChangedListener listener = vipStateListener;
    ViewCallback onChange = new ViewCallback(this, 11);
    // Posted so the current VIP state is applied on a later main-thread pass, after attaching has
    // finished.
    post(new StateRunnable(VipManager.state.isVip(), this, holder, onChange, 10));
    VipStateObserver stateCallback = new VipStateObserver(holder, this, onChange, listener);
    // Each attach adds a new observer to the shared VipManager list.
    VipManager.listeners.add(stateCallback);
    addOnAttachStateChangeListener(new f_2(stateCallback, 2));
  }

  @Override
  public final void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    if (!hasWindowFocus) {
      // Losing focus cancels a pending refreshTask so it cannot run while the window is unfocused.
      removeCallbacks(refreshTask);
    }
  }

  public final void setVipStateChangedListener(VipStateChangedListener listener) {
    vipStateListener = listener;
  }
}
