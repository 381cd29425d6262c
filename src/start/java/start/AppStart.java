package start;

import android.app.Activity;
import android.content.Intent;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.controller.activity.SplashActivity;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.AccountServer;
import stubs.AndroidHost;
import stubs.TreadClimberConsole;

/**
 * Starts the app from its launcher under Robolectric, with the stand-in account server and a
 * stand-in console holding a few workouts, and goes the way a new user goes: splash, tutorial,
 * the wizard's scan, the user number chosen on the console and its confirmation, then Home after
 * the first sync. Each screen reached is drawn to target/screens and named on the output.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final AndroidHost mHost = new AndroidHost();

    private Activity show(Activity activity) throws Exception {
        mHost.run(500);
        String name = activity.getClass().getSimpleName();
        System.out.println("Screen: " + name + " -> " + mHost.picture(activity, name));
        return activity;
    }

    @Test
    public void start() throws Exception {
        AccountServer server = new AccountServer();
        System.setProperty("bowflex.base_address", server.getBaseAddress());
        TreadClimberConsole console = new TreadClimberConsole("00:11:22:33:44:01", "TC200", 0x0A0B0C, -55);
        DateTime day = new DateTime().minusDays(3).withTime(7, 30, 0, 0);
        for (int i = 0; i < 3; i++) {
            console.addWorkout(2, day.plusDays(i), 1, 1500 + 300 * i, 250 + 40 * i, 120 + 30 * i);
        }
        console.startAdvertising();

        show(mHost.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN)));
        mHost.run(2000);
        Activity tutorial = show(mHost.openStartedActivity());
        for (int page = 0; page < 7; page++) {
            tutorial.findViewById(R.id.button_tutorial_next).performClick();
            mHost.run(300);
        }
        Activity wizard = show(mHost.openStartedActivity());
        wizard.findViewById(R.id.connect_button).performClick();
        mHost.run(8000);
        Activity selectUser = show(mHost.openStartedActivity());
        mHost.run(2000);
        console.chooseUser(2);
        mHost.run(1000);
        selectUser.findViewById(R.id.button_select_user_next).performClick();
        Activity userNumber = mHost.openStartedActivity();
        if (userNumber == null) {
            throw new IllegalStateException("the wizard did not go on to the user number");
        }
        show(userNumber);
        userNumber.findViewById(R.id.button_confirm_user).performClick();
        mHost.run(8000);
        Activity home = mHost.openStartedActivity();
        mHost.run(8000);
        show(home);
        mHost.shutDown();
        server.stop();
    }
}
