package vs.shelion.elochess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chess rules as ChessBoard implements them. */
@RunWith(RobolectricTestRunner.class)
public class ChessBoardTest {

    static String at(String[][] b, String square) {
        return b[ChessBoard.hIndexConvert(square)][ChessBoard.vIndexConvert(square)];
    }

    static boolean marked(boolean[][] moves, String square) {
        return moves[ChessBoard.hIndexConvert(square)][ChessBoard.vIndexConvert(square)];
    }

    /** A board after the moves, with the last move as the opponent's (as Gameplay keeps it). */
    static ChessBoard after(String moves) {
        ChessBoard cb = new ChessBoard();
        cb.current = cb.parsemovement(moves);
        String last = moves.substring(moves.lastIndexOf(',') + 1);
        cb.enemySelection = last.substring(0, 2);
        cb.enemySelection2 = last.substring(2, 4);
        cb.previous = new ChessBoard().parsemovement(moves.contains(",") ? moves.substring(0, moves.lastIndexOf(',')) : "");
        return cb;
    }

    @Test
    public void parsemovementPlaysCastlingOnBothSides() {
        String[][] b = new ChessBoard().parsemovement("e2e4,e7e5,g1f3,b8c6,f1c4,d7d6,e1g1,c8e6,d2d3,d8d7,b1c3,e8c8");
        assertEquals("kw1", at(b, "g1"));
        assertEquals("rw1", at(b, "f1"));
        assertEquals("00", at(b, "e1"));
        assertEquals("00", at(b, "h1"));
        assertEquals("kb1", at(b, "c8"));
        assertEquals("rb1", at(b, "d8"));
        assertEquals("00", at(b, "a8"));
        assertEquals("00", at(b, "e8"));
        b = new ChessBoard().parsemovement("d2d4,g8f6,c1f4,g7g6,b1c3,f8g7,d1d2,e8g8,e1c1");
        assertEquals("kw1", at(b, "c1"));
        assertEquals("rw1", at(b, "d1"));
        assertEquals("00", at(b, "a1"));
        assertEquals("kb1", at(b, "g8"));
        assertEquals("rb1", at(b, "f8"));
    }

    @Test
    public void parsemovementCapturesEnPassantOnlyRightAfterTheDoubleStep() {
        String[][] b = new ChessBoard().parsemovement("e2e4,a7a6,e4e5,d7d5,e5d6");
        assertEquals("pw1", at(b, "d6"));
        assertEquals("00", at(b, "d5"));
        b = new ChessBoard().parsemovement("h2h4,g7g5,h4g5");
        assertEquals("pw1", at(b, "g5"));
        b = new ChessBoard().parsemovement("a2a3,c7c5,a3a4,c5c4,d2d4,c4d3");
        assertEquals("pb1", at(b, "d3"));
        assertEquals("00", at(b, "d4"));
        // a straight push beside the pawn that just stepped twice takes nothing
        b = new ChessBoard().parsemovement("e2e4,a7a6,e4e5,d7d5,e5e6");
        assertEquals("pb1", at(b, "d5"));
        assertEquals("pw1", at(b, "e6"));
    }

    @Test
    public void parsemovementPromotesToTheNamedPiece() {
        String[][] b = new ChessBoard().parsemovement("h2h4,g7g5,h4g5,h7h6,g5h6,a7a6,h6h7,a6a5,h7g8=q");
        assertEquals("qw", at(b, "g8"));
        assertEquals("00", at(b, "h7"));
        b = new ChessBoard().parsemovement("a2a3,h7h5,a3a4,h5h4,a4a5,h4h3,a5a6,h3g2,a6b7,g2h1=n");
        assertEquals("nb", at(b, "h1"));
        assertEquals("00", at(b, "g2"));
    }

    @Test
    public void parsemovementCountsChecksPerSide() {
        ChessBoard cb = new ChessBoard();
        cb.parsemovement("e2e4,f7f5,d1h5,g7g6,f1b5,c7c6");
        assertEquals(1, cb.nTimesCheckingWhite);
        assertEquals(0, cb.nTimesCheckingBlack);
    }

    @Test
    public void findKingFindsEachKingOrNone() {
        ChessBoard cb = after("e2e4,e7e5,e1e2");
        assertEquals("e2", cb.findKing("w"));
        assertEquals("e8", cb.findKing("b"));
        cb.current[5][8] = "00";
        assertEquals("00", cb.findKing("b"));
    }

