package com.applovin.mediation;

import android.app.Activity;

/** An activity named like the AppLovin MAX debugger's, over which the hatch shows nothing. */
public class MaxDebuggerActivity extends Activity {
}
