package io.dcloud.application;

import android.app.Application;

/**
 * Stand-in for the uni-app runtime's Application, a host program that can't be had here. Plain: the
 * runtime's own setup is not rebuilt.
 */
public class DCloudApplication extends Application {
}
