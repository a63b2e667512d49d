/*
 * Starts AiwuRealNameActivity through resume and checks that exactly one "RealName" log entry
 * follows, and that clicking the first child of its content's first view starts the same activity
 * again.
 */
package com.norvinor.realname;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AiwuRealNameActivityTest {
    @Test
    public void checksOnResumeAndItsButtonOpensTheScreenAgain() {
        AiwuRealNameActivity activity = Robolectric.buildActivity(AiwuRealNameActivity.class).setup().get();
        assertEquals(1, ShadowLog.getLogsForTag("RealName").size());

        ViewGroup content = activity.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(AiwuRealNameActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
