/*
 * Shows the real-name layout, logs its creation, passes itself to c.z on every resume, and starts
 * another copy of itself from a view callback.
 */
package com.norvinor.realname;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cydanix.wow.R;

public class AiwuRealNameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("king_log","onCreate");
        setContentView(R.layout.activity_aiwu_real_name);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called on each resume, not only at creation, so c.z gets this activity again whenever it
        // returns to the foreground.
        c.z(this);
    }

    public void onTestEvent(View v){
        // Launches this same activity class again from the view event.
        startActivity(new Intent(this, AiwuRealNameActivity.class));
    }
}
