package vs.shelion.elochess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Register, log in, the menu's profile, rename, password, About and log out, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A new host per test, so the activity list and the service's connection never carry over from
     * an earlier test.
     */
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Every test starts on the Login screen, as the app does when it is launched.
        host.launch(Login.class);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the screens' loop flags, destroys every activity and closes the service's
        // connection; without this a test's threads would keep talking to the server during the
        // next test.
        host.close();
    }

    @Test
    public void registerMakesTheAccountAndOpensTheMenu() {
        String user = AppHost.newName("reg");
        // An empty password fails before any length check, with the fill-out message.
        host.submitLogin(user, "", true);
        host.waitForToast("Please fill out username and password.");
        // "abc" has 3 characters, under the 6 the register check needs.
        host.submitLogin(user, "abc", true);
        host.waitForToast("Password must be at least 6 characters long ");
        Login login = (Login) host.current();
        // submitLogin copies the password into both fields, so only the confirmation is changed
        // here. The test expects the mismatch message even though "abc" is also too short.
        login.edPassword2.setText("different");
        login.btnLogin.performClick();
        host.waitForToast("Password does not match!");

        // A freshly registered account starts at 1000 Elo in the Gold level with no games.
        MainMenu menu = host.logIn(user, "secret1", true);
        assertEquals(user, menu.pName.getText().toString());
        assertEquals("ELO Point: 1000 - Level : Gold", menu.pElo.getText().toString());
        assertEquals("Win/Lose/Draw: 0/0/0", menu.p_wld.getText().toString());

        logOut();
        // Registering a name that already exists is refused, and the app stays on Login.
        host.submitLogin(user, "secret1", true);
        host.waitForToast("Username already exist! Please choose other username");
        assertTrue(host.current() instanceof Login);
    }

    @Test
    public void logInChecksTheServersAnswers() throws Exception {
        host.waitFor("the connection", () -> host.service.isConnected);
        java.net.Socket first = host.service.socket;
        // Ending the input stream makes the service see a closed connection. The wait below passes
        // only once it has opened a different socket, so the logins that follow test the
        // reconnected service.
        first.shutdownInput(); // the stream ends, as when the server closes the connection
        host.waitFor("a new connection", () -> host.service.socket != first && host.service.isConnected);
        String user = AppHost.newName("log");
        // The scripted player logs the user in over its own socket, so the app's login must be
        // told the user is already logged in.
        ScriptedPlayer other = ScriptedPlayer.register(user);
        host.submitLogin(user, "secret1", false);
        host.waitForToast("User is already logged in!");
        // Closing that socket frees the user for the app's login further down.
        other.close();
        host.submitLogin(AppHost.newName("nobody"), "secret1", false);
        host.waitForToast("Username doesn't exist!");
        host.submitLogin(user, "wrong12", false);
        host.waitForToast("Wrong Password/Username");
        host.submitLogin("", "", false);
        host.waitForToast("Please fill out username and password.");
        assertTrue(host.current() instanceof Login);
        Login login = (Login) host.current();
        // Logging in with the name in upper case still succeeds, and the player data holds the
        // name as registered, so the server matches names regardless of case.
        assertEquals(user, host.logIn(user.toUpperCase(), "secret1", false).playerData.username);
        // After a successful login the Login screen's background thread must end within 3 seconds
        // rather than keep running.
        host.waitFor("the login thread to end", () -> !login.loginThread.isAlive(), 3000);
    }

    @Test
    public void rememberedCredentialsFillTheNextLogin() {
        String user = AppHost.newName("rem");
        // The first login leaves the remember box as it was, so nothing is stored yet.
        host.logIn(user, "secret1", true);
        logOut();
        Login login = (Login) host.current();
        // Checked before the login, so that login stores the name and password for the next visit
        // to Login.
        login.saveCredential.setChecked(true);
        host.logIn(user, "secret1", false);
        logOut();
        login = (Login) host.current();
        assertEquals(user, login.edUsername.getText().toString());
        assertEquals("secret1", login.edPassword.getText().toString());
        // Unchecking before a login drops the stored credentials, so the next Login screen opens
        // with an empty name.
        login.saveCredential.setChecked(false);
        host.logIn(user, "secret1", false);
        logOut();
        assertEquals("", ((Login) host.current()).edUsername.getText().toString());
    }

    @Test
    public void menuRefreshesTheEloFromTheServer() {
        String user = AppHost.newName("elo");
        MainMenu menu = host.logIn(user, "secret1", true);
        // Stops the menu's listening and Elo-refresh loops before finishing it, so only the menu
        // opened below talks to the service; the pause lets step destroy the finished one.
        menu.listenThreadRun = false;
        menu.eloUpdaterRun = false;
        menu.finish();
        host.pause(300);
        ClientData stale = new ClientData();
        stale.username = user;
        stale.elo = 2450;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainMenu.class);
        i.putExtra("playerData", stale);
        // the intent carries a stale 2450; the server's 1000 replaces it
        MainMenu again = (MainMenu) host.open(i);
        host.waitFor("the server's Elo", () -> again.pElo.getText().toString().equals("ELO Point: 1000 - Level : Gold"));
    }

    @Test
    public void changeNameIsStoredByTheServer() {
        String user = AppHost.newName("chn");
        MainMenu menu = host.logIn(user, "secret1", true);
        menu.btnChangeName.performClick();
        host.step();
        // Confirming the dialog as it opened must leave the shown name unchanged; the pause gives
        // a wrong change time to show up.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.pause(600);
        assertEquals(user, menu.pName.getText().toString());

        menu.btnChangeName.performClick();
        host.step();
        // The dialog's only text field is found by walking its view tree.
        AppHost.views(host.dialog().getWindow().getDecorView(), EditText.class).get(0).setText("Magnus");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("the new name", () -> menu.pName.getText().toString().equals("Magnus"));
        logOut();
        // The new display name is kept by the server across logins, while logging in still uses
        // the original user name.
        assertEquals("Magnus", host.logIn(user, "secret1", false).pName.getText().toString());
    }

    @Test
    public void changePasswordChecksAndChangesIt() {
        String user = AppHost.newName("chp");
        ((Login) host.current()).saveCredential.setChecked(true);
        MainMenu menu = host.logIn(user, "secret1", true);
        // Each row holds the old password, the new one, the confirmation and the message the
        // dialog shows for them.
        String[][] wrong = {{"", "abcdef", "abcdef", "Please fill all the field"},
                {"secret1", "abc", "abc", "Password must be at least 6 characters"},
                {"secret1", "abcdef", "abcdeg", "New Password does not match"}};
        for (String[] w : wrong) {
            fillPasswordDialog(menu, w[0], w[1], w[2]);
            assertTrue(host.texts().contains(w[3]));
            // Confirming an invalid form reopens the dialog instead of closing it; the negative
            // button then dismisses it for the next row.
            host.clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertTrue("reopened", host.texts().contains("Change Password"));
            host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        }
        // Only the server can tell that the old password is wrong, so this case gets a toast and a
        // dialog reopened after the reply.
        fillPasswordDialog(menu, "nottheone", "newpass1", "newpass1");
        host.waitForToast("The old password is wrong.");
        host.waitFor("the reopened dialog", () -> host.dialog() != null && host.texts().contains("Change Password"));
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);

        fillPasswordDialog(menu, "secret1", "newpass1", "newpass1");
        host.waitForToast("Your password has been changed successfully!");
        SharedPreferences prefs = menu.getSharedPreferences("EloChessLogin", 0);
        // The saved password in the EloChessLogin preferences under "Psw" is updated along with
        // the server's.
        assertEquals("newpass1", prefs.getString("Psw", ""));
        logOut();
        // The old password no longer works, and the new one does.
        host.submitLogin(user, "secret1", false);
        host.waitForToast("Wrong Password/Username");
        host.logIn(user, "newpass1", false);
    }

    @Test
    public void aboutOpensFromTheMenu() {
        MainMenu menu = host.logIn(AppHost.newName("abt"), "secret1", true);
        menu.btnAbout.performClick();
        host.waitForScreen(About.class).onBackPressed();
        host.waitForScreen(MainMenu.class);
    }

    @Test
    public void logOutReturnsToLoginAndFreesTheUser() throws Exception {
        String user = AppHost.newName("out");
        host.logIn(user, "secret1", true);
        logOut();
        // the server no longer holds the user as logged in: another connection may log in
        try (ScriptedPlayer other = new ScriptedPlayer()) {
            // Logs in over a raw socket with the name and password joined by "<|>"; a PIN reply
            // shows the server accepted the login.
            other.send("LGN", user + "<|>secret1");
            other.expect("PIN");
        }
    }

    /**
     * Waits for the menu, confirms the log-out question in its dialog and waits until Login is on
     * top again.
     */
    void logOut() {
        MainMenu menu = host.waitForScreen(MainMenu.class);
        menu.ibLogOut.performClick();
        host.step();
        assertTrue(host.texts().contains("Are you sure you want to log out?"));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitForScreen(Login.class);
    }

    /**
     * Opens the change-password dialog, fills its three text fields in order (old, new,
     * confirmation) and confirms it, without waiting for any reply from the server.
     */
    void fillPasswordDialog(MainMenu menu, String old, String pw, String pw2) {
        menu.btnChangePassword.performClick();
        host.step();
        List<EditText> fields = AppHost.views(host.dialog().getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(old);
        fields.get(1).setText(pw);
        fields.get(2).setText(pw2);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
    }
}
