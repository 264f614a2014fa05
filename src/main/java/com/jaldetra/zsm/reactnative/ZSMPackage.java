/*
 * Registers native code with React Native: each module-list request returns one new
 * ZSMNativeModule built on the supplied context, and no views.
 */
package com.jaldetra.zsm.reactnative;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class ZSMPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new ZSMNativeModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The package adds no native UI components, so the view-manager list stays empty.
        return Collections.emptyList();
    }
}
