package com.xiaomi.billingclient.config;

import android.content.pm.ActivityInfo;

/**
 * Settings of the client. The pages' addresses point at this machine by default; a build for the
 * real payment service sets them to its pages.
 */
public class SdkDebugConfig {
    /** Logs debug lines and lets the pages be debugged. */
    public static boolean debug = false;

    /** The orientation the payment pages take, as an ActivityInfo screen orientation. */
    public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /** The page that carries out service requests, each named in its URL. */
    public static String serviceUrl = "http://localhost:8080/iap/service";

    /** The payment page. */
    public static String paymentUrl = "http://localhost:8080/iap/payment";

    /** The float panel's page. */
    public static String floatPanelUrl = "http://localhost:8080/iap/panel";
}
