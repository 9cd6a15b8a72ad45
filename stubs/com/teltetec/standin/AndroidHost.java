/*
 * Stand-in for the Android system around the app, under Robolectric: a fresh app process with
 * its storage, Bluetooth and location on, the user's answers to the permission and Bluetooth
 * requests, the activity stack (start, results, finish) and the main looper's clock. It does the
 * host's part and no more. Test code only.
 */
package com.teltetec.standin;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltetec.digipenkit.ConnectionHolder;
import com.teltetec.digipenkit.ControlParameterObserver;
import com.teltetec.digipenkit.DigipenKit;
import com.teltetec.digipenkit.DigipenKitLog;
import com.teltetec.digipenkit.DigipenLog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

public class AndroidHost {

    /** The phone's external storage: one folder for the whole run, as a device has one. */
    private static Path storage;
    private static String freshMask;

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
    /** What the user answers when the app asks. */
    public boolean userGrantsLocation = true;
    public boolean userEnablesBluetooth = true;

    private final List<StandInPen> pensInRange = new ArrayList<>();
    private final List<Screen> stack = new ArrayList<>();

    /** One activity on the stack, and the request it answers, if it was started for a result. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Activity caller;
        int requestCode = -1;
    }

    /** A freshly started app process on a phone with Bluetooth and location on. */
    public static AndroidHost start() {
        try {
            if (storage == null) {
                storage = Files.createTempDirectory("phone-storage");
            }
            try (Stream<Path> files = Files.walk(storage)) {
                files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(storage)).forEach(p -> p.toFile().delete());
            }
            ShadowEnvironment.setExternalStorageDirectory(storage);
            // the kit's folders exist, as on a phone where it ran before (Robolectric's FileObserver
            // decides at construction whether it watches a folder)
            Files.createDirectories(storage.resolve("Digipen/Control"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        freshProcess();
        AndroidHost host = new AndroidHost();
        shadowOf(host.bluetooth).setEnabled(true);
        LocationManager location = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return host;
    }

    /** Static state of the app and kit as a new process has it: Robolectric keeps classes loaded. */
    private static void freshProcess() {
        if (freshMask == null) {
            freshMask = ReflectionHelpers.getStaticField(ConnectionHolder.class, "digipen_mask");
        }
        ReflectionHelpers.setStaticField(ConnectionHolder.class, "singleConnectionHolder", null);
        ReflectionHelpers.setStaticField(ConnectionHolder.class, "digipen_mask", freshMask);
        ControlParameterObserver observer = ReflectionHelpers.getStaticField(ControlParameterObserver.class, "INSTANCE");
        if (observer != null) {
            observer.stopWatching();
            ReflectionHelpers.setStaticField(ControlParameterObserver.class, "INSTANCE", null);
        }
        ReflectionHelpers.setStaticField(DigipenLog.class, "logEntries", new SparseArray<>());
        ReflectionHelpers.setStaticField(DigipenKitLog.class, "logger", null);
        DigipenKit.REFERENCE_DATA_VERSION = null;
    }

    public static File storage(String path) {
        return storage.resolve(path).toFile();
    }

    /**
     * Another program rewrites a file in place, padded to at least its old length, so the edit is
     * one write and one change event.
     */
    public static void editInPlace(String path, String content) throws IOException {
        Path file = storage.resolve(path);
        long oldLength = Files.size(file);
        StringBuilder padded = new StringBuilder(content);
        while (padded.length() < oldLength) {
            padded.append('\n');
        }
        Files.write(file, padded.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE);
    }

    /** The pen is on and advertising near the phone. */
    public StandInPen penInRange(StandInPen pen) {
        pen.device();
        pensInRange.add(pen);
        advertise();
        return pen;
    }

    private void advertise() {
        if (bluetooth.isEnabled()) {
            for (StandInPen pen : pensInRange) {
                shadowOf(bluetooth.getBluetoothLeScanner()).addScanResult(pen.advertisement());
            }
        }
    }

    /** The user paired the pen in the phone's settings. */
    public void paired(StandInPen pen) {
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(pen.device()));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Class<T> activity) {
        open(new Intent(app, activity), null, -1);
        return (T) top();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    private void open(Intent intent, Activity caller, int requestCode) {
        Screen screen = new Screen();
        try {
            screen.controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        screen.caller = caller;
        screen.requestCode = requestCode;
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.pause();
        }
        stack.add(screen);
        screen.controller.setup();
        if (stack.size() > 1) {
            stack.get(stack.size() - 2).controller.stop();
        }
    }

    /** Runs what is due on the main looper and plays the system's part until nothing is left. */
    public void pump() {
        boolean busy = true;
        while (busy) {
            shadowMainLooper().idle();
            busy = startRequested() || finishScreen();
        }
    }

    private boolean startRequested() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        ShadowActivity.IntentForResult forResult = shadowOf(app).peekNextStartedActivityForResult();
        int requestCode = -1;
        if (forResult != null && forResult.intent == intent) {
            requestCode = shadowOf(app).getNextStartedActivityForResult().requestCode;
        }
        Activity caller = top();
        boolean permissions = PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction());
        if (permissions || BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            // a system dialog: the app is paused while the user answers
            stack.get(stack.size() - 1).controller.pause();
            if (permissions) {
                answerPermissions(caller, requestCode, intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
            } else {
                if (userEnablesBluetooth) {
                    shadowOf(bluetooth).setEnabled(true);
                    advertise();
                }
                shadowOf(caller).callOnActivityResult(requestCode, userEnablesBluetooth ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            }
            stack.get(stack.size() - 1).controller.resume();
        } else {
            open(intent, caller, requestCode);
        }
        return true;
    }

    private void answerPermissions(Activity caller, int requestCode, String[] permissions) {
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = userGrantsLocation && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]);
            if (granted) {
                shadowOf(app).grantPermissions(permissions[i]);
            }
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(caller).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer);
    }

    /** Closes a screen that finished: the one below comes back on top, or it goes from behind. */
    private boolean finishScreen() {
        for (int i = stack.size() - 1; i > 0; i--) {
            Screen screen = stack.get(i);
            if (screen.controller.get().isFinishing()) {
                boolean onTop = i == stack.size() - 1;
                stack.remove(i);
                Screen below = stack.get(i - 1);
                if (onTop) {
                    screen.controller.pause();
                    below.controller.restart();
                }
                if (screen.caller == below.controller.get() && screen.requestCode >= 0) {
                    ShadowActivity finished = shadowOf(screen.controller.get());
                    shadowOf(screen.caller).callOnActivityResult(screen.requestCode, finished.getResultCode(), finished.getResultIntent());
                }
                if (onTop) {
                    below.controller.resume();
                    screen.controller.stop();
                }
                screen.controller.destroy();
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the pen and the app work until the condition holds: real time for the pen's radio, the
     * looper's clock for the app's delayed work. Fails after a generous bound.
     */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(90).toNanos();
        pump();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowMainLooper().idleFor(Duration.ofMillis(20));
            pump();
        }
        settle();
    }

    /** Lets what the pens and the app are doing right now run out, as before a user's next tap. */
    private void settle() {
        long end = System.nanoTime() + Duration.ofSeconds(2).toNanos();
        boolean quiet = false;
        while (!quiet && System.nanoTime() < end) {
            quiet = pensInRange.stream().noneMatch(StandInPen::busy);
            pump();
        }
    }

    /** The user switches to another app and comes back to the top screen. */
    public void userLeavesAndReturns() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1).controller;
        top.pause().stop();
        top.restart().resume();
        pump();
    }

    public void click(int id) {
        top().findViewById(id).performClick();
        pump();
    }

    /** Taps the view of the top activity that shows this text. */
    public void tap(String text) {
        View view = find(top().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        view.performClick();
        pump();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** The process ends: the app's screens close and the pens' radios go quiet. */
    public void shutDown() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).controller.get();
            if (!activity.isDestroyed()) {
                stack.get(i).controller.pause().stop().destroy();
            }
        }
        for (StandInPen pen : pensInRange) {
            pen.shutDownRadio();
        }
    }
}
