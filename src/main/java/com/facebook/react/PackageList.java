/* The autolinked package list, as React Native's autolinking generates it for this app. */
package com.facebook.react;

import android.app.Application;
import java.util.ArrayList;
import java.util.Arrays;
import xyz.valvovik.device.ValvovikNativeModule;

public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
        () -> Arrays.asList(new ValvovikNativeModule())));
  }
}
