/*
 * Models a chess game as 10x10 grids of short piece codes, where indices 1 to 8 hold the board and
 * the zero and ninth rows and columns stay empty. checkPossibleMove is the core: it returns the
 * target squares of one piece on a given grid. The attack, king-safety and stalemate checks build
 * on it, often by copying a grid with cloneArray, applying a trial move on a temporary ChessBoard
 * and asking whether the other side can reach the king. parsemovement replays a comma separated
 * move list on a fresh board and counts checks into this board's counters. En passant reads the
 * shared enemySelection, enemySelection2 and previous fields, so these must describe the
 * opponent's last move before moves are generated.
 */
package vs.shelion.elochess;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Piece codes are a type letter (r, n, b, q, k, p), a color letter (w or b) and, for rooks, kings
 * and pawns, a digit that is 0 until the piece moves and 1 afterwards. "00" marks an empty square,
 * so its color character reads as "0". Grids are indexed [file][rank] with a=1 through h=8,
 * matching square strings like "e4" that hIndexConvert and vIndexConvert decode.
 */
public class ChessBoard {
    /**
     * Builds the standard starting position. The first board construction also wraps the
     * process-wide default uncaught exception handler.
     */
    public ChessBoard()
    {
        // Of these counters, only the two check counters are ever incremented in this class, by
        // parsemovement.
        this.nTimeLeftBlack=0;
        this.nTimeLeftWhite=0;
        this.nPieceWhite=0;
        this.nPieceBlack=0;
        this.nPieceValueWhite=0;
        this.nPieceValueBlack=0;
        this.nTimesCheckingWhite=0;
        this.nTimesCheckingBlack=0;
        this.nEloChangeWhite=0;
        this.nEloChangeBlack=0;
        // Install a handler that defers to the previous one, or exits if there was none
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable)
            {
                // oldHandler is the default read when the wrapper is built; with the static guard
                // below, that is the handler present before the first board was constructed.
                if (oldHandler != null)
                    oldHandler.uncaughtException(thread, throwable); // Run old handler
                else
                    System.exit(2); // Exit to signal an error
            }

        };
        // Only the first ChessBoard wraps the current handler; the temporary boards built during
        // move checks add no further layers.
        if (!handlerSet) Thread.setDefaultUncaughtExceptionHandler(handler);
        handlerSet = true;
        // Filling the whole 10x10 grid, border included, with "00" lets move code read one step
        // past the edge (index 0 or 9) without leaving the array and see an empty square;
        // squareOutsideBoundary then rejects those cells.
        for (int x=0;x<=9;x++)
            for (int y=0;y<=9;y++)
                this.current[x][y]="00";
        //BLACK
        this.current[1][8]="rb0";
        // Knights, bishops and queens get two-character codes with no moved digit; only rooks,
        // kings and pawns carry one, because castling, the pawn double step and en passant consult
        // it.
        this.current[2][8]="nb";
        this.current[3][8]="bb";
        this.current[4][8]="qb";
        this.current[5][8]="kb0";
        this.current[6][8]="bb";
        this.current[7][8]="nb";
        this.current[8][8]="rb0";
        this.current[1][7]="pb0";
        this.current[2][7]="pb0";
        this.current[3][7]="pb0";
        this.current[4][7]="pb0";
        this.current[5][7]="pb0";
        this.current[6][7]="pb0";
        this.current[7][7]="pb0";
        this.current[8][7]="pb0";
        //WHITE
        this.current[1][2]="pw0";
        this.current[2][2]="pw0";
        this.current[3][2]="pw0";
        this.current[4][2]="pw0";
        this.current[5][2]="pw0";
        this.current[6][2]="pw0";
        this.current[7][2]="pw0";
        this.current[8][2]="pw0";
        this.current[1][1]="rw0";
        this.current[2][1]="nw";
        this.current[3][1]="bw";
        this.current[4][1]="qw";
        this.current[5][1]="kw0";
        this.current[6][1]="bw";
        this.current[7][1]="nw";
        this.current[8][1]="rw0";
    }
    //Vars
    private static boolean handlerSet;
    /**
     * Working grid for the position after a move; parsemovement points it at the same array as
     * current while applying a move.
     */
    public String[][] next = new String[10][10];
    /**
     * Live position read by findKing, checkSquareCanBeAttacked, whichSquareIsAttackingThisSquare,
     * kingMoveCheck_check and checkStalemate.
     */
    public String[][] current = new String[10][10];
    /**
     * Position before the opponent's last move; the pawn en passant test reads it at the square
     * the enemy pawn left. Its cells are null until a grid is assigned.
     */
    public String[][] previous = new String[10][10];
    /**
     * Starting target set that kingMoveCheck_check copies; none of the methods here fill it.
     */
    public boolean[][] possiblemoves = new boolean[10][10];
    /**
     * From and to squares in notation such as "e2" and "e4", with "00" meaning none; parsemovement
     * fills them from each entry.
     */
    public String selection = "00";
    public String selection2 ="00";
    /**
     * From and to squares of the opponent's last move for en passant. With "00" both convert to
     * index 0, so no pawn can stand beside the landing square and en passant stays off.
     */
    public String enemySelection = "00";
    public String enemySelection2 = "00";
    private static final String logtag="Chessboard";

    public int nTimeLeftBlack;
    public int nTimeLeftWhite;
    public int nPieceWhite;
    public int nPieceBlack;
    public int nPieceValueWhite;
    public int nPieceValueBlack;
    public int nTimesCheckingWhite;
    public int nTimesCheckingBlack;
    public int nEloChangeWhite;
    public int nEloChangeBlack;
    //Methods
    public boolean[][] flushPossibleMoves()
    {
        boolean[][] pmoves= new boolean[10][10];
        for(int x=1;x<=8;x++) //x
            for(int y=1;y<=8;y++) { //y
                pmoves[x][y]=false;
            }
        return pmoves;
    }
    /**
     * Scans files a to h and ranks 1 to 8 for a code starting with "k" plus the color and returns
     * its square, e.g. "e1" for white at the start. The break leaves only the rank loop, so later
     * files are still scanned; with one king of that color the answer is its square. With none it
     * logs and returns "00", which the converters turn into index 0.
     */
    public String findKing(String color)
    {
        String k="00";
        for(int x=1;x<=8;x++) //x
            for(int y=1;y<=8;y++)
                if (current[x][y].substring(0,2).equals("k"+color))
                {
                    k=hIndexConvertToNotation(x)+y;
                    break;
                }
        if (k.equals("00"))
        {
            Log.wtf(logtag,"findKing: 404 King not found");

        }
        return k;
    }
    /**
     * True when either index lies outside 1..8, e.g. (9,3) or (4,0), so the border cells count as
     * off the board.
     */
    private boolean squareOutsideBoundary(int x, int y)
    {
        return (x<=0 || x >= 9 || y <= 0 || y >= 9);
    }
    /**
     * Returns a fresh grid marking each square the piece at sel can reach on CbTemp, without
     * testing whether the own king is left attacked. Squares are judged by their color character:
     * one equal to playerColor blocks, any other non-"0" character is a capture that also ends a
     * sliding line. checkForSquareCanBeAttacked only adds castling to king moves; attack tests
     * pass false so that castling, which itself calls checkSquareCanBeAttacked, is not evaluated
     * again.
     */
    public boolean[][] checkPossibleMove(String playerColor, String sel, boolean checkForSquareCanBeAttacked, String[][] CbTemp)
    {
        int hi=hIndexConvert(sel);
        int vi=vIndexConvert(sel);
        int t;
        int thi;
        int tvi;

        String piece=CbTemp[hi][vi];
        boolean[][] pmoves=cloneArrayBoolean(flushPossibleMoves());
        if (CbTemp[hi][vi].equals("00"))
        {
            ;
        } else { //not empty
            switch(piece.substring(0,1)) {
                case "r": //rook: straight lines
                    // The four rook loops walk up the file, toward file a, down the file and
                    // toward file h. Each marks empty squares, marks and stops on the first
                    // foreign piece, and stops before an own piece or the edge. Example: a rook on
                    // a1 at the start meets the white pawn on a2 and the edge, so it gets no
                    // moves.
                    for (tvi=vi+1;tvi<=8;tvi++)
                        if (squareOutsideBoundary(hi,tvi) || CbTemp[hi][tvi].substring(1,2).equals(playerColor))
                            break;
                        else if (!CbTemp[hi][tvi].substring(1,2).equals("0"))
                        {
                            pmoves[hi][tvi]=true;
                            break;
                        }else
                            pmoves[hi][tvi]=true;
                    for (thi=hi-1;thi>=0;thi--)
                        if (squareOutsideBoundary(thi,vi) || CbTemp[thi][vi].substring(1,2).equals(playerColor))
                            break;
                        else if (!CbTemp[thi][vi].substring(1,2).equals("0"))
                        {
                            pmoves[thi][vi]=true;
                            break;
                        }else
                            pmoves[thi][vi]=true;
                    for(tvi=vi-1;tvi>=0;tvi--)
                        if(squareOutsideBoundary(hi,tvi) || CbTemp[hi][tvi].substring(1,2).equals(playerColor))
                            break;
                        else if (!CbTemp[hi][tvi].substring(1,2).equals("0"))
                        {
                            pmoves[hi][tvi]=true;
                            break;
                        }else
                            pmoves[hi][tvi]=true;
                    for (thi=hi+1;thi<=8;thi++)
                        if (squareOutsideBoundary(thi,vi) || CbTemp[thi][vi].substring(1,2).equals(playerColor))
                            break;
                        else if (!CbTemp[thi][vi].substring(1,2).equals("0"))
                        {
                            pmoves[thi][vi]=true;
                            break;
                        }else
                            pmoves[thi][vi]=true;
                    break;

                // Each of the eight L offsets is bounds-checked before the grid is read, since an
                // offset of 2 can reach index 10 or -1 and leave the array; a target is kept if
                // empty or holding the other color. Example: a knight on b1 (2,1) gets a3 (1,3)
                // and c3 (3,3); d2 holds a white pawn and the other five offsets fall off the
                // board.
                case "n": //knight: L patterns
                    if (!squareOutsideBoundary(hi+2,vi+1))
                        if (CbTemp[hi+2][vi+1].substring(1,2).equals(oppositeColor(playerColor)) || CbTemp[hi+2][vi+1].equals("00"))
                            pmoves[hi+2][vi+1]=true;
                    if (!squareOutsideBoundary(hi+2,vi-1))
                        if (CbTemp[hi+2][vi-1].substring(1,2).equals(oppositeColor(playerColor)) || CbTemp[hi+2][vi-1].equals("00"))
                            pmoves[hi+2][vi-1]=true;
                    if (!squareOutsideBoundary(hi+1,vi-2))
                        if (CbTemp[hi+1][vi-2].substring(1,2).equals(oppositeColor(playerColor)) || CbTemp[hi+1][vi-2].equals("00"))
                            pmoves[hi+1][vi-2]=true;
                    if (!squareOutsideBoundary(hi-1,vi-2))
                        if (CbTemp[hi-1][vi-2].substring(1,2).equals(oppositeColor(playerColor)) || CbTemp[hi-1][vi-2].equals("00"))
                            pmoves[hi-1][vi-2]=true;
                    if (!squareOutsideBoundary(hi-2,vi-1))
                        if (CbTemp[hi-2][vi-1].substring(1,2).equals(oppositeColor(playerColor)) || CbTemp[hi-2][vi-1].equals("00"))
                            pmoves[hi-2][vi-1]=true;
                    if (!squareOutsideBoundary(hi-2,vi+1))
                        if (CbTemp[hi-2][vi+1].substring(1,2).equals(oppositeColor(playerColor)) || CbTemp[hi-2][vi+1].equals("00"))
                            pmoves[hi-2][vi+1]=true;
                    if (!squareOutsideBoundary(hi-1,vi+2))
                        if (CbTemp[hi-1][vi+2].substring(1,2).equals(oppositeColor(playerColor)) || CbTemp[hi-1][vi+2].equals("00"))
                            pmoves[hi-1][vi+2]=true;
                    if (!squareOutsideBoundary(hi+1,vi+2))
                        if (CbTemp[hi+1][vi+2].substring(1,2).equals(oppositeColor(playerColor)) || CbTemp[hi+1][vi+2].equals("00"))
                            pmoves[hi+1][vi+2]=true;
                    break;
                // Bishops fall through to the queen code. The diagonal loops run t up to 8 and
                // test the boundary first, because hi+t can pass index 9; a bishop leaves at the
                // check below, a queen goes on to the straight lines.
                case "b": //bishop
                case "q": //queen
                    for(t=1;t<=8;t++) //diagonal lines
                        if (squareOutsideBoundary(hi+t,vi+t) || CbTemp[hi+t][vi+t].substring(1,2).equals(playerColor))
                            break;
                        else if (!CbTemp[hi+t][vi+t].substring(1,2).equals("0"))
                        {
                            pmoves[hi+t][vi+t]=true;
                            break;
                        }else
                            pmoves[hi+t][vi+t]=true;
                    for(t=1;t<=8;t++)
                        if (squareOutsideBoundary(hi+t,vi-t) || CbTemp[hi+t][vi-t].substring(1,2).equals(playerColor))
                            break;
                        else if (!CbTemp[hi+t][vi-t].substring(1,2).equals("0"))
                        {
                            pmoves[hi+t][vi-t]=true;
                            break;
                        }else
                            pmoves[hi+t][vi-t]=true;
                    for(t=1;t<=8;t++)
                        if (squareOutsideBoundary(hi-t,vi+t) || CbTemp[hi-t][vi+t].substring(1,2).equals(playerColor))
                            break;
                        else if (!CbTemp[hi-t][vi+t].substring(1,2).equals("0"))
                        {
                            pmoves[hi-t][vi+t]=true;
                            break;
                        }else
                            pmoves[hi-t][vi+t]=true;
                    for(t=1;t<=8;t++)
                        if (squareOutsideBoundary(hi-t,vi-t) || CbTemp[hi-t][vi-t].substring(1,2).equals(playerColor))
                            break;
                        else if (!CbTemp[hi-t][vi-t].substring(1,2).equals("0"))
                        {
                            pmoves[hi-t][vi-t]=true;
                            break;
                        }else
                            pmoves[hi-t][vi-t]=true;
                    if (!piece.substring(0,1).equals("q")) break;
                    for(tvi=vi+1;tvi<=8;tvi++)  //queen: straight lines as well
                        if (squareOutsideBoundary(hi,tvi) || CbTemp[hi][tvi].substring(1,2).equals(playerColor)) //checking boundary/player own piece
                            break;
                        else if (!CbTemp[hi][tvi].substring(1,2).equals("0"))
                        {
                            pmoves[hi][tvi]=true;
                            break;
                        }else
                            pmoves[hi][tvi]=true;
                    for(thi=hi-1;thi>=0;thi--)
                        if (squareOutsideBoundary(thi,vi) || CbTemp[thi][vi].substring(1,2).equals(playerColor))
                            break;
                        else if (!CbTemp[thi][vi].substring(1,2).equals("0"))
                        {
                            pmoves[thi][vi]=true;
                            break;
                        }else
                            pmoves[thi][vi]=true;
                    for(tvi=vi-1;tvi>=0;tvi--)
                        if(squareOutsideBoundary(hi,tvi) || CbTemp[hi][tvi].substring(1,2).equals(playerColor))
                            break;
                        else if (!CbTemp[hi][tvi].substring(1,2).equals("0"))
                        {
                            pmoves[hi][tvi]=true;
                            break;
                        }else
                            pmoves[hi][tvi]=true;
                    for (thi=hi+1;thi<=8;thi++)
                        if (squareOutsideBoundary(thi,vi) || CbTemp[thi][vi].substring(1,2).equals(playerColor))
                            break;
                        else if (!CbTemp[thi][vi].substring(1,2).equals("0"))
                        {
                            pmoves[thi][vi]=true;
                            break;
                        }else
                            pmoves[thi][vi]=true;
                    break;
                // A neighbour is kept if on the board and not holding playerColor; the boundary
                // test short-circuits the grid read, and the pmoves index stays within 0..9 thanks
                // to the border. Whether the king would walk into an attack is left to callers.
                case "k":
                    if (checkForSquareCanBeAttacked)
                    {
                        pmoves[hi-1][vi+1]=!squareOutsideBoundary(hi-1,vi+1) && !CbTemp[hi-1][vi+1].substring(1,2).equals(playerColor);
                        pmoves[hi][vi+1]=!squareOutsideBoundary(hi,vi+1) && !CbTemp[hi][vi+1].substring(1,2).equals(playerColor);
                        pmoves[hi+1][vi+1]=!squareOutsideBoundary(hi+1,vi+1) && !CbTemp[hi+1][vi+1].substring(1,2).equals(playerColor);
                        pmoves[hi-1][vi]=!squareOutsideBoundary(hi-1,vi) && !CbTemp[hi-1][vi].substring(1,2).equals(playerColor);
                        pmoves[hi+1][vi]=!squareOutsideBoundary(hi+1,vi) && !CbTemp[hi+1][vi].substring(1,2).equals(playerColor);
                        pmoves[hi-1][vi-1]=!squareOutsideBoundary(hi-1,vi-1) && !CbTemp[hi-1][vi-1].substring(1,2).equals(playerColor);
                        pmoves[hi][vi-1]=!squareOutsideBoundary(hi,vi-1) && !CbTemp[hi][vi-1].substring(1,2).equals(playerColor);
                        pmoves[hi+1][vi-1]=!squareOutsideBoundary(hi+1,vi-1) && !CbTemp[hi+1][vi-1].substring(1,2).equals(playerColor);
                        // castling
                        if (playerColor.equals("w"))
                        {
                            if (piece.substring(2,3).equals("0"))
                            {
                                if (CbTemp[1][1].substring(0,1).equals("r") && CbTemp[1][1].substring(2,3).equals("0")
                                        && CbTemp[2][1].equals("00")
                                        && CbTemp[3][1].equals("00")
                                        && CbTemp[4][1].equals("00") && !checkSquareCanBeAttacked("e1",playerColor)
                                        && !checkSquareCanBeAttacked("d1",playerColor)
                                        && !checkSquareCanBeAttacked("c1",playerColor))
                                    pmoves[3][1]=true;
                                if (CbTemp[8][1].substring(0,1).equals("r") && CbTemp[8][1].substring(2,3).equals("0")
                                        && CbTemp[6][1].equals("00")
                                        && CbTemp[7][1].equals("00") && !checkSquareCanBeAttacked("e1",playerColor)
                                        && !checkSquareCanBeAttacked("f1",playerColor)
                                        && !checkSquareCanBeAttacked("g1",playerColor))
                                    pmoves[7][1]=true;
                            }
                        } else if(playerColor.equals("b")) {
                            if (piece.substring(2, 3).equals("0")) {
                                    if (CbTemp[1][8].substring(0, 1).equals("r") && CbTemp[1][8].substring(2, 3).equals("0")
                                            && CbTemp[2][8].equals("00")
                                            && CbTemp[3][8].equals("00")
                                            && CbTemp[4][8].equals("00") && !checkSquareCanBeAttacked("e8", playerColor)
                                            && !checkSquareCanBeAttacked("d8", playerColor)
                                            && !checkSquareCanBeAttacked("c8", playerColor))
                                        pmoves[3][8] = true;
                                    if (CbTemp[8][8].substring(0, 1).equals("r") && CbTemp[8][8].substring(2, 3).equals("0")
                                            && CbTemp[6][8].equals("00")
                                            && CbTemp[7][8].equals("00")
                                            && !checkSquareCanBeAttacked("e8", playerColor)
                                            && !checkSquareCanBeAttacked("f8", playerColor)
                                            && !checkSquareCanBeAttacked("g8", playerColor))
                                        pmoves[7][8] = true;
                                }
                        }
                    } else {
                        pmoves[hi-1][vi+1]=!squareOutsideBoundary(hi-1,vi+1) && !CbTemp[hi-1][vi+1].substring(1,2).equals(playerColor);
                        pmoves[hi][vi+1]=!squareOutsideBoundary(hi,vi+1) && !CbTemp[hi][vi+1].substring(1,2).equals(playerColor);
                        pmoves[hi+1][vi+1]=!squareOutsideBoundary(hi+1,vi+1) && !CbTemp[hi+1][vi+1].substring(1,2).equals(playerColor);
                        pmoves[hi-1][vi]=!squareOutsideBoundary(hi-1,vi) && !CbTemp[hi-1][vi].substring(1,2).equals(playerColor);
                        pmoves[hi+1][vi]=!squareOutsideBoundary(hi+1,vi) && !CbTemp[hi+1][vi].substring(1,2).equals(playerColor);
                        pmoves[hi-1][vi-1]=!squareOutsideBoundary(hi-1,vi-1) && !CbTemp[hi-1][vi-1].substring(1,2).equals(playerColor);
                        pmoves[hi][vi-1]=!squareOutsideBoundary(hi,vi-1) && !CbTemp[hi][vi-1].substring(1,2).equals(playerColor);
                        pmoves[hi+1][vi-1]=!squareOutsideBoundary(hi+1,vi-1) && !CbTemp[hi+1][vi-1].substring(1,2).equals(playerColor);
                    }
                    break;
				/*
				 * PAWN
				 */
                case "p":
                    // Pawn moves are generated only when playerColor matches the pawn's own color.
                    // Diagonals need an opposing piece, the single step an empty square, and the
                    // double step an unmoved pawn with both squares empty. Example: a white pawn
                    // on e2 with e3 and e4 empty marks e3 and e4.
                    if (playerColor.equals(CbTemp[hi][vi].substring(1,2)))
                    {
                        if (playerColor.equals("w")) //move up y++
                        {
                            pmoves[hi+1][vi+1]=!squareOutsideBoundary(hi+1,vi+1) && CbTemp[hi+1][vi+1].substring(1,2).equals(oppositeColor(playerColor));
                            pmoves[hi-1][vi+1]=!squareOutsideBoundary(hi-1,vi+1) && CbTemp[hi-1][vi+1].substring(1,2).equals(oppositeColor(playerColor));
                            pmoves[hi][vi+1]=!squareOutsideBoundary(hi,vi+1) && CbTemp[hi][vi+1].substring(1,2).equals("0");
                            if (piece.substring(2,3).equals("0") && CbTemp[hi][vi+1].equals("00"))
                                pmoves[hi][vi+2]=!squareOutsideBoundary(hi,vi+2) && CbTemp[hi][vi+2].substring(0,2).equals("00") && CbTemp[hi][vi].substring(2,3).equals("0");
                            //En Passant
                            int es1h=hIndexConvert(enemySelection);
                            int es1v=vIndexConvert(enemySelection);
                            int es2h =hIndexConvert(enemySelection2);
                            int es2v =vIndexConvert(enemySelection2);
                            if (!squareOutsideBoundary(hi+1,vi))
                                if ((hi+1)==es2h && (vi)==es2v && es1h==es2h && es1v==es2v+2)
                                    pmoves[hi+1][vi+1]=this.previous[es1h][es1v].equals("pb0");
                            if (!squareOutsideBoundary(hi-1,vi))
                                if ((hi-1)==es2h && (vi)==es2v && es1h==es2h && es1v==es2v+2)
                                    pmoves[hi-1][vi+1]=this.previous[es1h][es1v].equals("pb0");
                        }
                        else if (playerColor.equals("b")) { //move down y--
                            pmoves[hi+1][vi-1]=!squareOutsideBoundary(hi+1,vi-1) && CbTemp[hi+1][vi-1].substring(1,2).equals(oppositeColor(playerColor));
                            pmoves[hi-1][vi-1]=!squareOutsideBoundary(hi-1,vi-1) && CbTemp[hi-1][vi-1].substring(1,2).equals(oppositeColor(playerColor));
                            pmoves[hi][vi-1]=!squareOutsideBoundary(hi,vi-1) && CbTemp[hi][vi-1].substring(1,2).equals("0");
                            if (piece.substring(2,3).equals("0") && CbTemp[hi][vi-1].equals("00"))
                                pmoves[hi][vi-2]=!squareOutsideBoundary(hi,vi-2) && CbTemp[hi][vi-2].substring(0,2).equals("00") && CbTemp[hi][vi].substring(2,3).equals("0");
                            //En Passant
                            int es1h=hIndexConvert(enemySelection);
                            int es1v=vIndexConvert(enemySelection);
                            int es2h =hIndexConvert(enemySelection2);
                            int es2v =vIndexConvert(enemySelection2);
                            if (!squareOutsideBoundary(hi+1,vi))
                                if ((hi+1)==es2h && (vi)==es2v && es1h==es2h && es1v==es2v-2)
                                    pmoves[hi+1][vi-1]=this.previous[es1h][es1v].equals("pw0");
                            if (!squareOutsideBoundary(hi-1,vi))
                                if ((hi-1)==es2h && (vi)==es2v && es1h==es2h && es1v==es2v-2)
                                    pmoves[hi-1][vi-1]=this.previous[es1h][es1v].equals("pw0");
                        }
                    }
                    break;
                // Codes with an unknown first letter are logged and produce no moves.
                default:
                    Log.wtf("CBMoveCheck","DEFAULT SWITCH ACTIVATED");
                    break;
            }
        }
        pmoves[hi][vi]=false;
        return pmoves;
    }
    /**
     * Maps "w" to "b" and any other string, including "b" and "0", to "w".
     */
    public static String oppositeColor(String s)
    {
        return s.equals("w") ? "b" : "w";
    }
    /**
     * Returns 0 when at least one marked square is safe for the king on square, 1 when none is. It
     * starts from a copy of possiblemoves, sets the eight neighbours to on-board and
     * empty-or-enemy, then tests every marked cell, including any already true in possiblemoves,
     * by moving the king there on a temporary board. Neighbour reads come before the boundary test
     * and stay inside the array only because square is on the board and the border cells exist.
     */
    public int kingMoveCheck_check(String square, String playerColor)
    {
        boolean[][] tempPossibleMoves=cloneArrayBoolean(possiblemoves);
        int hi=hIndexConvert(square);
        int vi=vIndexConvert(square);
        tempPossibleMoves[hi][vi]=false;
        tempPossibleMoves[hi-1][vi+1]=(current[hi-1][vi+1].substring(1,2).equals(oppositeColor(playerColor)) || current[hi-1][vi+1].equals("00")) && !squareOutsideBoundary(hi-1,vi+1);
        tempPossibleMoves[hi  ][vi+1]=(current[hi  ][vi+1].substring(1,2).equals(oppositeColor(playerColor)) || current[hi  ][vi+1].equals("00")) && !squareOutsideBoundary(hi,vi+1);
        tempPossibleMoves[hi+1][vi+1]=(current[hi+1][vi+1].substring(1,2).equals(oppositeColor(playerColor)) || current[hi+1][vi+1].equals("00")) && !squareOutsideBoundary(hi+1,vi+1);
        tempPossibleMoves[hi-1][vi  ]=(current[hi-1][vi  ].substring(1,2).equals(oppositeColor(playerColor)) || current[hi-1][vi  ].equals("00")) && !squareOutsideBoundary(hi-1,vi);
        tempPossibleMoves[hi+1][vi  ]=(current[hi+1][vi  ].substring(1,2).equals(oppositeColor(playerColor)) || current[hi+1][vi  ].equals("00")) && !squareOutsideBoundary(hi+1,vi);
        tempPossibleMoves[hi-1][vi-1]=(current[hi-1][vi-1].substring(1,2).equals(oppositeColor(playerColor)) || current[hi-1][vi-1].equals("00")) && !squareOutsideBoundary(hi-1,vi-1);
        tempPossibleMoves[hi  ][vi-1]=(current[hi  ][vi-1].substring(1,2).equals(oppositeColor(playerColor)) || current[hi  ][vi-1].equals("00")) && !squareOutsideBoundary(hi,vi-1);
        tempPossibleMoves[hi+1][vi-1]=(current[hi+1][vi-1].substring(1,2).equals(oppositeColor(playerColor)) || current[hi+1][vi-1].equals("00")) && !squareOutsideBoundary(hi+1,vi-1);
        for(int x=1;x<=8;x++) //x
            for(int y=1;y<=8;y++)
                if (tempPossibleMoves[x][y])
                {
                    // A new ChessBoard starts from the opening position, so its current is
                    // replaced by a copy of this board before the king is moved; this.current
                    // stays unchanged.
                    ChessBoard Cbtemp=new ChessBoard();
                    Cbtemp.current=cloneArray(this.current);
                    Cbtemp.current[x][y]=Cbtemp.current[hi][vi];
                    Cbtemp.current[hi][vi]="00";
                    // The target is judged on the temporary board with the king already moved, so
                    // capturing the attacker counts as escaping it.
                    if (Cbtemp.checkSquareCanBeAttacked(hIndexConvertToNotation(x)+y,playerColor))
                        tempPossibleMoves[x][y]=false;
                }
        for(int x=1;x<=8;x++) //x
            for(int y=1;y<=8;y++)
                if (tempPossibleMoves[x][y])
                    return 0;
        return 1;
    }
    /**
     * Returns false at the first own piece with a move after which its king is not attacked, true
     * if there is none. Moves come from checkPossibleMove with castling off and each candidate is
     * tried on a temporary board. Whether the king is attacked now is not consulted, so a position
     * with no escaping move yields true either way.
     */
    public boolean checkStalemate(String playerColor)  //check for possible stalemate
    {
        cloneArrayBoolean(flushPossibleMoves());
        for(int x=1;x<=8;x++) //x
            for(int y=1;y<=8;y++)
            {
                // Empty squares read "0" and opposing pieces fail the color test, so only own
                // pieces are expanded.
                if (!this.current[x][y].substring(1,2).equals(playerColor)) continue;
                String sel=hIndexConvertToNotation(x)+y;
                boolean[][] tempPossibleMoves=cloneArrayBoolean(this.checkPossibleMove(playerColor,sel,false,this.current));
                for(int xx=1;xx<=8;xx++) //x
                    for(int yy=1;yy<=8;yy++)
                        if (tempPossibleMoves[xx][yy])
                        {
                            ChessBoard Cbtemp=new ChessBoard();
                            Cbtemp.current=cloneArray(this.current);
                            Cbtemp.current[xx][yy]=Cbtemp.current[x][y];
                            Cbtemp.current[x][y]="00";
                            // If the king itself moved, findKing on the temporary board returns
                            // its new square, so king moves are judged at their destination.
                            tempPossibleMoves[xx][yy]= !Cbtemp.checkSquareCanBeAttacked(Cbtemp.findKing(playerColor),playerColor);
                        }
                for(int xx=1;xx<=8;xx++) //x
                    for(int yy=1;yy<=8;yy++)
                        if (tempPossibleMoves[xx][yy])
                            return false;
            }
        return true;
    }
    /**
     * Applies the move from selection1 to selection2 directly on the passed grid, so the caller's
     * array is changed, then reports whether any piece of the other color can reach the player's
     * king. The destination comes first in the argument list. Example: king e1 to f2 gives khi,kvi
     * = 5,1, equal to the king square, so the test targets f2 (6,2).
     */
    public boolean checkSquareCanBeAttacked_King(String selection2, String selection1, String playerColor, String[][] Cbtemp)
    {
        boolean returnValue=false;
        int khi=hIndexConvert(selection1);
        int kvi=vIndexConvert(selection1);
        int nhi=hIndexConvert(selection2);
        int nvi=vIndexConvert(selection2);
        // The king square comes from this.current before the move; when the king is the piece
        // moved, it stands on selection2 afterwards.
        int kinghi=hIndexConvert(findKing(playerColor));
        int kingvi=vIndexConvert(findKing(playerColor));
        Cbtemp[nhi][nvi]=Cbtemp[khi][kvi];
        Cbtemp[khi][kvi]="00";
        if (kinghi==khi && kingvi==kvi) { kinghi=nhi; kingvi=nvi; }
        for(int x=1;x<=8;x++) //x
            for(int y=1;y<=8;y++)
            {
                if (!Cbtemp[x][y].substring(1,2).equals(oppositeColor(playerColor))) continue;
                String selectedsquare=hIndexConvertToNotation(x)+y;
                this.flushPossibleMoves();
                boolean[][] tempPossibleMoves=cloneArrayBoolean(this.checkPossibleMove(oppositeColor(playerColor),selectedsquare,false,Cbtemp));
                // Pawns attack diagonally even onto empty squares and never straight ahead, so
                // their one- and two-step marks are cleared and both diagonals forced true, each
                // only when on the board.
                if (Cbtemp[x][y].substring(0,1).equals("p"))
                {
                    if (Cbtemp[x][y].substring(1,2).equals("w"))
                    {
                        if (!squareOutsideBoundary(x,y+1))
                            tempPossibleMoves[x][y+1]=false;
                        if (!squareOutsideBoundary(x,y+2))
                            tempPossibleMoves[x][y+2]=false;
                        if (!squareOutsideBoundary(x+1,y+1))
                            tempPossibleMoves[x+1][y+1]=true;
                        if (!squareOutsideBoundary(x-1,y+1))
                            tempPossibleMoves[x-1][y+1]=true;
                    } else {
                        if (!squareOutsideBoundary(x,y-1))
                            tempPossibleMoves[x][y-1]=false;
                        if (!squareOutsideBoundary(x,y-2))
                            tempPossibleMoves[x][y-2]=false;
                        if (!squareOutsideBoundary(x+1,y-1))
                            tempPossibleMoves[x+1][y-1]=true;
                        if (!squareOutsideBoundary(x-1,y-1))
                            tempPossibleMoves[x-1][y-1]=true;
                    }
                }
                if (tempPossibleMoves[kinghi][kingvi])
                    return true;
            }
        return returnValue;
    }
    /**
     * Same attack test as checkSquareCanBeAttacked_King but on this.current with no move applied,
     * returning true at the first attacker. Example: asking for white about f3 with a black pawn
     * on g4 (7,4), the pawn's grid gets f3 (6,3) and h3 (8,3) set, so the answer is true.
     */
    public boolean checkSquareCanBeAttacked(String square, String playerColor)
    {
        cloneArrayBoolean(this.flushPossibleMoves());
        boolean returnValue=false;
        int hi=hIndexConvert(square);
        int vi=vIndexConvert(square);
        for(int x=1;x<=8;x++) //x
        {
            for(int y=1;y<=8;y++)
            {
                if (!current[x][y].substring(1,2).equals(oppositeColor(playerColor))) continue;
                String selectedsquare=hIndexConvertToNotation(x)+y;
                boolean[][] tempPossibleMoves=cloneArrayBoolean(
                        this.checkPossibleMove(oppositeColor(playerColor),selectedsquare,false,current));
                if (current[x][y].substring(0,1).equals("p"))
                {
                    if (current[x][y].substring(1,2).equals("w"))
                    {
                        if (!squareOutsideBoundary(x,y+1))
                            tempPossibleMoves[x][y+1]=false;
                        if (!squareOutsideBoundary(x,y+2))
                            tempPossibleMoves[x][y+2]=false;
                        if (!squareOutsideBoundary(x+1,y+1))
                            tempPossibleMoves[x+1][y+1]=true;
                        if (!squareOutsideBoundary(x-1,y+1))
                            tempPossibleMoves[x-1][y+1]=true;
                    } else {
                        if (!squareOutsideBoundary(x,y-1))
                            tempPossibleMoves[x][y-1]=false;
                        if (!squareOutsideBoundary(x,y-2))
                            tempPossibleMoves[x][y-2]=false;
                        if (!squareOutsideBoundary(x+1,y-1))
                            tempPossibleMoves[x+1][y-1]=true;
                        if (!squareOutsideBoundary(x-1,y- 1))
                            tempPossibleMoves[x-1][y-1]=true;
                    }
                }
                if (tempPossibleMoves[hi][vi])
                    return true;
            }
        }
        return returnValue;
    }
    /**
     * Collects each opposing piece whose computed targets include square, as notation strings in
     * scan order a1, a2 … a8, b1 and so on; an empty queue means none. Pawns only lose their
     * single forward step and their diagonals are not forced, so a pawn's diagonal counts only
     * where checkPossibleMove marked it, i.e. where a capturable piece stands or en passant
     * applies.
     */
    public Queue<String> whichSquareIsAttackingThisSquare(String square, String playerColor)
    {
        cloneArrayBoolean(this.flushPossibleMoves());
        Queue<String> returnValue=new LinkedList<String>();
        int hi=hIndexConvert(square);
        int vi=vIndexConvert(square);
        for(int x=1;x<=8;x++) //x
            for(int y=1;y<=8;y++)
            {
                if (!current[x][y].substring(1,2).equals(oppositeColor(playerColor))) continue;
                String selectedsquare=hIndexConvertToNotation(x)+y;
                boolean[][] tempPossibleMoves=cloneArrayBoolean(this.checkPossibleMove(oppositeColor(playerColor),selectedsquare,false,this.current));
                if (current[x][y].substring(0,1).equals("p"))
                {
                    if (current[x][y].substring(1,2).equals("w"))
                        tempPossibleMoves[x][y+1]=false;
                    else
                        tempPossibleMoves[x][y-1]=false;
                }
                if (tempPossibleMoves[hi][vi])
                    returnValue.offer(hIndexConvertToNotation(x)+y);
            }
        return returnValue;
    }
    /**
     * Parses the second character as the rank, e.g. "e4" gives 4. Any failure, such as a
     * one-character string, null or a non-digit, is logged and yields 0, which
     * squareOutsideBoundary treats as off the board.
     */
    public static int vIndexConvert(String sel)
    {
        int i=0;
        try {
            i = Integer.parseInt(sel.substring(1,2));
        } catch(Exception e)
        {
            Log.e(logtag,"Error in vIndexConvert with string '"+sel+"' Error: "+e.toString());
        }
        return i;
    }
    /**
     * Maps file letters a..h to 1..8 and anything else, e.g. the "0" of "00", to 0. Unlike
     * vIndexConvert it catches nothing, so an empty or null string throws.
     */
    public static int hIndexConvert (String sel)
    {
        int i=1;
        switch(sel.substring(0,1)) {
            case "a":i=1;break;
            case "b":i=2;break;
            case "c":i=3;break;
            case "d":i=4;break;
            case "e":i=5;break;
            case "f":i=6;break;
            case "g":i=7;break;
            case "h":i=8;break;
            default:i=0;break;
        }
        return i;
    }
    /**
     * Inverse of hIndexConvert: 1..8 become "a".."h" and any other index becomes "0".
     */
    public static String hIndexConvertToNotation (int hIndex)
    {
        String s="0";
        switch (hIndex) {
            case 1:s="a";break;
            case 2:s="b";break;
            case 3:s="c";break;
            case 4:s="d";break;
            case 5:s="e";break;
            case 6:s="f";break;
            case 7:s="g";break;
            case 8:s="h";break;
        }
        return s;
    }
    /**
     * Copies row by row into new row arrays, so writing a cell of the copy never changes src; the
     * String references are shared, and Strings cannot be changed. Columns are sized from src[0],
     * so src needs at least one row.
     */
    public static String[][] cloneArray(String[][] src) {
        int length = src.length;
        String[][] target = new String[length][src[0].length];
        for (int i = 0; i < length; i++) {
            System.arraycopy(src[i], 0, target[i], 0, src[i].length);
        }
        return target;
    }
    public static boolean[][] cloneArrayBoolean(boolean[][] src) {
        int length = src.length;
        boolean[][] target = new boolean[length][src[0].length];
        for (int i = 0; i < length; i++) {
            System.arraycopy(src[i], 0, target[i], 0, src[i].length);
        }
        return target;
    }
    /**
     * Replays s on a new opening-position board and returns that board's final grid; this board's
     * grids are left alone and only its counters change. Each comma separated entry is from
     * square, to square and optionally "=" plus a piece letter, e.g. "e2e4,e7e5,e7e8=q". Even
     * entry positions are white, odd are black; an entry with "00" as either square is skipped yet
     * still advances the turn. Empty s returns the opening position, and each entry needs at least
     * four characters.
     */
    public String[][] parsemovement(String s) //replays a comma separated move list
    {
        String turn; //"b" "w"
        int cursor=0;       int cursor2=0;      int moven=0;
        ChessBoard Cbtemp=new ChessBoard();
        // Counters are reset on this board, not on Cbtemp; the check counters then accumulate over
        // all entries.
        this.nPieceWhite=0;                         this.nPieceBlack=0;
        this.nPieceValueWhite=0;                    this.nPieceValueBlack=0;
        this.nTimesCheckingWhite=0;                 this.nTimesCheckingBlack=0;
		/*
		 * MainLoop
		 */
        int selection2H,selection2V,selectionH,selectionV;
        // Starting at 0 keeps the en passant tests false for the first entry, since no pawn stands
        // on file 0.
        int es2h=0,es2v=0,es1h=0,es1v=0,kingPosH,kingPosY; //es: the previous entry's from and to squares
        int TselectionH,TselectionV;
        while (cursor2<s.length())  //MAIN LOOP
        {
            // Because of the aliasing, writes through next show up in current at once, and the
            // check counting below reads current as the position after the move; before holds the
            // pre-move copy.
            Cbtemp.next=Cbtemp.current; //next shares the array of current, moves are applied in place
            cursor2=s.indexOf(",",cursor);
            if(cursor2==-1) cursor2=s.length();
            String ss=s.substring(cursor,cursor2);
            Cbtemp.selection=ss.substring(0,2);
            Cbtemp.selection2=ss.substring(2,4);
            if (moven%2!=0&& moven!=0) turn="b";
            else turn="w";
            if (!Cbtemp.selection.equals("00") && !Cbtemp.selection2.equals("00"))
            {
                //metadata that is required to generate a chess board
                selection2H =hIndexConvert(Cbtemp.selection2);    selection2V =vIndexConvert(Cbtemp.selection2);
                selectionH =hIndexConvert(Cbtemp.selection);   selectionV =vIndexConvert(Cbtemp.selection);
                // Deep copy taken before any write; it becomes previous at the end, so the next
                // entry's en passant test sees where the enemy pawn stood.
                String[][] before=cloneArray(Cbtemp.current);
                if (Cbtemp.current[selectionH][selectionV].substring(0,1).equals("p")) //PAWNS
                {
                    if (turn.equals("w"))
                    {
                        // White en passant: the pawn stands beside es2, where a black pawn just
                        // landed after two ranks from an unmoved start ("pb0" in previous at es1),
                        // changes file and lands one rank beyond es2; the passed pawn at es2 is
                        // then removed. Example: black d7d5, then white e5d6 clears d5.
                        if ((selectionH+1)==es2h && selectionV==es2v && es1h==es2h && es1v==es2v+2 && Cbtemp.previous[es1h][es1v].equals("pb0") && es2v==selection2V-1 && selectionH!=selection2H)
                            Cbtemp.next[es2h][es2v]="00";
                        if ((selectionH-1)==es2h && selectionV==es2v && es1h==es2h && es1v==es2v+2 && Cbtemp.previous[es1h][es1v].equals("pb0") && es2v==selection2V-1 && selectionH!=selection2H)
                            Cbtemp.next[es2h][es2v]="00";
                    } else if(turn.equals("b")) {
                        // Black mirror: after white e2e4, a black pawn on d4 or f4 moving to e3
                        // removes the pawn on e4.
                        if ((selectionH+1)==es2h && selectionV==es2v && es1h==es2h && es1v==es2v-2 && Cbtemp.previous[es1h][es1v].equals("pw0") && es2v==selection2V+1 && selectionH!=selection2H)
                            Cbtemp.next[es2h][es2v]="00";
                        if ((selectionH-1)==es2h && selectionV==es2v && es1h==es2h && es1v==es2v-2 && Cbtemp.previous[es1h][es1v].equals("pw0") && es2v==selection2V+1 && selectionH!=selection2H)
                            Cbtemp.next[es2h][es2v]="00";
                    } else
                        Log.wtf("Chessboard","chessBoardButtonHandler: en passant reached unintended lines");
                    //Promotion pawn moves
                    if (ss.length()>4) {
                        if (ss.substring(4,5).equals("="))    { //PAWN PROMOTION
                            TselectionH=hIndexConvert(Cbtemp.selection2);  TselectionV=vIndexConvert(Cbtemp.selection2);
                            if (moven%2==0)
                                Cbtemp.next[TselectionH][TselectionV]=ss.substring(5)+turn; //npiece
                            else
                                Cbtemp.next[TselectionH][TselectionV]=ss.substring(5)+turn;
                        }
                    } else {
                        // The code is copied and its digit set to 1, e.g. "pw0" from e2 becomes
                        // "pw1" on e4, which stops later double steps. Whatever stood on the
                        // target is overwritten, which is how captures happen here.
                        Cbtemp.next[selection2H][selection2V]=Cbtemp.next[selectionH][selectionV]; //performs a copy first
                        Cbtemp.next[selection2H][selection2V]=Cbtemp.next[selection2H][selection2V].substring(0,2)+"1";
                    }
                    Cbtemp.next[selectionH][selectionV]="00";
                } else if (Cbtemp.current[selectionH][selectionV].substring(0,1).equals("r")) { //rook
                    // Rooks get digit 1 so castling with them is no longer offered.
                    Cbtemp.next[selection2H][selection2V]=Cbtemp.next[selectionH][selectionV]; //also a copy
                    Cbtemp.next[selection2H][selection2V]=Cbtemp.next[selection2H][selection2V].substring(0,2)+"1";
                    Cbtemp.next[selectionH][selectionV]="00";
                } else if (Cbtemp.current[selectionH][selectionV].substring(0,1).equals("k")) { //king castling
                    // Castling is recognised only for an unmoved king going from its home square
                    // to the c or g file: king and rook are placed directly with digit 1 and both
                    // origins cleared. Any other move of an unmoved king sets its digit to 1.
                    if (Cbtemp.current[selectionH][selectionV].substring(2,3).equals("0")) //king has not moved yet
                    {
                        if (Cbtemp.current[selectionH][selectionV].substring(1,2).equals("w"))
                        {   //white castling K/Q
                            if (Cbtemp.selection.equals("e1") && Cbtemp.selection2.equals("c1"))
                            {
                                Cbtemp.next[3][1]="kw1";    Cbtemp.next[4][1]="rw1";    Cbtemp.next[1][1]="00";     Cbtemp.next[5][1]="00";
                            } else if (Cbtemp.selection.equals("e1") && Cbtemp.selection2.equals("g1"))
                            {
                                Cbtemp.next[7][1]="kw1";    Cbtemp.next[6][1]="rw1";    Cbtemp.next[8][1]="00";     Cbtemp.next[5][1]="00";
                            } else {
                                Cbtemp.next[selection2H][selection2V]=Cbtemp.next[selectionH][selectionV].substring(0,2)+"1"; //normal move
                                Cbtemp.next[selectionH][selectionV]="00";
                            } //BLACK
                        } else if (Cbtemp.current[selectionH][selectionV].substring(1,2).equals("b"))
                        {
                            if (Cbtemp.selection.equals("e8") && Cbtemp.selection2.equals("c8"))
                            {
                                Cbtemp.next[3][8]="kb1";    Cbtemp.next[4][8]="rb1";    Cbtemp.next[1][8]="00";     Cbtemp.next[5][8]="00";
                            } else if (Cbtemp.selection.equals("e8") && Cbtemp.selection2.equals("g8"))
                            {
                                Cbtemp.next[7][8]="kb1";    Cbtemp.next[6][8]="rb1";    Cbtemp.next[8][8]="00";     Cbtemp.next[5][8]="00";
                            } else {
                                Cbtemp.next[selection2H][selection2V]=Cbtemp.next[selectionH][selectionV]; //normal move
                                Cbtemp.next[selection2H][selection2V]=Cbtemp.next[selection2H][selection2V].substring(0,2)+"1";
                                Cbtemp.next[selectionH][selectionV]="00";
                            }
                        }
                    } else { //king already moved, no castling
                        Cbtemp.next[selection2H][selection2V]=Cbtemp.next[selectionH][selectionV]; //normal move
                        Cbtemp.next[selectionH][selectionV]="00";
                    }
                } else {
                    // Knights, bishops and queens carry no digit and move as is.
                    Cbtemp.next[selection2H][selection2V]=Cbtemp.next[selectionH][selectionV]; //normal move
                    Cbtemp.next[selectionH][selectionV]="00";
                }
                // count pieces of the moving side that give check
                int howmanypiececheckthisking=0;
                // The king looked up is the side not moving, on the post-move board. Each piece of
                // the moving side that reaches it adds one to the counter of its own color, so a
                // double check counts two. Pawn pushes are cleared so only captures count, and en
                // passant stays off because Cbtemp's enemy squares remain "00".
                kingPosH=hIndexConvert(Cbtemp.findKing(oppositeColor(turn)));  kingPosY=vIndexConvert(Cbtemp.findKing(oppositeColor(turn)));
                for(int x=1;x<=8;x++) //x
                    for(int y=1;y<=8;y++)
                    {
                        if (!Cbtemp.current[x][y].substring(1,2).equals(turn)) continue;
                        boolean[][] tempPossibleMoves=cloneArrayBoolean(Cbtemp.checkPossibleMove(turn,hIndexConvertToNotation(x)+Integer.toString(y),false,Cbtemp.current));
                        if (Cbtemp.current[x][y].substring(0,1).equals("p"))
                        {
                            if (Cbtemp.current[x][y].substring(1,2).equals("w"))
                            {
                                tempPossibleMoves[x][y+1]=false;
                                // The bounds keep the double-step index inside the 10-wide array;
                                // the single step stays inside thanks to the border.
                                if (y+2<9)
                                    tempPossibleMoves[x][y+2]=false;
                            } else {
                                tempPossibleMoves[x][y-1]=false;
                                if (y-2>0)
                                    tempPossibleMoves[x][y-2]=false;
                            }
                        }
                        if (tempPossibleMoves[kingPosH][kingPosY])
                        {
                            if (Cbtemp.current[x][y].substring(1,2).equals("w")) {
                                this.nTimesCheckingWhite++;
                            } else
                                this.nTimesCheckingBlack++;
                        }
                    }
                if (turn.equals("w"))
                    this.nTimesCheckingBlack=nTimesCheckingBlack+howmanypiececheckthisking;
                else
                    this.nTimesCheckingWhite=nTimesCheckingWhite+howmanypiececheckthisking;
                // previous becomes the pre-move copy and current a fresh copy of next, ending the
                // aliasing until the next iteration sets it again.
                Cbtemp.previous=before;   Cbtemp.current=cloneArray(Cbtemp.next); //update everything to the new state
                // This entry's from and to squares feed the en passant test of the following
                // entry.
                es2h =selection2H;  es2v =selection2V;
                es1h =selectionH;   es1v =selectionV;
            }
            // Equals cursor2 + 1, stepping past the comma. The loop test uses cursor2, which
            // reaches s.length() on the last entry and ends the replay.
            cursor=cursor2-cursor+1+cursor;
            moven++;
        }
        // The returned grid belongs to the temporary board, so the caller shares no array with
        // this board.
        return Cbtemp.current;
    }
}
