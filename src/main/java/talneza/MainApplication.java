/*
 * Application subclass that loads the native msaoaidsec library after the parent class's setup.
 */
package talneza;

import io.dcloud.application.DCloudApplication;

public class MainApplication extends DCloudApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        System.loadLibrary("msaoaidsec");
    }
}
