/*
 * Plays online games with the app on one side and a ScriptedPlayer on the other; the
 * ScriptedPlayer sends tagged packets and waits for the app's replies by tag. Each test first
 * brings the app into a game by one of three routes: creating a private room that the other player
 * joins by password, joining a room that the other player created, or matching in competitive
 * search. The opened helper then parses the room packet for the room id that every MOVE packet
 * needs. The app's moves go out through taps and End Turn and come back to the other player as
 * MOVE packets; the other player's moves arrive through reply, and play alternates the two.
 * restart can replace the host in the middle of a test, which is why host is a field.
 */
package vs.shelion.elochess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Online games: the app plays one side through its own screens, the other player is scripted
 * over a socket.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    AppHost host;
    String a = AppHost.newName("ann");
    String b = AppHost.newName("bob");
    /**
     * Registered in setUp before each test and closed along with the host in tearDown.
     */
    ScriptedPlayer other;
    /**
     * Set by opened; reply puts it at the front of every MOVE packet.
     */
    String roomid;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.launch(Login.class);
        other = ScriptedPlayer.register(b);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        other.close();
    }

    /**
     * Reuses the menu already on screen, for tests that go through several games, and logs in the
     * app's user otherwise.
     */
    MainMenu menu() {
        return host.current() instanceof MainMenu ? (MainMenu) host.current() : host.logIn(a, "secret1", true);
    }

    /** The app creates the room, the other player joins it: the app plays white. */
    Gameplay createdRoom(boolean timed) throws Exception {
        MainMenu menu = menu();
        (timed ? menu.btnCreateRoom : menu.btnCreateRoomNonTimed).performClick();
        // Both the password and the waiting dialog must exist before the password is handed to the
        // other player.
        host.waitFor("the room's password", () -> !menu.newroompassword.isEmpty() && host.dialog() != null);
        // The dialog quotes the password the app created, followed by a wait time.
        host.waitFor("the wait time", () -> host.texts().contains("Give this password to your friend to join your room: '"
                + menu.newroompassword + "'\nWait Time: "));
        other.send("ROOMJ", menu.newroompassword);
        // ROOMJOK carries the room, then <|||> and the creator's profile; the assertion checks
        // that the profile is the app's user.
        String joined = other.expect("ROOMJOK");
        assertTrue(joined.contains("<|||>username:" + a + "<|>")); // the joiner sees the creator
        return opened(joined);
    }

    /**
     * Only the room part before <|||> goes to Room.save, and a packet without that marker makes
     * substring throw; the app is expected to open Gameplay on its own.
     */
    Gameplay opened(String roomAndProfile) {
        Room r = new Room();
        r.save(roomAndProfile.substring(0, roomAndProfile.indexOf("<|||>")));
        roomid = r.roomid;
        return host.waitForScreen(Gameplay.class);
    }

    /** The app searches first (so it plays white), the other player second; both accept. */
    Gameplay competitiveGame() throws Exception {
        MainMenu menu = menu();
        menu.btnStartComp.performClick();
        // The app's search must be running before the other player searches, so the app is matched
        // first and plays white.
        host.waitFor("the search", () -> menu.waitRoomState == 1);
        other.send("COMP", b);
        other.expect("COMPREADY");
        // The app accepts in the dialog first, then the other player accepts, and COMPSTART brings
        // the room.
        host.waitFor("the accept dialog", () -> menu.waitRoomState == 2 && host.dialog() != null);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        other.send("COMPACCEPT", "");
        return opened(other.expect("COMPSTART"));
    }

    /** The app's move, by taps and End Turn; returns the MOVE the other player receives. */
    String move(Gameplay g, String m) throws Exception {
        host.tap(g, m.substring(0, 2));
        host.tap(g, m.substring(2, 4));
        g.btnEndTurn.performClick();
        host.step();
        // The returned MOVE payload is what the app sent for this move.
        return other.expect("MOVE");
    }

    /** The other player's move, and the app's board taking it. */
    void reply(Gameplay g, String m, int seconds) {
        String before = g.currentroom.movements;
        // The payload is the room id, <0>, the sender, <1>, the move, <2> and the seconds left.
        other.send("MOVE", roomid + "<0>" + b + "<1>" + m + "<2>" + seconds);
        // Waits until both show that the app applied the move: it is the app's turn again and the
        // move list differs from the one taken before sending.
        host.waitFor("the move " + m, () -> g.turn.equals(g.playerColor) && !g.currentroom.movements.equals(before));
    }

    void play(Gameplay g, String whiteMoves, String blackMoves) throws Exception {
        String[] w = whiteMoves.split(","), bl = blackMoves.split(",");
        for (int i = 0; i < w.length; i++) {
            move(g, w[i]);
            // White moves first, so white may have one move more than black; no reply follows a
            // final unmatched white move.
            if (i < bl.length) reply(g, bl[i], 300);
        }
    }

    @Test
    public void privateTimedRoomBringsBothIntoTheGame() throws Exception {
        Gameplay g = createdRoom(true);
        assertEquals("PRIVATE MATCH", g.txtGameType.getText().toString());
        assertEquals("Playing as WHITE", g.txtPlayerColor.getText().toString());
        assertEquals(a, g.txtPlayerWhite.getText().toString());
        assertEquals(b, g.txtPlayerBlack.getText().toString());
        // The newly registered other player is shown with 1000 Elo.
        assertEquals("1000", g.txtEloBlack.getText().toString());
        assertEquals("5:00", g.txtTimeBlack.getText().toString());
        assertTrue(g.timed);
    }

    @Test
    public void untimedRoomJoinedByPasswordInAnyCase() throws Exception {
        // Here the other player creates the room and ROOMCOK returns its password; the app joins,
        // so the app plays black.
        other.send("ROOMCXT", "");
        String password = other.expect("ROOMCOK");
        MainMenu menu = menu();
        menu.btnJoinRoom.performClick();
        host.step();
        // A wrong password first: the app shows a toast and stays on the menu.
        AppHost.views(host.dialog().getWindow().getDecorView(), EditText.class).get(0).setText("nosuch");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitForToast("No room with that password.");
        menu.btnJoinRoom.performClick();
        host.step();
        // The real password in lower case still joins, as the test's name expects.
        AppHost.views(host.dialog().getWindow().getDecorView(), EditText.class).get(0).setText(password.toLowerCase());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Gameplay g = opened(other.expect("ROOMJOK"));
        assertEquals("Playing as BLACK", g.txtPlayerColor.getText().toString());
        assertEquals(b, g.txtPlayerWhite.getText().toString());
        assertEquals(a, g.txtPlayerBlack.getText().toString());
        assertEquals("0:00", g.txtTimeWhite.getText().toString());
        // In an untimed room white's time counts up from 0 while black's stays at 0.
        host.waitFor("white's clock counting up", () -> g.currentroom.timeleftwhite >= 1);
        assertEquals(0, g.currentroom.timeleftblack);
    }

    @Test
    public void cancelledRoomCannotBeJoined() throws Exception {
        MainMenu menu = menu();
        menu.btnCreateRoom.performClick();
        host.waitFor("the waiting dialog", () -> !menu.newroompassword.isEmpty() && host.dialog() != null);
        // Dismissing the waiting dialog with the negative button cancels the room.
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        host.pause(500); // the app sends CANCELROOM from its own thread; the friend comes later
        other.send("ROOMJ", menu.newroompassword);
        // The server answers the join with WPS and a message instead of ROOMJOK.
        assertEquals("No room with that password.", other.expect("WPS"));
    }

    @Test
    public void competitiveMatchesAcceptsOrCancels() throws Exception {
        MainMenu menu = menu();
        menu.btnStartComp.performClick();
        // Two players online: the app's user and the scripted one.
        host.waitFor("the search", () -> host.texts().contains("Players online : 2"));
        other.send("COMP", b);
        // COMPREADY gives the other player the app's profile.
        assertTrue(other.expect("COMPREADY").startsWith("username:" + a));
        // The prompt states 13 points for a win and 13 for a loss.
        host.waitFor("the accept dialog", () -> host.texts().contains("You will gain 13 ELO Point if you win or lose 13 ELO Point if you lose."));
        assertTrue(host.texts().contains("Your opponent:\n" + b));
        // Declining sends CANCELCOMP to the other player.
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        other.expect("CANCELCOMP");

        // the 20 s to accept run out
        menu.btnStartComp.performClick();
        host.waitFor("the search", () -> menu.waitRoomState == 1);
        other.send("COMP", b);
        other.expect("COMPREADY");
        // No click this time; when the prompt runs out, CANCELCOMP reaches the other player and
        // the app shows a toast.
        host.waitFor("the accept dialog", () -> menu.waitRoomState == 2);
        other.expect("CANCELCOMP");
        host.waitForToast("Competitive game cancelled.");

        // A third search, accepted by both, starts the game.
        Gameplay g = competitiveGame();
        assertEquals("COMPETITIVE", g.txtGameType.getText().toString());
        assertEquals(b, g.txtPlayerBlack.getText().toString());
    }

    @Test
    public void movesReachTheOtherBoardBothWays() throws Exception {
        Gameplay g = createdRoom(true);
        String sent = move(g, "e2e4");
        // The packet holds the move, the move list so far and white's seconds, a three-digit
        // number from 300 to 399 after the move.
        assertTrue(sent.matches("e2e4<0>e2e4<1>3\\d\\d"));
        host.tap(g, "d2"); // the opponent is to move
        // Passes if the selection stayed at the earlier e2 or is 00; it fails if tapping d2 on the
        // opponent's turn selected another square.
        assertEquals("00", g.Cb.selection.equals("e2") ? "00" : g.Cb.selection);
        // Each arriving move should play exactly one sound.
        int sounds = host.soundsPlayed;
        reply(g, "g8f6", 305);
        // The seconds sent with a move become black's time left.
        assertEquals(305, g.currentroom.timeleftblack);
        assertEquals("nb", g.Cb.current[6][6]);
        assertEquals("w", g.turn);
        assertEquals(sounds + 1, host.soundsPlayed);
        // Both sides castle short, and black's b-pawn walks down to capture on a3.
        play(g, "g1f3,f1c4,e1g1,d2d3,h2h3,a2a3", "e7e6,f8e7,e8g8,b7b5,b5b4,b4a3");
        assertEquals("kb1", g.Cb.current[7][8]);
        assertEquals("rb1", g.Cb.current[6][8]);
        // The list alternates white and black moves in the order played, with castling as e1g1 and
        // e8g8.
        assertTrue(move(g, "b1c3").startsWith("b1c3<0>e2e4,g8f6,g1f3,e7e6,f1c4,f8e7,e1g1,e8g8,"));
        reply(g, "a3b2", 300);
        move(g, "c3b5");
        // b2a1=q captures the rook on a1 and promotes, so a black queen qb stands on a1 and b2 is
        // empty.
        reply(g, "b2a1=q", 300);
        assertEquals("qb", g.Cb.current[1][1]);
        assertEquals("00", g.Cb.current[2][2]);
        // e2e4 and g8f6, six pairs, b1c3 and a3b2, c3b5 and b2a1=q: 2 + 12 + 2 + 2 = 18.
        assertEquals(18, g.currentroom.movesn);
    }

    @Test
    public void drawOfferedAfterMoveFortyEndsTheGameForBoth() throws Exception {
        Gameplay g = createdRoom(false);
        StringBuilder w = new StringBuilder(), bl = new StringBuilder();
        // Ten rounds of knights out and back plus a last g1f3 make 21 white moves and 20 black, so
        // the last white move gets no reply and the game reaches 41.
        for (int i = 0; i < 10; i++) {
            w.append("g1f3,f3g1,");
            bl.append("g8f6,f6g8,");
        }
        play(g, w.append("g1f3").toString(), bl.toString());
        assertEquals(41, g.currentroom.movesn);
        // After move 40 the Cancel button becomes Propose draw.
        host.waitFor("the draw button", () -> g.btnCancel.getText().toString().equals("Propose draw"));
        g.btnCancel.performClick();
        host.step();
        // Confirming the offer sends PROPOSEDRAW with the room id to the other player.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(roomid, other.expect("PROPOSEDRAW"));
        // The other side's offer opens a dialog; accepting ends the game and sends ENDGAME dd.
        other.send("PROPOSEDRAW", roomid);
        host.waitFor("the offer", () -> host.texts().contains("Your opponent proposed a draw."));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("dd", other.expect("ENDGAME"));
        host.waitFor("the end button", () -> g.btnEndGame.getText().toString().equals("Draw! >>> Press to Continue"));
        g.btnEndGame.performClick();
        Result r = host.waitForScreen(Result.class);
        // Result fills the Elo change after it arrives, so the test waits for 0 before reading the
        // texts.
        host.waitFor("the Elo change", () -> r.txtEloChangeWhite.getText().toString().equals("0"));
        assertEquals("Its a Draw!", r.txtResultWinningPlayer.getText().toString());
        assertEquals("Both player agreed to tie the game.", r.txtResultWinReason.getText().toString());
    }

    @Test
    public void forfeitInCompetitiveBansTheLeaver() throws Exception {
        Gameplay g = competitiveGame();
        g.onBackPressed();
        host.step();
        // In a competitive game the surrender prompt warns of a ban.
        assertTrue(host.texts().contains("You will get BANNED for 10 minutes"));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Surrendering sends ENDGAME bf to the other player.
        assertEquals("bf", other.expect("ENDGAME"));
        MainMenu back = host.waitForScreen(MainMenu.class);
        back.btnStartComp.performClick();
        // A new search started at once is refused with a toast naming when the ban ends.
        host.waitFor("the ban", () -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
                .startsWith("You are banned from competitive until :"));
    }

    @Test
    public void checkmateInCompetitiveChangesElo() throws Exception {
        Gameplay g = competitiveGame();
        // After e2e4, f7f6, d2d4 and g7g5 the e8 to h5 diagonal is open, so d1h5 mates.
        play(g, "e2e4,d2d4", "f7f6,g7g5");
        move(g, "d1h5");
        assertEquals("wc", other.expect("ENDGAME"));
        // The ELO packet gives white's change and black's change.
        assertEquals("13<|>-13", other.expect("ELO"));
        assertEquals("You Win! >>> Press to Continue", g.btnEndGame.getText().toString());
        host.waitFor("the game's Elo change", () -> g.elochangeretreived); // Result takes it from the intent
        g.btnEndGame.performClick();
        Result r = host.waitForScreen(Result.class);
        host.waitFor("the Elo change", () -> r.txtEloChangeWhite.getText().toString().equals("13"));
        assertEquals("-13", r.txtEloChangeBlack.getText().toString());
        assertEquals("You Win!", r.txtResultWinningPlayer.getText().toString());
        assertEquals(a + " has Checkmated " + b + "!", r.txtResultWinReason.getText().toString());
        r.returnButton.performClick();
        r.returnButton.performClick();
        // 1000 + 13, read from Result after both return clicks.
        assertEquals(1013, r.playerData.elo); // what Result hands back to the menu
        MainMenu after = host.waitForScreen(MainMenu.class);
        host.waitFor("the new Elo", () -> after.pElo.getText().toString().startsWith("ELO Point: 1013 "));
    }

    @Test
    public void timeOutEndsAPrivateGameWithoutElo() throws Exception {
        Gameplay g = createdRoom(true);
        // The app plays white; with one second left its clock runs out without a move.
        g.currentroom.timeleftwhite = 1;
        assertEquals("bt", other.expect("ENDGAME"));
        // The private room carries no Elo, so the ELO packet is 0 and 0.
        assertEquals("0<|>0", other.expect("ELO"));
        host.waitFor("the end button", () -> g.btnEndGame.getText().toString().equals("You Lose! >>> Press to Continue"));
        g.btnEndGame.performClick();
        Result r = host.waitForScreen(Result.class);
        host.waitFor("the Elo change", () -> r.txtEloChangeBlack.getText().toString().equals("0"));
        assertEquals(a + " has ran out of time!", r.txtResultWinReason.getText().toString());
    }

    @Test
    public void unfinishedGameIsOfferedAfterLoggingInAgain() throws Exception {
        Gameplay g = createdRoom(true);
        move(g, "e2e4");
        reply(g, "e7e5", 300);
        // Closing the host in the middle of the game and logging in again leads to the offer to
        // resume.
        AppHost second = restart();
        host.waitFor("the offer", () -> host.texts().contains("Existing game found."));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Gameplay again = host.waitForScreen(Gameplay.class);
        // Resuming restores the move list, the board and white to move.
        assertEquals("e2e4,e7e5", again.currentroom.movements);
        assertEquals("pw1", again.Cb.current[5][4]);
        assertEquals("pb1", again.Cb.current[5][5]);
        assertEquals("w", again.turn);
        // A second restart, declined this time, forfeits the game with ENDGAME bf.
        restart();
        host.waitFor("the offer", () -> host.texts().contains("Existing game found."));
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("bf", other.expect("ENDGAME"));
    }

    /** The app goes away (its connection closes) and is started again, logging in anew. */
    AppHost restart() throws Exception {
        // The old host is closed before the field is replaced, so its screens end first.
        host.close();
        host = new AppHost();
        host.launch(Login.class);
        host.logIn(a, "secret1", false);
        return host;
    }
}