    @Test
    public void checkSquareCanBeAttackedKnowsPawnsAndBlockedLines() {
        ChessBoard cb = new ChessBoard();
        assertTrue(cb.checkSquareCanBeAttacked("f3", "b"));  // white pawns e2 and g2
        assertFalse(cb.checkSquareCanBeAttacked("e4", "b")); // a pawn does not take straight ahead
        assertFalse(cb.checkSquareCanBeAttacked("e8", "b"));
        cb = after("e2e4,f7f6,d1h5");
        assertTrue(cb.checkSquareCanBeAttacked("e8", "b"));  // the queen on h5 through g6 and f7
        cb = after("e2e4,g7g6,d1h5");
        assertFalse(cb.checkSquareCanBeAttacked("e8", "b")); // f7 still blocks
        cb = after("e2e4,e7e5,e1e2,f8c5");
        // the moved king is tested on its new square: e3 is on the bishop's line, f3 is not
        assertTrue(cb.checkSquareCanBeAttacked_King("e3", "e2", "w", ChessBoard.cloneArray(cb.current)));
        assertFalse(cb.checkSquareCanBeAttacked_King("f3", "e2", "w", ChessBoard.cloneArray(cb.current)));
    }

    @Test
    public void castlingIsOfferedOnlyWhenAllowed() {
        ChessBoard cb = after("e2e4,e7e5,g1f3,b8c6,f1c4,f8c5");
        assertTrue(marked(cb.checkPossibleMove("w", "e1", true, cb.current), "g1"));
        assertFalse(marked(cb.checkPossibleMove("w", "e1", true, cb.current), "c1")); // pieces between
        // not through an attacked square: the bishop on a6 hits f1
        cb = after("g1f3,b7b6,g2g3,c8a6,f1h3,e7e6,e2e4,d8e7");
        assertFalse(marked(cb.checkPossibleMove("w", "e1", true, cb.current), "g1"));
        // not out of check
        cb = after("e2e4,d7d5,g1f3,d5e4,f1c4,d8d2,b1c3,d2e3");
        assertFalse(marked(cb.checkPossibleMove("w", "e1", true, cb.current), "g1"));
        // not after the king has moved
        cb = after("e2e4,e7e5,g1f3,b8c6,f1c4,f8c5,e1e2,g8f6,e2e1,c6d4");
        assertFalse(marked(cb.checkPossibleMove("w", "e1", true, cb.current), "g1"));
        // black, queenside
        cb = after("e2e4,b8c6,d2d4,d7d6,g1f3,c8e6,f1d3,d8d7,e1g1");
        assertTrue(marked(cb.checkPossibleMove("b", "e8", true, cb.current), "c8"));
        assertFalse(marked(cb.checkPossibleMove("b", "e8", true, cb.current), "g8"));
    }

    @Test
    public void pawnsStepOnceOrTwiceAndTakeEnPassant() {
        ChessBoard cb = new ChessBoard();
        boolean[][] m = cb.checkPossibleMove("w", "e2", true, cb.current);
        assertTrue(marked(m, "e3"));
        assertTrue(marked(m, "e4"));
        cb = after("e2e4,a7a6,e4e5,d7d5");
        m = cb.checkPossibleMove("w", "e5", true, cb.current);
        assertTrue(marked(m, "e6"));
        assertFalse(marked(m, "e7"));
        assertTrue(marked(m, "d6"));
        assertFalse(marked(m, "f6"));
        cb = after("e2e4,d7d5,e4e5,a7a6,a2a3,d5d4,c2c4");
        assertTrue(marked(cb.checkPossibleMove("b", "d4", true, cb.current), "c3"));
    }

    @Test
    public void stalemateAndMateLeaveNoMove() {
        // the shortest known stalemate: black to move has none and is not in check
        ChessBoard cb = after("e2e3,a7a5,d1h5,a8a6,h5a5,h7h5,h2h4,a6h6,a5c7,f7f6,c7d7,e8f7,d7b7,d8d3,"
                + "b7b8,d3h7,b8c8,f7g6,c8e6");
        assertFalse(cb.checkSquareCanBeAttacked(cb.findKing("b"), "b"));
        assertTrue(cb.checkStalemate("b"));
        assertFalse(cb.checkStalemate("w"));
        // fool's mate: white is in check and its king has no square
        cb = after("f2f3,e7e5,g2g4,d8h4");
        assertTrue(cb.checkSquareCanBeAttacked(cb.findKing("w"), "w"));
        assertEquals(1, cb.kingMoveCheck_check(cb.findKing("w"), "w"));
        assertTrue(cb.checkStalemate("w"));
        // in check with no square for the king, but g7-g6 blocks: no mate
        cb = after("e2e4,f7f5,d1h5");
        assertEquals(1, cb.kingMoveCheck_check(cb.findKing("b"), "b"));
        assertFalse(cb.checkStalemate("b"));
    }
}
