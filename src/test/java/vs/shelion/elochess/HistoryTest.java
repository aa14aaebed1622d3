package vs.shelion.elochess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list of finished games, one game's summary and its replay, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Ten moves: white castles kingside on the seventh, black's a-pawn takes on b2 with the
     * eighth, and the tenth takes the rook on a1 and promotes to a queen.
     */
    static final String REPLAY = "e2e4,a7a5,g1f3,a5a4,f1c4,a4a3,e1g1,a3b2,d2d3,b2a1=q";
    static String a, b;
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // a stays null until the first test has played the games, so later tests reuse the same
        // records.
        if (a == null) finishGames();
        host.launch(Login.class);
        // Every test looks at the games from a's side, logged in with the password
        // ScriptedPlayer.register used.
        host.logIn(a, "secret1", false);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /** Ten finished games of a against b, played over sockets, oldest first. */
    static void finishGames() throws Exception {
        a = AppHost.newName("hsa");
        b = AppHost.newName("hsb");
        try (ScriptedPlayer pa = ScriptedPlayer.register(a); ScriptedPlayer pb = ScriptedPlayer.register(b)) {
            for (int i = 0; i < 9; i++) {
                pa.send("ROOMC", "");
                // b joins with the room code carried in a's ROOMCOK reply, and both sides must see
                // ROOMJOK before any move.
                pb.send("ROOMJ", pa.expect("ROOMCOK"));
                String room = pa.expect("ROOMJOK");
                pb.expect("ROOMJOK");
                // The room id sits between the "roomid:" prefix and the first "<|>" of the reply.
                String id = room.substring("roomid:".length(), room.indexOf("<|>"));
                play(pa, pb, id, "e2e4,e7e5");
                pa.send("ENDGAME", id + "<|>" + (i % 2 == 0 ? "wc" : "dd"));
                pb.expect("ENDGAME");
            }
            // Both players queue for a competitive match, both are told it is ready, and both must
            // accept before COMPSTART arrives.
            pa.send("COMP", a);
            pa.expect("COMPOK");
            pb.send("COMP", b);
            pa.expect("COMPREADY");
            pb.expect("COMPREADY");
            pa.send("COMPACCEPT", "");
            pb.send("COMPACCEPT", "");
            pb.expect("COMPSTART");
            String room = pa.expect("COMPSTART");
            String id = room.substring("roomid:".length(), room.indexOf("<|>"));
            play(pa, pb, id, REPLAY);
            // a forfeits, which shows later as "a surrendered!" and a loss of 13 Elo.
            pa.send("FORFEIT", id);
            pb.expect("ENDGAME");
        }
        Thread.sleep(200); // the stand-in sees a's connection close
    }

    /**
     * white moves on even indices. Each MOVE carries the room id, the mover's name and the move,
     * split by "<0>", "<1>" and "<2>"; its last field, 300, matches the 5:00 the summary shows as
     * time left.
     */
    static void play(ScriptedPlayer white, ScriptedPlayer black, String id, String moves) throws Exception {
        String[] m = moves.split(",");
        for (int i = 0; i < m.length; i++) {
            ScriptedPlayer mover = i % 2 == 0 ? white : black;
            mover.send("MOVE", id + "<0>" + (i % 2 == 0 ? a : b) + "<1>" + m[i] + "<2>300");
            (i % 2 == 0 ? black : white).expect("MOVE");
        }
    }

    History openHistory() {
        ((MainMenu) host.current()).btnViewHistory.performClick();
        History h = host.waitForScreen(History.class);
        // fm[9] is filled last, so a non-empty room id there means all ten rows have arrived.
        host.waitFor("ten rows", () -> !h.fm[9].roomid.isEmpty() && h.lvHistory.getChildCount() > 0);
        host.pause(100); // the last row's setAdapter is posted just after fm[9] is filled
        return h;
    }

    static String row(ListView lv, int position, int id) {
        // getChildAt counts only rows on screen, so the list position is shifted by the first
        // visible one.
        return ((TextView) lv.getChildAt(position - lv.getFirstVisiblePosition()).findViewById(id)).getText().toString();
    }

    HistoryViewer openSummary() {
        History h = openHistory();
        ListView lv = h.lvHistory;
        int replay = 0;
        while (!h.fm[replay].gametype.equals("2")) replay++;
        lv.setSelection(replay);
        host.step();
        lv.performItemClick(lv.getChildAt(replay - lv.getFirstVisiblePosition()), replay, replay);
        return host.waitForScreen(HistoryViewer.class);
    }

    @Test
    public void listShowsTheGamesNewestFirstAndScrolls() throws Exception {
        // Adds an eleventh game, so the ten rows now run from this one back to the casual game
        // with i = 1.
        Gameplay g = gameFinishedInTheApp();
        g.btnEndGame.performClick();
        Result r = host.waitForScreen(Result.class);
        r.returnButton.performClick();
        r.returnButton.performClick();
        host.waitForScreen(MainMenu.class);
        History h = openHistory();
        ListView lv = h.lvHistory;
        assertEquals(10, lv.getCount());
        assertEquals(a, row(lv, 0, R.id.playerWhite));
        assertEquals(b, row(lv, 0, R.id.playerBlack));
        // a's Elo as the row shows it: 1000 minus the 13 lost in the competitive game gives 987,
        // and this private game changed it by 0.
        assertEquals("987", row(lv, 0, R.id.eloWhite)); // after the competitive loss
        assertEquals("0", row(lv, 0, R.id.ELODeltaBlack));
        assertEquals("Win", row(lv, 0, R.id.WLWhite));
        assertEquals("Lose", row(lv, 0, R.id.WLBlack));
        assertEquals("1", row(lv, 0, R.id.tvmoves));
        assertTrue(row(lv, 0, R.id.HstartDate).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(row(lv, 0, R.id.HendDate).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // Row 1 is the competitive match, which had ten moves.
        assertEquals("-13", row(lv, 1, R.id.ELODeltaWhite)); // the competitive game before it
        assertEquals("10", row(lv, 1, R.id.tvmoves));
        lv.setSelection(9);
        host.step();
        assertEquals(9, lv.getLastVisiblePosition());
        assertEquals("2", row(lv, 9, R.id.tvmoves));
        // The oldest row shown is the casual game with i = 1, odd, so it ended "dd", a draw for
        // both sides.
        assertEquals("Draw", row(lv, 9, R.id.WLWhite)); // an agreed draw, "dd"
        assertEquals("Draw", row(lv, 9, R.id.WLBlack));
        h.btnBack.performClick();
        host.waitForScreen(MainMenu.class);
    }

    /** The app creates a private room, plays one move and the other player forfeits. */
    Gameplay gameFinishedInTheApp() throws Exception {
        try (ScriptedPlayer pb = new ScriptedPlayer()) {
            pb.send("LGN", b + "<|>secret1");
            pb.expect("PIN");
            MainMenu menu = (MainMenu) host.current();
            menu.btnCreateRoom.performClick();
            host.waitFor("the room's password", () -> !menu.newroompassword.isEmpty());
            pb.send("ROOMJ", menu.newroompassword);
            String room = pb.expect("ROOMJOK");
            Gameplay g = host.waitForScreen(Gameplay.class);
            g.findViewById(R.id.e2).performClick();
            g.findViewById(R.id.e4).performClick();
            g.btnEndTurn.performClick();
            pb.expect("MOVE");
            pb.send("FORFEIT", room.substring("roomid:".length(), room.indexOf("<|>")));
            host.waitFor("the win", () -> g.btnEndGame.getText().toString().startsWith("You Win!"));
            return g;
        }
    }

    @Test
    public void summaryShowsOneGameFromThePlayersSide() {
        HistoryViewer v = openSummary();
        assertEquals("You Lose!", v.txtResultWinningPlayer.getText().toString());
        assertEquals(a + " surrendered!", v.txtResultWinReason.getText().toString());
        assertEquals("COMPETITIVE", v.txtGameType.getText().toString());
        // The game lasted under a minute, so the clock text starts with "0:00:".
        assertTrue(v.txtGameTime.getText().toString().startsWith("0:00:"));
        assertEquals("10", v.txtMoves.getText().toString());
        assertEquals("5:00", v.txtTimeLeftWhite.getText().toString());
        // White lost the b2 pawn and the a1 rook, while black's promoted pawn still counts, so the
        // counts are 14 and 16.
        assertEquals("14", v.txtPieceWhite.getText().toString());
        assertEquals("16", v.txtPieceBlack.getText().toString());
        // The values fit 1 for a pawn, 3 for a knight or bishop, 5 for a rook and 9 for a queen:
        // 39 - 1 - 5 = 33 for white, and 39 - 1 + 9 = 47 for black.
        assertEquals("33", v.txtPieceValueWhite.getText().toString());
        assertEquals("47", v.txtPieceValueBlack.getText().toString());
        assertEquals("0", v.txtTimesCheckingBlack.getText().toString());
        assertEquals("-13", v.txtEloChangeWhite.getText().toString());
        assertEquals("13", v.txtEloChangeBlack.getText().toString());
        // The board opens on the final position, with the promoted queen on a1 (index 1, 1).
        assertEquals("qb", v.Cb.current[1][1]);
        v.returnButton.performClick();
        host.waitForScreen(History.class);
    }

    @Test
    public void replayStepsThroughTheMoves() {
        openSummary().btnwatchreplay.performClick();
        HistoryPlayer p = host.waitForScreen(HistoryPlayer.class);
        assertEquals("qb", p.Cb.current[1][1]);
        assertEquals(a, p.txtPlayerWhite.getText().toString());
        assertEquals(b, p.txtPlayerBlack.getText().toString());
        p.btnFirst.performClick();
        host.step();
        // btnFirst returns to the start, where the unmoved rook carries the suffix 0.
        assertEquals("rw0", p.Cb.current[1][1]);
        assertEquals("Moves 0/10", ((TextView) p.findViewById(R.id.hpMovesN)).getText().toString());
        for (int i = 0; i < 7; i++) p.btnNext.performClick();
        host.step();
        // Seven steps show the castled king on g1 and the rook on f1, both marked with the moved
        // suffix 1.
        assertEquals("kw1", p.Cb.current[7][1]);
        assertEquals("rw1", p.Cb.current[6][1]);
        assertEquals("White kingside castling", p.txtMovesDetail.getText().toString());
        p.btnNext.performClick();
        host.step();
        assertEquals("pb1", p.Cb.current[2][2]);
        // A plain capture such as a3xb2 is described only as "-".
        assertEquals("-", p.txtMovesDetail.getText().toString());
        p.btnFirst.performClick();
        p.btnLast.performClick();
        host.step();
        assertEquals("Black pawn at a1 has been promoted to Queen.", p.txtMovesDetail.getText().toString());
        assertEquals("qb", p.Cb.current[1][1]);
        // Stepping back from the end undoes the promotion, so the rook is on a1 again and the
        // counter reads 9/10.
        p.btnPrevious.performClick();
        host.step();
        assertEquals("Moves 9/10", ((TextView) p.findViewById(R.id.hpMovesN)).getText().toString());
        assertEquals("rw0", p.Cb.current[1][1]);
        p.onBackPressed();
        host.waitForScreen(History.class);
    }

    /** A hotseat game of the player's, as the server's history record gives it. */
    static FinishedMatch hotseat(String moves, String winreason) {
        FinishedMatch fm = new FinishedMatch();
        fm.roomid = "H" + moves.length();
        fm.gametype = "0";
        fm.startdate = fm.enddate = "17/12/2026 10:00:00";
        fm.playerwhite = fm.playerblack = a;
        fm.elowhite = fm.eloblack = "1000";
        fm.elowhitechange = fm.eloblackchange = "0";
        fm.timeleftwhite = fm.timeleftblack = "300";
        fm.moves = moves;
        fm.winreason = winreason;
        return fm;
    }

    /** Opens the game's summary as History does for a tapped row. */
    HistoryViewer summary(ClientData player, FinishedMatch fm) {
        return (HistoryViewer) host.open(new Intent(RuntimeEnvironment.getApplication(), HistoryViewer.class)
                .putExtra("playerData", player).putExtra("fm", fm));
    }

    /**
     * A square counts as highlighted when its background is the colour #ff5252.
     */
    static boolean checking(HistoryPlayer p, String square) {
        int color = ((ColorDrawable) p.ibcb[ChessBoard.hIndexConvert(square)][ChessBoard.vIndexConvert(square)].getBackground()).getColor();
        return color == Color.parseColor("#ff5252");
    }

    @Test
    public void hotseatReplayNamesTheWinnerAndChecksTheSideToMove() {
        ClientData player = ((MainMenu) host.current()).playerData;
        // The result text is built from the winreason code "bc" and the board.
        HistoryViewer v = summary(player, hotseat("f2f3,e7e5,g2g4,d8h4", "bc"));
        assertEquals("Black has Checkmated White!", v.txtResultWinReason.getText().toString());
        v.btnwatchreplay.performClick();
        HistoryPlayer p = host.waitForScreen(HistoryPlayer.class);
        assertEquals("Black has Checkmated White!", p.txtMovesDetail.getText().toString());
        summary(player, hotseat("e2e4,f7f5,d1h5", "wf")).btnwatchreplay.performClick();
        HistoryPlayer q = host.waitForScreen(HistoryPlayer.class);
        // After three moves the checking queen on h5 is marked, because black is the side in
        // check.
        assertTrue(checking(q, "h5")); // black, to move after three moves, is in check
        q.btnPrevious.performClick();
        q.btnNext.performClick();
        host.step();
        // Stepping back and forward redraws the same mark, and the detail stays "-" because g7-g6
        // can block, so it is not mate.
        assertTrue(checking(q, "h5"));
        assertEquals("-", q.txtMovesDetail.getText().toString()); // g7g6 blocks: no mate
    }
}
