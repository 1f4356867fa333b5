/*
 * Registers the audio module with React Native: each createNativeModules call builds a new
 * AudioManagerModule for the given context, and no view managers are supplied.
 */
package com.jalrodor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * AudioManager 模块的包注册类
 */
public class AudioManagerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new AudioManagerModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Empty because the module provides no UI views.
        return Collections.emptyList();
    }
}
