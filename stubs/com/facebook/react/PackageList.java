// Stand-in for React Native's generated PackageList: the autolinked packages of the app's npm
// dependencies, here the WebRTC module's.
package com.facebook.react;

import android.app.Application;
import com.oney.WebRTCModule.WebRTCModulePackage;
import java.util.ArrayList;

public class PackageList {
    public PackageList(Application application) {}

    public ArrayList<ReactPackage> getPackages() {
        ArrayList<ReactPackage> packages = new ArrayList<>();
        // Unlike React Native's generated list, no MainReactPackage comes before the autolinked
        // packages here.
        packages.add(new WebRTCModulePackage());
        return packages;
    }
}
