/*
 * Keeps every activity it launches and every non-intent service it starts, so that shutDown can
 * end them. It polls Robolectric's record of started services on each launch and on each 20 ms
 * step of run. On Android an IntentService works on its own thread, but here its intent is handled
 * at once on the calling thread. A service that called stopSelf is destroyed only at the next
 * poll.
 */
package stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the part of the Android system that Robolectric leaves to its caller: it runs the
 * main looper's clock, starts and stops the services the app asks for, opens the activities it
 * starts, and draws a screen to a picture.
 */
public class AndroidHost {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private int mStartId;
    private int mPictures;

    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) throws ClassNotFoundException {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        mActivities.add(controller);
        startRequestedServices();
        return controller.get();
    }

    /** Opens the activity the app started last, or returns null when it started none. */
    public Activity openStartedActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return launch(activityClass, intent);
    }

    /** Lets ms of clock time pass, the app's worker threads run, and its service requests through. */
    public void run(long ms) throws Exception {
        for (long passed = 0; passed < ms; passed += 20) {
            startRequestedServices();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
    }

    @SuppressWarnings("unchecked")
    private void startRequestedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(name);
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass, intent).create().handleIntent().destroy();
            } else if (mServices.containsKey(name)) {
                mServices.get(name).withIntent(intent).startCommand(0, ++mStartId);
            } else {
                mServices.put(name, Robolectric.buildService(serviceClass, intent).create().startCommand(0, ++mStartId));
            }
        }
        for (String name : new ArrayList<>(mServices.keySet())) {
            if (shadowOf(mServices.get(name).get()).isStoppedBySelf()) {
                mServices.remove(name).destroy();
            }
        }
    }

    /** Ends every activity and service still running. */
    public void shutDown() {
        for (ActivityController<? extends Activity> activity : mActivities) {
            if (!activity.get().isDestroyed()) {
                activity.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> service : mServices.values()) {
            service.destroy();
        }
    }

    /** Draws the activity's window to target/screens/NN-name.png. */
    public File picture(Activity activity, String name) throws IOException {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/screens", String.format("%02d-%s.png", ++mPictures, name));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
