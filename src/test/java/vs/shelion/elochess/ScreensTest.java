package vs.shelion.elochess;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        File png = new File("target/screens/" + host.current().getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        host.screenshot(png.getPath());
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

        try (ScriptedPlayer other = ScriptedPlayer.register(AppHost.newName("scb"))) {
            host.waitForScreen(MainMenu.class).btnCreateRoom.performClick();
            host.waitFor("the room's password", () -> !menu.newroompassword.isEmpty());
            other.send("ROOMJ", menu.newroompassword);
            String room = other.expect("ROOMJOK");
            Gameplay g = host.waitForScreen(Gameplay.class);
            for (String m : new String[] {"e2e4", "e7e5"}) {
                host.tap(g, m.substring(0, 2));
                host.tap(g, m.substring(2, 4));
            }
            shot();
            other.send("FORFEIT", room.substring("roomid:".length(), room.indexOf("<|>")));
            host.waitFor("the end", () -> g.btnEndGame.isEnabled());
        }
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
}
