// Stand-in for React Native's host program (it cannot run here): only the members this app calls.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import androidx.annotation.Nullable;

/** Stand-in: starts the host for its activity with the main component. */
public class ReactActivityDelegate {
  private final @Nullable Activity mActivity;
  private final @Nullable String mMainComponentName;

  public ReactActivityDelegate(@Nullable Activity activity, @Nullable String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public @Nullable String getMainComponentName() {
    return mMainComponentName;
  }

  protected @Nullable Activity getPlainActivity() {
    return mActivity;
  }

  public ReactHost getReactHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactHost();
  }

  public void onCreate(@Nullable Bundle savedInstanceState) {
    getReactHost().start(mActivity, getMainComponentName());
  }

  public void onDestroy() {
    getReactHost().destroy();
  }

  public boolean onBackPressed() {
    return getReactHost().onBackPressed();
  }
}
