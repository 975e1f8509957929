package com.alnoren.checker1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Needs no server: the screen is only built, and nothing is clicked.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensLoginWithItsViews() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(a.getString(R.string.btn_login), ((Button) a.findViewById(R.id.btnLogin)).getText().toString());
        assertEquals(a.getString(R.string.hint_username), ((EditText) a.findViewById(R.id.etUsername)).getHint().toString());
        assertEquals(a.getString(R.string.remember_me), ((CheckBox) a.findViewById(R.id.cbRememberMe)).getText().toString());
        assertNotNull(a.findViewById(R.id.etPassword));
    }
}
