package id.sylavo.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the app under Robolectric and the reading of the bridge's answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class UjiDasar {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** The data of a successful answer. */
    static JSONObject data(JSONObject jawab) throws Exception {
        assertTrue(String.valueOf(jawab), jawab != null && jawab.getBoolean("success"));
        return jawab.optJSONObject("data") == null ? new JSONObject() : jawab.getJSONObject("data");
    }

    /** The message of a rejected call. */
    static String galat(JSONObject jawab) throws Exception {
        assertFalse(jawab.toString(), jawab.getBoolean("success"));
        return jawab.getJSONObject("error").getString("message");
    }

    /** The next screen that the app opened. */
    static Intent layarBerikut() { return shadowOf(app()).getNextStartedActivity(); }
}
