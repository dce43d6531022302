package com.telmeno.naologger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.telmeno.naologger.views.AuthenticationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: the launcher, AuthenticationView, opens against the cloud replacement and its screen is saved as
 * target/launcher.png (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartTest {

    @Test
    public void launcherOpensWithTheSignInForm() throws Exception {
        AppTestSupport.startCloud();
        AuthenticationView view = Robolectric.buildActivity(AuthenticationView.class).setup().get();

        TextView user = view.findViewById(R.id.user_field);
        assertNotNull(user);
        File png = AppTestSupport.screenshot(view, "launcher.png");
        assertTrue(png.length() > 0);
    }
}
