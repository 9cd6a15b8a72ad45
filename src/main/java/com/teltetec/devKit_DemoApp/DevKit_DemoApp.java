/*
 * Android Application subclass that adds no fields or behaviour beyond the platform base class.
 */
package com.teltetec.devKit_DemoApp;

import android.app.Application;

public class DevKit_DemoApp extends Application {

}
