/*
 * Drives hotseat games through the real screens under Robolectric: AppHost launches Login, logs in
 * a user and waits for each next screen. Each test starts a timed or untimed hotseat game from
 * MainMenu. It plays each move by tapping the from-square, tapping the to-square and pressing End
 * Turn, as the play helper does. Assertions read Gameplay's own fields: the current and next
 * boards and the possiblemoves grid, all indexed [file][rank] from 1 (e4 is [5][4]), plus the
 * room's clocks and move list and the end-game reason code. Finished games are followed into
 * Result and back to MainMenu, so the order of screens matters.
 */
package vs.shelion.elochess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hotseat games on one device, through the menu, Gameplay and Result as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class HotseatTest {
    /**
     * Rebuilt in setUp and closed in tearDown, so each test starts from a freshly launched Login.
     */
    AppHost host;
    String user = AppHost.newName("hot");

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.launch(Login.class);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Logs in, presses the timed or untimed hotseat button and waits until Gameplay is up; every
     * Gameplay field the tests read is taken from the screen this returns.
     */
    Gameplay startHotseat(boolean timed) {
        MainMenu menu = host.logIn(user, "secret1", true);
        (timed ? menu.btnStartHotSeat : menu.btnStartHotSeatNonTimed).performClick();
        return host.waitForScreen(Gameplay.class);
    }

    /** Plays "e2e4,e7e5,..." by tapping, as players do, ending each turn. */
    void play(Gameplay g, String moves) {
        // Each move is four characters, two for the square selected and two for the target;
        // anything after the fourth character, such as a promotion suffix, is ignored here, so
        // promotion is played by hand in promotionPutsTheChosenPiece.
        for (String m : moves.split(",")) {
            host.tap(g, m.substring(0, 2));
            host.tap(g, m.substring(2, 4));
            g.btnEndTurn.performClick();
            // Advances the host once after End Turn so the next tap meets the other side's turn.
            host.step();
        }
    }

    /**
     * Reads a TextView's text by id on any screen, for labels such as Result's and the check
     * banner's that the tests reach only by id.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id that the square's overlay image was created from, through
     * Robolectric's shadow, so border, select and select_light markers can be told apart; the
     * square name is turned into ivcb indexes by ChessBoard's converters.
     */
    static int overlay(Gameplay g, String square) {
        return shadowOf(g.ivcb[ChessBoard.hIndexConvert(square)][ChessBoard.vIndexConvert(square)].getDrawable()).getCreatedFromResId();
    }

    @Test
    public void timedClocksRunDownGainOnMovesAndEndOnTime() {
        Gameplay g = startHotseat(true);
        assertEquals("5:00", g.txtTimeWhite.getText().toString());
        assertEquals("5:00", g.txtTimeBlack.getText().toString());
        assertEquals("WHITE's Turn", g.txtPlayerColor.getText().toString());
        // Waiting for 4:58 shows white's clock counting down from 5:00, while black's 300 seconds
        // stay untouched.
        host.waitFor("white's clock", () -> g.txtTimeWhite.getText().toString().equals("4:58"));
        assertEquals(300, g.currentroom.timeleftblack);
        // White's time just before moving; after e2e4 white must hold at least 11 seconds more
        // than this, so the move adds time to the mover's clock.
        int before = g.currentroom.timeleftwhite;
        play(g, "e2e4");
        assertTrue(g.currentroom.timeleftwhite >= before + 11);
        assertEquals("BLACK's Turn", g.txtPlayerColor.getText().toString());
        // Cutting black's remaining time to 2 seconds lets the running clock reach zero inside the
        // wait, which ends the game with reason wt and the losing text on the end button.
        g.currentroom.timeleftblack = 2;
        host.waitFor("the end on time", () -> g.findViewById(R.id.endGameLayout).getVisibility() == View.VISIBLE);
        assertEquals("wt", g.endgamereason);
        assertEquals("You Lose! >>> Press to Continue", g.btnEndGame.getText().toString());
    }

    @Test
    public void untimedClocksCountUp() {
        Gameplay g = startHotseat(false);
        assertEquals("0:00", g.txtTimeWhite.getText().toString());
        // Untimed clocks start at 0:00 and count up; black's stays at 0:00 while white is to move
        // and starts only after white ends the turn.
        host.waitFor("white's clock", () -> g.txtTimeWhite.getText().toString().equals("0:02"));
        assertEquals("0:00", g.txtTimeBlack.getText().toString());
        play(g, "e2e4");
        host.waitFor("black's clock", () -> g.txtTimeBlack.getText().toString().equals("0:01"));
    }

    @Test
    public void tapsMarkPreviewCancelAndEndTurn() {
        Gameplay g = startHotseat(false);
        // No move has been made yet, so End Turn is refused with a toast.
        g.btnEndTurn.performClick();
        host.waitForToast("Cannot End Turn!");
        // Selecting the e2 pawn marks its own square with border, the one-step target with select
        // and the two-step target with select_light.
        host.tap(g, "e2");
        assertEquals(R.drawable.border, overlay(g, "e2"));
        assertEquals(R.drawable.select, overlay(g, "e3"));
        assertEquals(R.drawable.select_light, overlay(g, "e4"));
        // Counts every true cell of possiblemoves; for the starting pawn these are e3 and e4, so
        // 2.
        int marked = 0;
        for (boolean[] file : g.Cb.possiblemoves) for (boolean m : file) if (m) marked++;
        assertEquals(2, marked);
        // Tapping a legal target only previews it: next holds the pawn on e4 as pw0, while current
        // keeps e4 empty until End Turn.
        host.tap(g, "e4");
        assertEquals("pw0", g.Cb.next[5][4]);
        assertEquals("00", g.Cb.current[5][4]);
        // Cancel sets the selection back to 00 and takes the preview out of next.
        g.btnCancel.performClick();
        assertEquals("00", g.Cb.selection);
        assertEquals("00", g.Cb.next[5][4]);
        host.tap(g, "g1");
        host.tap(g, "g4"); // not a knight's move: nothing to end the turn with
        g.btnEndTurn.performClick();
        host.waitForToast("Cannot End Turn!");
        // Because Cancel restored the board, e2e4 is played from the start; after both moves the
        // pawns read pw1 and pb1, the move list joins the moves with commas and the counter shows
        // 2.
        play(g, "e2e4,e7e5");
        assertEquals("pw1", g.Cb.current[5][4]);
        assertEquals("pb1", g.Cb.current[5][5]);
        assertEquals("e2e4,e7e5", g.currentroom.movements);
        assertEquals("2", g.txtMoves.getText().toString());
        assertEquals("WHITE's Turn", g.txtPlayerColor.getText().toString());
    }

    @Test
    public void checkIsShownAndMovesIntoCheckAreNotOffered() {
        Gameplay g = startHotseat(false);
        // After e2e4 and f7f5 the queen going from d1 to h5 checks the black king along the open
        // h5 to e8 diagonal.
        play(g, "e2e4,f7f5");
        host.tap(g, "d1");
        host.tap(g, "h5");
        g.btnEndTurn.performClick();
        // Half a second in, so the warning is still within its display time.
        host.pause(500);
        assertEquals(View.VISIBLE, g.checkWarning.getVisibility()); // for two seconds
        assertFalse(g.isGameEnd); // g7-g6 blocks
        assertEquals("CHECK!", text(g, R.id.checkWarningText));
        assertEquals(Color.parseColor("#ff5252"), ((ColorDrawable) g.ibcb[8][5].getBackground()).getColor());
        host.tap(g, "d7");
        assertFalse(g.Cb.possiblemoves[4][6]); // leaves the king in check
        host.tap(g, "g7");
        assertTrue(g.Cb.possiblemoves[7][6]);
        // After the pawn blocks, the count of pieces checking the king is back to 0.
        play(g, "g7g6");
        assertEquals(0, g.howmanypiececheckthisking);
    }

    @Test
    public void checkmateAndStalemateEndTheGame() {
        Gameplay g = startHotseat(false);
        // A four-move checkmate of white by the black queen on h4; the game ends at once with
        // reason bc.
        play(g, "f2f3,e7e5,g2g4,d8h4");
        assertTrue(g.isGameEnd);
        assertEquals("bc", g.endgamereason);
        // The end button leads to Result, which startStalemate starts from.
        g.btnEndGame.performClick();
        host.waitForScreen(Result.class);
        g = startStalemate();
        assertTrue(g.isGameEnd);
        assertEquals("ds", g.endgamereason);
    }

    /**
     * Returns from Result to MainMenu and plays a new untimed hotseat game to stalemate. The first
     * returnButton click shows the result page and the second leaves for the menu, as
     * resultShowsTheGameAndReturnsToTheMenu checks. The 19 moves end with white's c8e6, leaving
     * black to move without a legal move, so the game ends with reason ds.
     */
    Gameplay startStalemate() {
        Result r = (Result) host.current();
        r.returnButton.performClick();
        r.returnButton.performClick();
        MainMenu menu = host.waitForScreen(MainMenu.class);
        menu.btnStartHotSeatNonTimed.performClick();
        Gameplay g = host.waitForScreen(Gameplay.class);
        play(g, "e2e3,a7a5,d1h5,a8a6,h5a5,h7h5,h2h4,a6h6,a5c7,f7f6,c7d7,e8f7,d7b7,d8d3,b7b8,d3h7,b8c8,f7g6,c8e6");
        return g;
    }

    @Test
    public void castlingMovesKingAndRook() {
        Gameplay g = startHotseat(false);
        // Knight and bishop leave f1 and g1 so that white may castle short.
        play(g, "e2e4,e7e5,g1f3,b8c6,f1c4,d7d6");
        host.tap(g, "e1");
        // With f1 and g1 empty, the king on e1 is offered g1 ([7][1]).
        assertTrue(g.Cb.possiblemoves[7][1]);
        host.tap(g, "g1");
        // The preview already shows the rook moved to f1.
        assertEquals("rw1", g.Cb.next[6][1]);
        g.btnEndTurn.performClick();
        host.step();
        // Black clears b8, c8 and d8 and castles long with e8c8, so black's king lands on c8 and
        // its a8 rook on d8.
        play(g, "c8e6,d2d3,d8d7,b1c3,e8c8");
        String[][] b = g.Cb.current;
        assertEquals("kw1", b[7][1]);
        assertEquals("rw1", b[6][1]);
        assertEquals("00", b[8][1]);
        assertEquals("kb1", b[3][8]);
        assertEquals("rb1", b[4][8]);
        assertEquals("00", b[1][8]);
        // Castling is recorded as the king's two-square move, like any other move.
        assertTrue(g.currentroom.movements.endsWith("e1g1,c8e6,d2d3,d8d7,b1c3,e8c8"));
    }

    @Test
    public void enPassantTakesThePawnThatPassed() {
        Gameplay g = startHotseat(false);
        // a7a6 only hands the turn back; d7d5 then jumps past d6 to stand beside the white pawn on
        // e5.
        play(g, "e2e4,a7a6,e4e5,d7d5");
        host.tap(g, "e5");
        // Right after that double step, d6 is offered to the e5 pawn.
        assertTrue(g.Cb.possiblemoves[4][6]);
        play(g, "e5d6");
        // The capture lands on d6 and removes the black pawn from d5, not from the landing square.
        assertEquals("pw1", g.Cb.current[4][6]);
        assertEquals("00", g.Cb.current[4][5]);
    }

    @Test
    public void promotionPutsTheChosenPiece() {
        Gameplay g = startHotseat(false);
        // White's h-pawn captures on g5, advances to h6 and then to h7, while black's a-pawn moves
        // only hand the turn back.
        play(g, "h2h4,g7g5,h4g5,h7h6,g5h6,a7a6,h6h7,a6a5");
        host.tap(g, "h7");
        // h7 to g8 captures the knight on the last rank, which opens the promotion dialog.
        host.tap(g, "g8");
        ListView choices = ((android.support.v7.app.AlertDialog) host.dialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1); // (N)Knight
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        g.btnEndTurn.performClick();
        host.step();
        // The promoted knight stands on g8 as nw and h7 is empty; the move list records the move
        // with an =n suffix.
        assertEquals("nw", g.Cb.current[7][8]);
        assertEquals("00", g.Cb.current[8][7]);
        assertTrue(g.currentroom.movements.endsWith(",h7g8=n"));
    }

    @Test
    public void resultShowsTheGameAndReturnsToTheMenu() {
        Gameplay g = startHotseat(true);
        // The same four-move checkmate as in the hotseat checkmate test, this time in a timed
        // game.
        play(g, "f2f3,e7e5,g2g4,d8h4");
        host.step();
        assertEquals("You Lose! >>> Press to Continue", g.btnEndGame.getText().toString());
        g.btnEndGame.performClick();
        Result r = host.waitForScreen(Result.class);
        assertEquals("Game Over!", text(r, R.id.ResultWinningPlayer));
        assertEquals("Black has Checkmated White!", text(r, R.id.ResultWinReason));
        assertEquals("HOTSEAT OFFLINE", text(r, R.id.ResulttextGameType));
        // Result shows the 4 moves, a game time beginning 0:00:, black's clock still in the
        // five-minute range, and the piece and check counts of the final position.
        assertEquals("4", text(r, R.id.Resulttvmoves));
        assertTrue(text(r, R.id.ResultgameTime).startsWith("0:00:"));
        assertTrue(text(r, R.id.ResulttimeBlack).matches("5:\\d\\d"));
        assertEquals("16", text(r, R.id.ResultpieceWhite));
        assertEquals("39", text(r, R.id.ResultpieceValueBlack));
        assertEquals("1", text(r, R.id.ResultcheckTimesBlack));
        assertEquals("0", text(r, R.id.ResultcheckTimesWhite));
        // Result keeps its own board; qb at [8][4] is the black queen on h4.
        assertEquals("qb", r.Cb.current[8][4]);
        // The page starts hidden; the first return click reveals it and the second leaves for
        // MainMenu, which shows the logged-in user again.
        assertEquals(View.GONE, r.resultPage.getVisibility());
        r.returnButton.performClick();
        assertEquals(View.VISIBLE, r.resultPage.getVisibility());
        r.returnButton.performClick();
        MainMenu menu = host.waitForScreen(MainMenu.class);
        assertEquals(user, menu.pName.getText().toString());
    }

    @Test
    public void backAsksToSurrenderAndReturnsToTheMenu() {
        Gameplay g = startHotseat(true);
        // Back during a running timed game asks whether to surrender instead of leaving at once.
        g.onBackPressed();
        host.step();
        assertTrue(host.texts().contains("Surrender?"));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(user, host.waitForScreen(MainMenu.class).pName.getText().toString());
        // After the surrender the game's clock thread must stop; the test waits up to 3000 for it.
        host.waitFor("the surrendered game's clock to stop", () -> !g.timer.isAlive(), 3000);
    }
}
