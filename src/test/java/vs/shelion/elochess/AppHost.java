package vs.shelion.elochess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ChessServer;

/**
 * Plays the phone's part that Robolectric leaves out, for the start command and the tests: the
 * game-server stand-in on this machine, one TcpClient service for the whole process handed to
 * every bindService, each activity the app starts opened from its intent (and a finished one
 * destroyed), the sound's media info, a SystemClock.sleep that sleeps, and the screen as a PNG
 * and as text.
 */
public class AppHost {
    /**
     * On a phone SystemClock.sleep blocks its thread; Robolectric's only moves its clock, which
     * turns the app's waiting loops into floods of posts. Registered in robolectric.properties.
     */
    @Implements(SystemClock.class)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static boolean serverStarted;
    public final TcpClient service;
    public final List<ActivityController<? extends Activity>> open = new ArrayList<>();
    public int soundsPlayed;

    public AppHost() throws IOException {
        if (!serverStarted) {
            try {
                ChessServer.start(TcpClient.SERVER_PORT);
            } catch (BindException alreadyRunning) {
                // started by an earlier test class in this JVM
            }
            serverStarted = true;
        }
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(TcpClient.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("vs.shelion.elochess", TcpClient.class.getName()), service.onBind(null));
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://vs.shelion.elochess/" + R.raw.demonstrative),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> soundsPlayed++);
    }

    /** Opens an activity from its intent, as the system does for startActivity. */
    public Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            open.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Activity launch(Class<? extends Activity> cls) {
        return open(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The activity on top: the last opened one that is not finishing. */
    public Activity current() {
        for (int i = open.size() - 1; i >= 0; i--) {
            if (!open.get(i).get().isFinishing()) return open.get(i).get();
        }
        return null;
    }

    /** Runs what is due on the main thread, opens started activities and destroys finished ones. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            open(next);
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(open)) {
            if (c.get().isFinishing()) {
                open.remove(c);
                c.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps until the condition holds; fails with the screen's texts after timeoutMs. */
    public void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what + "; screen: " + texts());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 15000);
    }

    public <T extends Activity> T waitForScreen(Class<T> cls) {
        waitFor(cls.getSimpleName(), () -> cls.isInstance(current()));
        return cls.cast(current());
    }

    /** Steps for a while, for things that must not happen. */
    public void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static int names;

    /** A user name no earlier test of this JVM has taken. */
    public static String newName(String prefix) {
        return prefix + System.currentTimeMillis() % 100000 + names++;
    }

    /** Fills the Login screen (switching it to Register first if asked) and submits it. */
    public void submitLogin(String user, String password, boolean register) {
        Login login = waitForScreen(Login.class);
        waitFor("the connection", () -> login.isBound && service.isConnected);
        pause(300); // as a user would: the last try's wait has ended
        if (register != login.isRegister) login.btnRegisterSwitch.performClick();
        login.edUsername.setText(user);
        login.edPassword.setText(password);
        login.edPassword2.setText(password);
        login.btnLogin.performClick();
    }

    public MainMenu logIn(String user, String password, boolean register) {
        submitLogin(user, password, register);
        return waitForScreen(MainMenu.class);
    }

    /** Taps a square of the game's board. */
    public void tap(Gameplay g, String square) {
        g.findViewById(g.getResources().getIdentifier(square, "id", g.getPackageName())).performClick();
        step();
    }

    public void waitForToast(String text) {
        waitFor("the message '" + text + "'", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Clicks a button of the open dialog (DialogInterface.BUTTON_POSITIVE, ...). */
    public void clickDialog(int which) {
        Dialog d = dialog();
        if (d instanceof android.support.v7.app.AlertDialog) ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        else ((android.app.AlertDialog) d).getButton(which).performClick();
        step();
    }

    public static <T extends View> List<T> views(View v, Class<T> cls) {
        List<T> found = new ArrayList<>();
        if (cls.isInstance(v)) found.add(cls.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(views(((ViewGroup) v).getChildAt(i), cls));
        }
        return found;
    }

    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The texts of the visible views on the screen and in the open dialog, one a line. */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        if (current() != null) collect(current().getWindow().getDecorView(), sb);
        if (dialog() != null) collect(dialog().getWindow().getDecorView(), sb.append("[dialog]\n"));
        return sb.toString();
    }

    static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Draws the current screen into a PNG (needs Robolectric's native graphics). */
    public void screenshot(String file) throws IOException {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The process ends: every activity is destroyed, its threads' loops end (as they would with the
     * process) and the service's connection is closed.
     */
    public void close() throws ReflectiveOperationException {
        for (int i = open.size() - 1; i >= 0; i--) {
            Activity a = open.get(i).get();
            for (String flag : new String[] {"listenThreadRun", "eloUpdaterRun", "isGameEnd"}) {
                try {
                    java.lang.reflect.Field f = a.getClass().getDeclaredField(flag);
                    f.setAccessible(true);
                    f.setBoolean(a, flag.equals("isGameEnd"));
                } catch (NoSuchFieldException e) {
                    // not a loop of this screen
                }
            }
            a.finish();
            open.get(i).pause().stop().destroy();
        }
        open.clear();
        service.OfflineMode = true;
        service.onDestroy();
    }
}
