/*
 * Stand-in for React Native's ReactActivityDelegate: loading the app starts the application's
 * ReactHost with the activity; activity results go to the host.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    getReactHost().start(activity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactHost().onActivityResult(requestCode, resultCode, data);
  }

  private ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }
}
