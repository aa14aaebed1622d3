/*
 * Two Robolectric tests drive the app through AppHost, which each test creates into the shared
 * host field. everyScreenOpens logs in, plays a private room against a ScriptedPlayer until that
 * player forfeits, then walks through Result, History, HistoryViewer and HistoryPlayer, calling
 * shot on the way. The other test destroys each screen and the service through their lifecycle
 * controllers and waits for their threads to stop. destroyBySystem relies on host.open listing the
 * controllers of the open screens.
 */
package vs.shelion.elochess;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Every screen opens from the intent its caller builds, walking the app as a user does; each is
 * drawn to target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    AppHost host;

    void shot() throws Exception {
        host.step();
        // The file is named after the current screen's class, so two shots of the same screen
        // class overwrite one PNG.
        File png = new File("target/screens/" + host.current().getClass().getSimpleName() + ".png");
        // The folder may not exist on a fresh build; mkdirs returns false when it already exists,
        // and that result is ignored.
        png.getParentFile().mkdirs();
        host.screenshot(png.getPath());
        // An image of at most 1000 bytes fails the test.
        assertTrue(png.length() > 1000);
    }

    @Test
    public void everyScreenOpens() throws Exception {
        host = new AppHost();
        host.launch(Login.class);
        shot();
        String user = AppHost.newName("scr");
        MainMenu menu = host.logIn(user, "secret1", true);
        shot();
        menu.btnAbout.performClick();
        host.waitForScreen(About.class);
        shot();
        host.current().onBackPressed();

        // The other player's socket is closed when this block ends, after the forfeit has reached
        // the app.
        try (ScriptedPlayer other = ScriptedPlayer.register(AppHost.newName("scb"))) {
            host.waitForScreen(MainMenu.class).btnCreateRoom.performClick();
            // The password arrives asynchronously after the app asks to create the room. Sending
            // ROOMJ before it is set would join with an empty password.
            host.waitFor("the room's password", () -> !menu.newroompassword.isEmpty());
            other.send("ROOMJ", menu.newroompassword);
            String room = other.expect("ROOMJOK");
            Gameplay g = host.waitForScreen(Gameplay.class);
            // Each move is tapped as its source square and then its target square, e.g. "e2" then
            // "e4".
            for (String m : new String[] {"e2e4", "e7e5"}) {
                host.tap(g, m.substring(0, 2));
                host.tap(g, m.substring(2, 4));
            }
            shot();
            // The ROOMJOK body begins with roomText, so "roomid:R1<|>playerwhite:..." yields "R1",
            // the room id that FORFEIT expects.
            other.send("FORFEIT", room.substring("roomid:".length(), room.indexOf("<|>")));
            host.waitFor("the end", () -> g.btnEndGame.isEnabled());
        }
        // The earlier g was scoped to the try block, so the game screen is read again from the
        // host.
        Gameplay g = (Gameplay) host.current();
        g.btnEndGame.performClick();
        Result r = host.waitForScreen(Result.class);
        r.returnButton.performClick();
        shot();
        r.returnButton.performClick();
        host.waitForScreen(MainMenu.class).btnViewHistory.performClick();
        History h = host.waitForScreen(History.class);
        host.waitFor("the game", () -> h.lvHistory.getChildCount() > 0);
        shot();
        h.lvHistory.performItemClick(h.lvHistory.getChildAt(0), 0, 0);
        HistoryViewer v = host.waitForScreen(HistoryViewer.class);
        shot();
        v.btnwatchreplay.performClick();
        host.waitForScreen(HistoryPlayer.class);
        shot();
        host.close();
    }

    /** The system destroys the screen, as on a rotation, without the screen's own exit paths. */
    void destroyBySystem(Activity a) {
        // Returning right after the removal keeps the loop from advancing over the collection it
        // has just changed.
        for (ActivityController<? extends Activity> c : host.open) {
            if (c.get() == a) {
                host.open.remove(c);
                // The lifecycle steps run in the system's order and finish is never called, so
                // only the screen's destroy handling can stop its threads.
                c.pause().stop().destroy();
                return;
            }
        }
    }

    @Test
    public void screensAndServiceDestroyedByTheSystemStopTheirThreads() throws Exception {
        host = new AppHost();
        host.launch(Login.class);
        MainMenu menu = host.logIn(AppHost.newName("dst"), "secret1", true);
        destroyBySystem(menu);
        host.waitFor("the menu's listener to end", () -> !menu.listenThread.isAlive(), 3000);

        History h = (History) host.open(new Intent(menu, History.class).putExtra("playerData", menu.playerData));
        // The test waits for the binding so that the destroy happens while the listener is
        // running.
        host.waitFor("the history's binding", () -> h.isBound);
        destroyBySystem(h);
        host.waitFor("the history's listener to end", () -> !h.listenThread.isAlive(), 3000);

        MainMenu again = (MainMenu) host.open(menu.getIntent());
        again.btnStartHotSeat.performClick();
        Gameplay g = host.waitForScreen(Gameplay.class);
        // A second Gameplay on the same intent is destroyed while g stays open and keeps playing.
        Gameplay other = (Gameplay) host.open(g.getIntent());
        host.waitFor("the game's binding", () -> other.listenThread.isAlive());
        destroyBySystem(other);
        host.waitFor("the game's clock and listener to end", () -> !other.timer.isAlive() && !other.listenThread.isAlive(), 3000);

        // Setting white's clock to one lets g's own timer end the game on time.
        g.currentroom.timeleftwhite = 1;
        host.waitFor("the end on time", () -> g.findViewById(R.id.endGameLayout).getVisibility() == android.view.View.VISIBLE);
        g.btnEndGame.performClick();
        Result r = host.waitForScreen(Result.class);
        host.waitFor("the result's binding", () -> r.isBound);
        destroyBySystem(r);
        host.waitFor("the result's listener to end", () -> !r.listenThread.isAlive(), 3000);

        // The service is destroyed directly, without going through the host.
        host.service.onDestroy();
        host.waitFor("the heartbeat to end", () -> !host.service.heartbeat.isAlive(), 3000);
        host.close();
    }
}
