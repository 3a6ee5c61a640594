package nz.fenroto.hexawordgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: the launcher loads sounds, words and bitmaps, then lands on the menu. Run alone, it is
 * the app's start in its host (README).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashLoadsTheGameThenLandsOnTheMenu() throws Exception {
        // the user leaves during the splash and comes back; loading goes on
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup()
                .pause().stop().restart().start().resume().get();
        // Loading carries on while the test sleeps; poll every 50 ms, up to 60 s, until the splash
        // finishes itself.
        for (int waited = 0; !splash.isFinishing() && waited < 60000; waited += 50) {
            Thread.sleep(50);
            AppSteps.idle();
        }
        // A full bar, a loaded bitmap and a loaded sound show that all three loads completed, not
        // just that the splash ended.
        assertEquals(100, ((ProgressBar) splash.findViewById(R.id.progressBar1)).getProgress());
        assertNotNull(BaseActivity.getBitmapDescriptor("zsel").getCounterpart().getImg());
        assertNotNull(BaseActivity.getSoundMap().get("beep2"));

        SelectTypeActivity menu = AppSteps.open(splash, SelectTypeActivity.class).get();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.basicButton).getVisibility());
    }

    @Test
    public void tappingTheLogoOpensTheMenuAtOnce() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Clicking the logo skips the wait: the splash finishes and starts the menu right away.
        splash.findViewById(R.id.iconButton).performClick();
        assertTrue(splash.isFinishing());
        assertEquals(SelectTypeActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
