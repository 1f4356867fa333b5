package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import cl.json.RNSharePackage;
import cn.reactnative.modules.update.UpdatePackage;
import com.zoontek.rnbootsplash.RNBootSplashPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The packages of the autolinked npm dependencies (react-native-bootsplash, react-native-share,
 * react-native-update) after React Native's own MainReactPackage. React Native's autolinking
 * generates this class in an app build; this project keeps it with its sources.
 */
public class PackageList {
  private final ReactNativeHost reactNativeHost;

  public PackageList(ReactNativeHost reactNativeHost) {
    this.reactNativeHost = reactNativeHost;
  }

  /** A new, mutable list on every call, so that the app can add its own packages. */
  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new RNBootSplashPackage(),
      new RNSharePackage(),
      new UpdatePackage()
    ));
  }
}
