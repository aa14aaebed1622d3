package vs.shelion.elochess;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): opens the launcher screen connected to the game-server
 * stand-in, writes it to target/screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Login login = (Login) host.launch(Login.class);
        host.waitFor("the connection to the server", () -> host.service.isConnected);
        host.screenshot("target/screen.png");
        System.out.println("Screen (target/screen.png):\n" + host.texts());
        assertTrue(login.findViewById(R.id.username) instanceof EditText);
        host.close();
    }
}
