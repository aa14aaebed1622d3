/*
 * Replays a finished chess match move by move on an 8x8 grid of image buttons, with a second layer
 * of overlay images on top. onCreate takes the match and player records from the launching intent
 * and counts the comma-separated moves in fm.moves. It parses all of them into Cb.current so the
 * replay opens at the end, then fills the header and binds four navigation buttons. Each button
 * sets or steps currentmovesn and calls exploreHistory, which rebuilds the boards before and after
 * the chosen move from the move prefix, lets checkSpecialMove describe castling or promotion,
 * redraws, and then runs checkEndGame through switchTurn. The methods share Cb, turn,
 * currentroom.movements and the attacker list in checkingSquare, and checkEndGame relies on turn
 * naming the side to move.
 */
package vs.shelion.elochess;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class HistoryPlayer extends AppCompatActivity {


    /**
     * Squares are indexed [file][rank] with both indices running 1 to 8, a=1 through h=8, so
     * ibcb[1][1] is a1 and row and column 0 and 9 stay null. ibcb holds the piece image and square
     * colour, and ivcb the overlay drawn on top (turn borders, last-move borders, highlights).
     */
    ImageButton[][] ibcb = new ImageButton[10][10];
    ImageView[][] ivcb = new ImageView[10][10];
    /**
     * Holds the boards the replay works on: current is the position drawn, next the position after
     * the selected move, and previous the position before it.
     */
    ChessBoard Cb = new ChessBoard();
    /**
     * Replaced in onCreate by the parcel from the intent. Its moves string is the comma-separated
     * list every step is rebuilt from, and winreason is the result code endGame reads.
     */
    FinishedMatch fm = new FinishedMatch();
    ClientData playerData = new ClientData();
    ClientData opponentData = new ClientData();
    TextView txtPlayerColor, txtGameType, txtPlayerBlack, txtPlayerWhite,
            txtEloBlack, txtEloWhite, txtGameTime;
    /**
     * Side the viewer played: "w", "b", or "s" when spectating; set in onCreate from the intent
     * flags.
     */
    String  playerColor = "";
    boolean isContinue = false, isGameEnd = false, elochangeretreived = false,
            endgamereceived=false,pauseTimer = false;
    int gameMode = 0;

    /**
     * turn is "w" or "b" and names the side to move in the displayed position; movementfragment
     * and specialMovement are the parts switchTurn appends to currentroom.movements.
     */
    String turn = "s", endgamereason = "", specialMovement = "",
            movementfragment = "";

    /**
     * Squares, in notation such as "e5", of the pieces giving check. Only the first
     * howmanypiececheckthisking entries are meaningful, and the clearing loops reset slots 0 to
     * 16.
     */
    String[] checkingSquare = new String[20];
    int howmanypiececheckthisking = 0, elochangewhite = 0, elochangeblack = 0;
    Room currentroom = new Room();
    long starttime = System.currentTimeMillis(), endtime = 0L;
    /**
     * currentmovesn is how many moves of fm.moves are applied in the shown position, kept within
     * 0..maxmoves by exploreHistory; maxmoves is the number of comma-separated moves counted in
     * onCreate.
     */
    int radioPosition = 0, maxmoves=0, currentmovesn=1;
    Button btnFirst,btnPrevious,btnNext,btnLast;
    TextView txtMovesDetail;
    static final CharSequence[] spromote = {"(Q)Queen", "(N)Knight", "(B)Bishop",
            "(R)Rook"};

    static String logtag = "HistoryPlayer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_player);



        Bundle extras = getIntent().getExtras();
        playerData = extras.getParcelable("playerData");
        fm=extras.getParcelable("fm");
        //Assigning IDs and initialize listeners
        findViewById(R.id.hpDetailsBar).setBackgroundResource(R.drawable.gradientdetailbar);

        txtPlayerColor = (TextView) findViewById(R.id.hptextPlayerColor);
        txtGameType = (TextView) findViewById(R.id.hptextGameType);
        txtPlayerBlack = (TextView) findViewById(R.id.hpplayerBlack);
        txtPlayerWhite = (TextView) findViewById(R.id.hpplayerWhite);
        txtEloBlack = (TextView) findViewById(R.id.hpeloBlack);
        txtEloWhite= (TextView) findViewById(R.id.hpeloWhite);

        playerColor = "";
        if (extras != null) {
            playerData = extras.getParcelable("playerData");
            opponentData = extras.getParcelable("opponentData");
            currentroom = new Room();
            // isSpectate takes precedence over playerColorIsBlack, and with neither flag set the
            // viewer is treated as white.
            if (extras.getBoolean("isSpectate")){
                playerColor="s";//spectate mode
            }else if (extras.getBoolean("playerColorIsBlack")) {
                playerColor = "b";
            } else {
                playerColor = "w";
            }

            //count the comma separated moves
            int cursor,cursor2;
            cursor=0;
            cursor2=0;
            currentroom.movements=fm.moves;
            endgamereason=fm.winreason;
            // Each pass moves cursor to just past the previous comma (cursor + (cursor2 - cursor)
            // + 1 is cursor2 + 1), finds the next comma and counts one move. For "e2e4,e7e5": pass
            // 1 sets cursor to 1 and finds the comma at 4; pass 2 sets cursor to 5, finds none, so
            // cursor2 becomes the length 9, and the loop ends with maxmoves 2. An empty string
            // gives 0.
            while(cursor2< currentroom.movements.length()){
                cursor = cursor + (cursor2-cursor)+1;
                cursor2 = currentroom.movements.indexOf(",", cursor);
                if (cursor2==-1){
                    cursor2=currentroom.movements.length();
                }
                maxmoves++;
            }
            currentmovesn=maxmoves; // the replay opens at the final position

            // Parsing the whole list gives the final position, and turn then follows move parity:
            // after 2 moves white is to move, after 3 black.
            Cb.current = Cb.parsemovement(currentroom.movements);
            if (maxmoves%2==0){
                turn="w";
            }else{
                turn="b";
            }
            // fm.gametype must hold an integer string, or parseInt throws NumberFormatException. 0
            // is hotseat, 1 a private match and 2 competitive; any other value leaves the header
            // texts as the layout has them and gameMode at 0.
            currentroom.gametype=Integer.parseInt(fm.gametype);
            switch (currentroom.gametype) {
                case 0:
                    txtGameType.setText("HOTSEAT OFFLINE");
                    // In hotseat both sides were played by the same account, so the opponent
                    // record is replaced by one named Black.
                    currentroom.playerblack = playerData.username;
                    currentroom.playerwhite = playerData.username;
                    opponentData = new ClientData();
                    opponentData.name = "Black";
                    gameMode=0;
                    break;
                case 1:
                case 2:
                    if (currentroom.gametype == 2) {
                        txtGameType.setText("COMPETITIVE");
                        gameMode=2;
                    } else {
                        txtGameType.setText("PRIVATE MATCH");
                        gameMode=1;
                    }
                    // Names and Elo go to the side each account played; a spectator ("s") matches
                    // neither branch, so these fields keep their layout text.
                    if (playerColor.equals("w")) {
                        txtPlayerBlack.setText(opponentData.name);
                        txtEloBlack.setText(Integer.toString(opponentData.elo));
                        txtPlayerWhite.setText(playerData.name);
                        txtEloWhite.setText(Integer.toString(playerData.elo));
                    } else if (playerColor.equals("b")) {
                        txtPlayerBlack.setText(playerData.name);
                        txtEloBlack.setText(Integer.toString(playerData.elo));

                        txtPlayerWhite.setText(opponentData.name);
                        txtEloWhite.setText(Integer.toString(opponentData.elo));
                    }
                    break;
                default:
                    break;
            }
        }


        // Layout ids run hpa1 to hph8 and fill ibcb[file][rank], with a to h as 1 to 8 and ranks 1
        // to 8.
        ibcb[1][1] = (ImageButton) findViewById(R.id.hpa1);
        ibcb[1][2] = (ImageButton) findViewById(R.id.hpa2);
        ibcb[1][3] = (ImageButton) findViewById(R.id.hpa3);
        ibcb[1][4] = (ImageButton) findViewById(R.id.hpa4);
        ibcb[1][5] = (ImageButton) findViewById(R.id.hpa5);
        ibcb[1][6] = (ImageButton) findViewById(R.id.hpa6);
        ibcb[1][7] = (ImageButton) findViewById(R.id.hpa7);
        ibcb[1][8] = (ImageButton) findViewById(R.id.hpa8);

        ibcb[2][1] = (ImageButton) findViewById(R.id.hpb1);
        ibcb[2][2] = (ImageButton) findViewById(R.id.hpb2);
        ibcb[2][3] = (ImageButton) findViewById(R.id.hpb3);
        ibcb[2][4] = (ImageButton) findViewById(R.id.hpb4);
        ibcb[2][5] = (ImageButton) findViewById(R.id.hpb5);
        ibcb[2][6] = (ImageButton) findViewById(R.id.hpb6);
        ibcb[2][7] = (ImageButton) findViewById(R.id.hpb7);
        ibcb[2][8] = (ImageButton) findViewById(R.id.hpb8);

        ibcb[3][1] = (ImageButton) findViewById(R.id.hpc1);
        ibcb[3][2] = (ImageButton) findViewById(R.id.hpc2);
        ibcb[3][3] = (ImageButton) findViewById(R.id.hpc3);
        ibcb[3][4] = (ImageButton) findViewById(R.id.hpc4);
        ibcb[3][5] = (ImageButton) findViewById(R.id.hpc5);
        ibcb[3][6] = (ImageButton) findViewById(R.id.hpc6);
        ibcb[3][7] = (ImageButton) findViewById(R.id.hpc7);
        ibcb[3][8] = (ImageButton) findViewById(R.id.hpc8);

        ibcb[4][1] = (ImageButton) findViewById(R.id.hpd1);
        ibcb[4][2] = (ImageButton) findViewById(R.id.hpd2);
        ibcb[4][3] = (ImageButton) findViewById(R.id.hpd3);
        ibcb[4][4] = (ImageButton) findViewById(R.id.hpd4);
        ibcb[4][5] = (ImageButton) findViewById(R.id.hpd5);
        ibcb[4][6] = (ImageButton) findViewById(R.id.hpd6);
        ibcb[4][7] = (ImageButton) findViewById(R.id.hpd7);
        ibcb[4][8] = (ImageButton) findViewById(R.id.hpd8);

        ibcb[5][1] = (ImageButton) findViewById(R.id.hpe1);
        ibcb[5][2] = (ImageButton) findViewById(R.id.hpe2);
        ibcb[5][3] = (ImageButton) findViewById(R.id.hpe3);
        ibcb[5][4] = (ImageButton) findViewById(R.id.hpe4);
        ibcb[5][5] = (ImageButton) findViewById(R.id.hpe5);
        ibcb[5][6] = (ImageButton) findViewById(R.id.hpe6);
        ibcb[5][7] = (ImageButton) findViewById(R.id.hpe7);
        ibcb[5][8] = (ImageButton) findViewById(R.id.hpe8);

        ibcb[6][1] = (ImageButton) findViewById(R.id.hpf1);
        ibcb[6][2] = (ImageButton) findViewById(R.id.hpf2);
        ibcb[6][3] = (ImageButton) findViewById(R.id.hpf3);
        ibcb[6][4] = (ImageButton) findViewById(R.id.hpf4);
        ibcb[6][5] = (ImageButton) findViewById(R.id.hpf5);
        ibcb[6][6] = (ImageButton) findViewById(R.id.hpf6);
        ibcb[6][7] = (ImageButton) findViewById(R.id.hpf7);
        ibcb[6][8] = (ImageButton) findViewById(R.id.hpf8);

        ibcb[7][1] = (ImageButton) findViewById(R.id.hpg1);
        ibcb[7][2] = (ImageButton) findViewById(R.id.hpg2);
        ibcb[7][3] = (ImageButton) findViewById(R.id.hpg3);
        ibcb[7][4] = (ImageButton) findViewById(R.id.hpg4);
        ibcb[7][5] = (ImageButton) findViewById(R.id.hpg5);
        ibcb[7][6] = (ImageButton) findViewById(R.id.hpg6);
        ibcb[7][7] = (ImageButton) findViewById(R.id.hpg7);
        ibcb[7][8] = (ImageButton) findViewById(R.id.hpg8);

        ibcb[8][1] = (ImageButton) findViewById(R.id.hph1);
        ibcb[8][2] = (ImageButton) findViewById(R.id.hph2);
        ibcb[8][3] = (ImageButton) findViewById(R.id.hph3);
        ibcb[8][4] = (ImageButton) findViewById(R.id.hph4);
        ibcb[8][5] = (ImageButton) findViewById(R.id.hph5);
        ibcb[8][6] = (ImageButton) findViewById(R.id.hph6);
        ibcb[8][7] = (ImageButton) findViewById(R.id.hph7);
        ibcb[8][8] = (ImageButton) findViewById(R.id.hph8);


        // The overlay views follow the same [file][rank] order, with ids hpia1 to hpih8.
        ivcb[1][1] = (ImageView) findViewById(R.id.hpia1);
        ivcb[1][2] = (ImageView) findViewById(R.id.hpia2);
        ivcb[1][3] = (ImageView) findViewById(R.id.hpia3);
        ivcb[1][4] = (ImageView) findViewById(R.id.hpia4);
        ivcb[1][5] = (ImageView) findViewById(R.id.hpia5);
        ivcb[1][6] = (ImageView) findViewById(R.id.hpia6);
        ivcb[1][7] = (ImageView) findViewById(R.id.hpia7);
        ivcb[1][8] = (ImageView) findViewById(R.id.hpia8);

        ivcb[2][1] = (ImageView) findViewById(R.id.hpib1);
        ivcb[2][2] = (ImageView) findViewById(R.id.hpib2);
        ivcb[2][3] = (ImageView) findViewById(R.id.hpib3);
        ivcb[2][4] = (ImageView) findViewById(R.id.hpib4);
        ivcb[2][5] = (ImageView) findViewById(R.id.hpib5);
        ivcb[2][6] = (ImageView) findViewById(R.id.hpib6);
        ivcb[2][7] = (ImageView) findViewById(R.id.hpib7);
        ivcb[2][8] = (ImageView) findViewById(R.id.hpib8);

        ivcb[3][1] = (ImageView) findViewById(R.id.hpic1);
        ivcb[3][2] = (ImageView) findViewById(R.id.hpic2);
        ivcb[3][3] = (ImageView) findViewById(R.id.hpic3);
        ivcb[3][4] = (ImageView) findViewById(R.id.hpic4);
        ivcb[3][5] = (ImageView) findViewById(R.id.hpic5);
        ivcb[3][6] = (ImageView) findViewById(R.id.hpic6);
        ivcb[3][7] = (ImageView) findViewById(R.id.hpic7);
        ivcb[3][8] = (ImageView) findViewById(R.id.hpic8);

        ivcb[4][1] = (ImageView) findViewById(R.id.hpid1);
        ivcb[4][2] = (ImageView) findViewById(R.id.hpid2);
        ivcb[4][3] = (ImageView) findViewById(R.id.hpid3);
        ivcb[4][4] = (ImageView) findViewById(R.id.hpid4);
        ivcb[4][5] = (ImageView) findViewById(R.id.hpid5);
        ivcb[4][6] = (ImageView) findViewById(R.id.hpid6);
        ivcb[4][7] = (ImageView) findViewById(R.id.hpid7);
        ivcb[4][8] = (ImageView) findViewById(R.id.hpid8);

        ivcb[5][1] = (ImageView) findViewById(R.id.hpie1);
        ivcb[5][2] = (ImageView) findViewById(R.id.hpie2);
        ivcb[5][3] = (ImageView) findViewById(R.id.hpie3);
        ivcb[5][4] = (ImageView) findViewById(R.id.hpie4);
        ivcb[5][5] = (ImageView) findViewById(R.id.hpie5);
        ivcb[5][6] = (ImageView) findViewById(R.id.hpie6);
        ivcb[5][7] = (ImageView) findViewById(R.id.hpie7);
        ivcb[5][8] = (ImageView) findViewById(R.id.hpie8);

        ivcb[6][1] = (ImageView) findViewById(R.id.hpif1);
        ivcb[6][2] = (ImageView) findViewById(R.id.hpif2);
        ivcb[6][3] = (ImageView) findViewById(R.id.hpif3);
        ivcb[6][4] = (ImageView) findViewById(R.id.hpif4);
        ivcb[6][5] = (ImageView) findViewById(R.id.hpif5);
        ivcb[6][6] = (ImageView) findViewById(R.id.hpif6);
        ivcb[6][7] = (ImageView) findViewById(R.id.hpif7);
        ivcb[6][8] = (ImageView) findViewById(R.id.hpif8);

        ivcb[7][1] = (ImageView) findViewById(R.id.hpig1);
        ivcb[7][2] = (ImageView) findViewById(R.id.hpig2);
        ivcb[7][3] = (ImageView) findViewById(R.id.hpig3);
        ivcb[7][4] = (ImageView) findViewById(R.id.hpig4);
        ivcb[7][5] = (ImageView) findViewById(R.id.hpig5);
        ivcb[7][6] = (ImageView) findViewById(R.id.hpig6);
        ivcb[7][7] = (ImageView) findViewById(R.id.hpig7);
        ivcb[7][8] = (ImageView) findViewById(R.id.hpig8);

        ivcb[8][1] = (ImageView) findViewById(R.id.hpih1);
        ivcb[8][2] = (ImageView) findViewById(R.id.hpih2);
        ivcb[8][3] = (ImageView) findViewById(R.id.hpih3);
        ivcb[8][4] = (ImageView) findViewById(R.id.hpih4);
        ivcb[8][5] = (ImageView) findViewById(R.id.hpih5);
        ivcb[8][6] = (ImageView) findViewById(R.id.hpih6);
        ivcb[8][7] = (ImageView) findViewById(R.id.hpih7);
        ivcb[8][8] = (ImageView) findViewById(R.id.hpih8);

        // The board views must be bound before these calls, since renderCurrent and checkEndGame
        // draw on ibcb and ivcb. checkEndGame tests the final position with turn as set from the
        // move parity above.
        renderCurrent();
        setupUI();
        checkEndGame();
        btnFirst = (Button)findViewById(R.id.hpbb);
        btnPrevious = (Button)findViewById(R.id.hpb);
        btnNext = (Button)findViewById(R.id.hpn);
        btnLast=(Button)findViewById(R.id.hpnn);
        txtMovesDetail = (TextView)findViewById(R.id.hpMovesDetail);
        btnFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // exploreHistory also writes "-" before checkSpecialMove runs, so position 0, the
                // empty move list, shows "-" either way.
                currentmovesn=0;
                txtMovesDetail.setText("-");
                exploreHistory();
                //goto first state
            }
        });
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no bound check in the listeners: exploreHistory clamps currentmovesn to
                // 0..maxmoves, so pressing previous at 0 or next at the end redraws the same
                // position.
                currentmovesn--;
                exploreHistory();
                //goto previous state
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentmovesn++;
                exploreHistory();
                //goto next state
            }
        });
        btnLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentmovesn=maxmoves;
                exploreHistory();
                //show last state
            }
        });
        LToaster("Press back button to exit replay.");
    }
    /**
     * Splits a count of seconds into {hours, minutes, seconds} by integer division. For 3725: 1
     * hour (3600) leaves 125, then 2 minutes (120) leave 5 seconds. A null argument throws
     * NullPointerException on unboxing, and a negative count gives negative parts, such as -1, -2,
     * -5 for -3725.
     */
    public static int[] splitToComponentTimes(Integer seconds) {
        int hours = seconds / 3600;
        int remainder = seconds - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;
        int[] ints = {hours, mins, secs};
        return ints;
    }

    /**
     * Shows the stored match result in hpMovesDetail. The text comes from fm.winreason and not
     * from endgametag. Its first character is the winning colour and its second the reason code,
     * so it needs at least two characters or substring throws. In private and competitive games
     * the winner is the viewer when that colour equals playerColor and the opponent when it is the
     * opposite colour; otherwise both names stay empty.
     */
    public void endGame(String endgametag) {

        String winpname="", losepname="";
        endgamereason = fm.winreason;
        if (currentroom.gametype != 0) {//get names for win reason
            if (endgamereason.substring(0,1).equals(playerColor)) {
                    winpname = playerData.name;
                    losepname = opponentData.name;

            } else if (endgamereason.substring(0,1).equals(ChessBoard.oppositeColor(playerColor))) {
                    winpname = opponentData.name;
                    losepname = playerData.name;
            }
        } else {//hotseat: use board colors as names
            // Hotseat overwrites the names in both records with the board colours, and any code
            // not starting with "b" counts as a white win.
            opponentData.name = "Black";
            playerData.name = "White";
            winpname = endgamereason.startsWith("b") ? "Black" : "White";
            losepname = endgamereason.startsWith("b") ? "White" : "Black";
        }

        TextView txtResultWinReason = (TextView) findViewById(R.id.hpMovesDetail);
        // Java lets the Runnable capture only effectively final locals, and winpname and losepname
        // are reassigned above, so their final values are copied into fresh locals. runOnUiThread
        // then lets endGame be called from any thread.
        String fwinpname = winpname;
        String flosepname = losepname;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            // For "k", "t" and "f" the loser is named, whichever side the player was.
            switch (endgamereason.substring(1, 2)) {
                case "k":
                    txtResultWinReason.setText(flosepname + "'s king has been captured!");
                    break;
                case "c"://checkmate
                    txtResultWinReason.setText(fwinpname + " has Checkmated " + flosepname + "!");
                    break;
                case "t":
                    txtResultWinReason.setText(flosepname + " has ran out of time!");
                    break;
                case "f":
                    txtResultWinReason.setText(flosepname + " surrendered!");
                    break;
                case "s":
                    txtResultWinReason.setText("The game resulted in Stalemate");
                    break;
                case "d":
                    txtResultWinReason.setText("Both player agreed to tie the game.");
                default:
                    break;

            }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // By default super.onBackPressed() finishes this activity. The History screen is then
        // started with the same playerData and offline set to false, and finish() ends the replay.
        super.onBackPressed();
        Intent intent = new Intent(this, History.class);
        intent.putExtra("playerData", playerData);
        intent.putExtra("offline", false);
        startActivity(intent);
        this.finish();
    }


    /**
     * Wipes both layers and the move highlights, draws Cb.current, and sets Cb.next from
     * cloneArray of current, so the next board starts from the shown position.
     */
    public void resetBoardToCurrent() {
        clearivcb();
        clearibcb();
        Cb.possiblemoves = Cb.flushPossibleMoves();
        renderCurrent();
        Cb.next = ChessBoard.cloneArray(Cb.current);
    }

    /**
     * Tests the shown position. If a king is missing, which findKing reports as the "00" empty
     * code, the game ends. If the side to move (turn) is attacked, every attacking piece is
     * recorded in checkingSquare, and when kingMoveCheck_check returns 1 each move of that side is
     * tried for one that leaves its king safe; finding none ends the game by checkmate. The
     * stalemate test runs last in every case.
     */
    public void checkEndGame() {
        if (Cb.findKing("w").equals("00")) {
            endGame("bk");
        } else if (Cb.findKing("b").equals("00")) {
            endGame("wk");
        }

        // Reset before counting so attackers from an earlier position do not add to this one.
        howmanypiececheckthisking = 0;
        if (Cb.checkSquareCanBeAttacked(Cb.findKing(turn), turn)) {
            for (int x = 0; x <= 16; x++) {
                checkingSquare[x] = "";
            }
            int kingPosH = ChessBoard.hIndexConvert(Cb.findKing(turn)), kingPosY = ChessBoard.vIndexConvert(Cb.findKing(turn));

            for (int x = 1; x <= 8; x++) {
                for (int y = 1; y <= 8; y++) {
                    // Only pieces of the colour opposite to turn are scanned, and their reachable
                    // squares come from checkPossibleMove on Cb.current.
                    if(Cb.current[x][y].substring(1, 2).equals(ChessBoard.oppositeColor(turn))) {
                        boolean[][] tempPossibleMoves = ChessBoard
                                .cloneArrayBoolean(Cb.checkPossibleMove(
                                        ChessBoard.oppositeColor(turn),
                                        ChessBoard.hIndexConvertToNotation(x)+ Integer.toString(y),false,Cb.current));
                        // A pawn's straight-ahead squares can be in its move map but cannot
                        // capture, so one and two squares forward are cleared before the king
                        // square is tested: up the board for white, down for black. The two-square
                        // clear is skipped when it would leave ranks 1 to 8.
                        if (Cb.current[x][y].substring(0, 1).equals("p")) {
                            if (Cb.current[x][y].substring(1, 2).equals("w")){
                                tempPossibleMoves[x][y + 1]=false;
                                if(y+2<9)
                                    tempPossibleMoves[x][y + 2]=false;
                            }else {
                                tempPossibleMoves[x][y - 1]=false;
                                if(y-2>0)
                                    tempPossibleMoves[x][y - 2]=false;
                            }
                        }

                        // Each attacker that reaches the king square goes into the next
                        // checkingSquare slot, for renderCheckingPiece to paint red.
                        if (tempPossibleMoves[kingPosH][kingPosY]) {
                            checkingSquare[howmanypiececheckthisking] = (
                                    ChessBoard.hIndexConvertToNotation(x) + Integer.toString(y));
                            howmanypiececheckthisking++;
                        }

                    }
                }
            }

            // The mate search runs only when kingMoveCheck_check returns 1. For every piece of the
            // side to move, each square its move map allows is tried on a scratch board: the piece
            // is copied to the target, its square is set to "00", and the king is tested again.
            // One safe result is enough.
            if (Cb.kingMoveCheck_check(Cb.findKing(turn), turn) == 1) {
                boolean isUncheckPossible = false;

                for (int x = 1; x <= 8; x++) {
                    for (int y = 1; y <= 8; y++) {
                        if(Cb.current[x][y].substring(1, 2).equals(turn)) {
                            String checkSquare = ChessBoard.hIndexConvertToNotation(x) + y;
                            ChessBoard Cbtemp = new ChessBoard();
                            boolean[][] tempPossibleMoves = ChessBoard
                                    .cloneArrayBoolean(Cbtemp.checkPossibleMove(
                                            turn,
                                            checkSquare, false,Cb.current));
                            for (int xx = 1; xx <= 8; xx++) {
                                for (int yy = 1; yy <= 8; yy++) {
                                    if (tempPossibleMoves[xx][yy]) {
                                        Cbtemp.current = ChessBoard.cloneArray(Cb.current);
                                        Cbtemp.current[xx][yy] = Cbtemp.current[x][y];
                                        Cbtemp.current[x][y] = "00";
                                        if (!Cbtemp.checkSquareCanBeAttacked(Cbtemp.findKing(turn), turn)) {
                                            isUncheckPossible = true;
                                            // Setting all four counters to 8 ends each loop after
                                            // its increment, so the search stops at the first
                                            // escape.
                                            x=8;//break loops
                                            y=8;
                                            xx=8;
                                            yy=8;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // No tried move removes the attack, so the side not to move wins by checkmate,
                // with a tag such as "wc" when black is mated.
                if (!isUncheckPossible) {
                    endGame(ChessBoard.oppositeColor(turn) + "c");
                }

            }


            //Blinking animation
            if(!isGameEnd) {
                Animation animation = new AlphaAnimation(1, 0);
                animation.setDuration(2000);
                animation.setInterpolator(new LinearInterpolator());
                int checkCount = howmanypiececheckthisking;
                if (checkCount <= 1)
                    animation.setRepeatCount(0);
                animation.setRepeatCount(checkCount - 1);
                Log.i(logtag, "Check!");
            }

            // Runs only while the king is attacked, after the mate test; it paints the squares
            // collected above.
            renderCheckingPiece();
        }

        //STALEMATE CHECK//
        if (Cb.checkStalemate(turn)) {
            // checkStalemate is asked about turn, the side to move, whether or not that side was
            // in check.
            endGame("ds");
        }

    }

    /**
     * After each step this may append the step's move to currentroom.movements, and it always runs
     * checkEndGame again on the new position. Only hotseat (gameMode 0) builds a fragment, from
     * enemySelection followed by enemySelection2, so "e7" and "e5" give "e7e5"; other modes append
     * nothing.
     */
    public void switchTurn() {
        //Save movements
        if(gameMode==0) {
            if (currentroom.movements.equals("")) {
                movementfragment = Cb.enemySelection + Cb.enemySelection2;
            } else {
                // With a non-empty list the fragment gets a leading comma, and a promotion code
                // starting with "=" in specialMovement is appended after the squares. Any other
                // special text leaves the fragment empty.
                if (specialMovement.equals(""))
                    movementfragment = movementfragment + "," + (Cb.enemySelection + Cb.enemySelection2);
                else if (specialMovement.substring(0, 1).equals("=")) {
                    movementfragment = movementfragment + "," + (Cb.enemySelection + Cb.enemySelection2) + specialMovement;
                }
            }
        }

            // Cleared in every mode so a promotion code is used for one move only.
            specialMovement="";

        // exploreHistory reassigns currentroom.movements from fm.moves at each step, so text
        // appended here lasts only until the next navigation.
        currentroom.movements = currentroom.movements + movementfragment;
        Log.d(logtag,"current Movements : "+currentroom.movements);
            movementfragment="";
            checkEndGame();
    }

    /**
     * Reads the moving piece from Cb.current at Cb.selection and edits squares of Cb.next, whose
     * piece codes are type, colour and a third flag character. Rooks, and king or pawn moves that
     * are not castling or promotion, get that flag set to "1". An unmoved king going e1 to c1 or
     * g1 (e8 to c8 or g8 for black) also has its rook placed beside it and both origin squares
     * emptied, with a castling note in txtMovesDetail. Returns "=" plus the promoted type letter
     * for a pawn landing on rank 1 or 8, and "" otherwise.
     */
    public String checkSpecialMove() {
        //on castling, the rook graphic moves beside the king
//Promotion rules.
        int selection2H = ChessBoard.hIndexConvert(Cb.selection2);
        int selection2V = ChessBoard.vIndexConvert(Cb.selection2);
        int selectionH = ChessBoard.hIndexConvert(Cb.selection);
        int selectionV = ChessBoard.vIndexConvert(Cb.selection);
        String returnstring="";
        if (Cb.current[selectionH][selectionV].substring(0, 1).equals("r")) {
            Cb.next[selection2H][selection2V]=Cb.next[selection2H][selection2V].substring(0,2)+"1";
        } else if (Cb.current[selectionH][selectionV].substring(0, 1).equals("k")) {
            // A king whose flag is not "0" gets no change here, so its destination keeps the code
            // already in Cb.next.
            if (Cb.current[selectionH][selectionV].substring(2, 3).equals("0")) {
                if (Cb.current[selectionH][selectionV].substring(1, 2).equals("w")) {
                    // Example: for e1 to g1 with "kw0" on e1, the king goes to g1 (7,1) as "kw1",
                    // the rook to f1 (6,1) as "rw1", and h1 and e1 become "00".
                    if (Cb.selection.equals("e1") && Cb.selection2.equals("c1")) {
                        Cb.next[3][1]="kw1";
                        Cb.next[4][1]="rw1";
                        Cb.next[1][1]="00";
                        Cb.next[5][1]="00";
                        txtMovesDetail.setText("White queenside castling");
                    } else if (Cb.selection.equals("e1")
                            && Cb.selection2.equals("g1")) {
                        Cb.next[7][1]="kw1";
                        Cb.next[6][1]="rw1";
                        Cb.next[8][1]="00";
                        Cb.next[5][1]="00";
                        txtMovesDetail.setText("White kingside castling");
                    } else {
                        Cb.next[selection2H][selection2V] = Cb.next[selection2H][selection2V].substring(0, 2) + "1";
                    }
                } else if (Cb.current[selectionH][selectionV].substring(1, 2).equals("b")) {

                    if (Cb.selection.equals("e8") && Cb.selection2.equals("c8")) {
                        Cb.next[3][8]="kb1";
                        Cb.next[4][8]="rb1";
                        Cb.next[1][8]="00";
                        Cb.next[5][8]="00";
                        txtMovesDetail.setText("Black queenside castling");
                    } else if (Cb.selection.equals("e8")
                            && Cb.selection2.equals("g8")) {
                        Cb.next[7][8]="kb1";
                        Cb.next[6][8]="rb1";
                        Cb.next[8][8]="00";
                        Cb.next[5][8]="00";
                        txtMovesDetail.setText("Black kingside castling");
                    } else {
                        Cb.next[selection2H][selection2V] = Cb.next[selection2H][selection2V].substring(0, 2) + "1";
                    }
                }
            }

        } else if (Cb.current[selectionH][selectionV].substring(0, 1).equals("p")) {
            // The promoted type is read from Cb.next, where the parsed move list has already
            // placed the new piece, so a "q" there gives "=q" and "Queen". An unrecognised letter
            // leaves the piece name empty in the message.
            if (selection2V == 1 || selection2V == 8) {
                returnstring="="+Cb.next[selection2H][selection2V].substring(0,1);
                String piece="";
                String promotedType=Cb.next[selection2H][selection2V].substring(0,1);
                        switch( promotedType ){
                            case "q":
                                piece="Queen";
                            break;
                            case "b":
                                piece="Bishop";
                            break;
                            case "r":
                                piece="Rook";
                                break;
                            case "n":
                                piece="Knight";
                                break;
                            default:
                                break;
                        }

                if (Cb.current[selectionH][selectionV].substring(1, 2).equals("w"))
                    txtMovesDetail.setText("White pawn at "+ChessBoard.hIndexConvertToNotation(selection2H)+Integer.toString(selection2V)+" has been promoted to "+piece+".");
                else
                    txtMovesDetail.setText("Black pawn at "+ChessBoard.hIndexConvertToNotation(selection2H)+Integer.toString(selection2V)+" has been promoted to "+piece+".");
            } else {
                // A pawn move that is not a promotion only sets the flag.
                Cb.next[selection2H][selection2V] = Cb.next[selection2H][selection2V].substring(0, 2) + "1";
            }
        }
        return returnstring;

    }

    /**
     * Clears only the overlay layer, setting every square to blank0; piece images and backgrounds
     * are left alone.
     */
    public void clearivcb() {
        for (int x = 1; x <= 8; x++) {
            for (int y = 1; y <= 8; y++) {
                ivcb[x][y].setImageResource(R.drawable.blank0);
            }
        }

    }

    /**
     * Blanks the piece images and restores the checker colours: (x+y) odd is light #eeeeee and
     * even is dark #616161, so a1 (1,1) is dark and h1 (8,1) is light.
     */
    public void clearibcb() {
        for (int x = 1; x <= 8; x++) {
            for (int y = 1; y <= 8; y++) {
                ibcb[x][y].setImageResource(R.drawable.blank0);
                if ((x+y)%2==1)
                    ibcb[x][y].setBackgroundColor(Color.parseColor("#eeeeee"));
                else
                    ibcb[x][y].setBackgroundColor(Color.parseColor("#616161"));
            }
        }
    }

    /**
     * Paints the first howmanypiececheckthisking squares of checkingSquare red. The indices are
     * held in final locals so each Runnable keeps its own square.
     */
    public void renderCheckingPiece() {

        // show checking piece//
        for (int i = 0; i < howmanypiececheckthisking; i++) {
            final int hi = ChessBoard.hIndexConvert(checkingSquare[i]);
            final int vi=ChessBoard.vIndexConvert(checkingSquare[i]);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ibcb[hi][vi].setBackgroundColor(Color.parseColor("#ff5252"));
                }
            });
        }

    }

    /**
     * Borders the from and to squares stored in enemySelection and enemySelection2, but only once
     * currentroom.movesn is above 0. The index conversions run outside the try. An index the
     * arrays reject, or any other exception from the two image calls, is caught and ignored,
     * leaving no border.
     */
    public void renderLastTurn() {
        if (currentroom.movesn>0) {
            int selectionH = ChessBoard.hIndexConvert(Cb.enemySelection);
            int selectionV = ChessBoard.vIndexConvert(Cb.enemySelection);
            int selection2H = ChessBoard.hIndexConvert(Cb.enemySelection2);
            int selection2V = ChessBoard.vIndexConvert(Cb.enemySelection2);
            try {
                ivcb[selectionH][selectionV].setImageResource(R.drawable.border);
                ivcb[selection2H][selection2V].setImageResource(R.drawable.border);
            }catch(Exception e){

            }
        }
    }

    /**
     * Draws pieces from Cb.current, then outlines every piece of the side in turn with a blue
     * border, using the dark variant on light squares ((x+y) odd). renderLastTurn runs last, so
     * its borders replace the blue ones on the last move's squares.
     */
    public void renderCurrent() {
        for (int x = 1; x <= 8; x++) {
            for (int y = 1; y <= 8; y++) {
                ibcb[x][y].setImageResource(getPieceMipmap(Cb.current[x][y]));
            }
        }

        //Render turn

        for (int x = 1; x <= 8; x++) {
            for (int y = 1; y <= 8; y++) {
                if (Cb.current[x][y].substring(1, 2).equals(turn)) {
                    if ((x+y)%2==1)
                        ivcb[x][y].setImageResource(R.drawable.blueborder_dark);
                    else
                        ivcb[x][y].setImageResource(R.drawable.blueborder);
                }

            }
        }
        //Show current movement
        renderLastTurn();
    }

    /**
     * Shows Cb.next on the piece layer only, without changing overlays or backgrounds.
     */
    public void renderNext() {
        for (int x = 1; x <= 8; x++) {
            for (int y = 1; y <= 8; y++) {
                ibcb[x][y].setImageResource(getPieceMipmap(Cb.next[x][y]));
            }
        }
    }

    // Setting up the replay header.
    public void setupUI() {
        // The header reads maxmoves and the dates in fm, so it must run after onCreate has counted
        // the moves and read the parcel.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LinearLayout topRow = (LinearLayout) findViewById(R.id.hptopRow);


                txtPlayerColor.setText("REPLAY");
                topRow.setBackgroundResource(R.color.colorCancel);
                ((TextView)findViewById(R.id.tvmoves)).setText(Integer.toString(maxmoves));
                ((TextView)findViewById(R.id.HstartDate)).setText(fm.startdate);
                ((TextView)findViewById(R.id.HendDate)).setText(fm.enddate);
            }
        });
    }

    /**
     * Maps the first two characters of a square code, piece type then colour, to its drawable.
     * "00" and any unknown pair give blank0, and a string shorter than two characters throws
     * StringIndexOutOfBoundsException.
     */
    public int getPieceMipmap(String piece) {
        int piecemipmap = R.drawable.blank0;
        switch (piece.substring(0, 2)) {
            case "bb"://bb
                piecemipmap = R.drawable.bb;
                break;
            case "kb"://kb
                piecemipmap = R.drawable.kb;
                break;
            case "nb"://nb
                piecemipmap = R.drawable.nb;
                break;
            case "pb"://pb
                piecemipmap = R.drawable.pb;
                break;
            case "qb"://qb
                piecemipmap = R.drawable.qb;
                break;
            case "rb"://rb
                piecemipmap = R.drawable.rb;
                break;
            case "kw"://kw
                piecemipmap = R.drawable.kw;
                break;
            case "nw"://nw
                piecemipmap = R.drawable.nw;
                break;
            case "pw"://pw
                piecemipmap = R.drawable.pw;
                break;
            case "rw"://rw
                piecemipmap = R.drawable.rw;
                break;
            case "qw"://qw
                piecemipmap = R.drawable.qw;
                break;
            case "bw"://bw
                piecemipmap = R.drawable.bw;
                break;
            default:
                break;
        }
        return piecemipmap;
    }

    /**
     * Puts a selection marker on every square set in Cb.possiblemoves: select_light on light
     * squares ((x+y) odd) and select on dark ones. Squares not set keep their overlay.
     */
    public void renderPossibleMoves() {
        for (int x = 1; x <= 8; x++) {
            for (int y = 1; y <= 8; y++) {
                if (Cb.possiblemoves[x][y]) {
                    if ((x+y)%2==1){
                        ivcb[x][y].setImageResource(R.drawable.select_light);
                    }else{
                        ivcb[x][y].setImageResource(R.drawable.select);
                    }
                }
            }
        }
    }

    //Toaster(used on background thread)
    public void Toaster(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Works like Toaster but with Toast.LENGTH_LONG; onCreate uses it for the exit hint.
     */
    public void LToaster(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Zeroes the attacker count and clears checkingSquare slots 0 to 16. Then, on the UI thread,
     * it stops animations and restores the checker colour only on squares flagged in
     * Cb.possiblemoves.
     */
    public void resetBackgroundAfterCheckingPiece() {
        howmanypiececheckthisking =0;
        for (int x=0;x<=16;x++){
            checkingSquare[x]="";
        }


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int x=1; x<=8;x++) {
                    for (int y=1; y<=8;y++) {
                        if (Cb.possiblemoves[x][y]) {
                            ibcb[x][y].clearAnimation();
                            if ((x+y)%2==1)
                                ibcb[x][y].setBackgroundColor(Color.parseColor("#EEEEEE"));
                            else
                                ibcb[x][y].setBackgroundColor(Color.parseColor("#616161"));
                        }
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the board for currentmovesn moves. It clamps the count, walks fm.moves to find the
     * last applied move and the prefix ending with it, parses the boards before and after that
     * move, redraws, and runs switchTurn for the end-of-game tests.
     */
    public void exploreHistory(){
        int cursor,cursor2=0,moven=0;
        cursor=0;
        String allMoves = fm.moves;
        String selectstring="",selectedmoves="";
        if (currentmovesn>=maxmoves){
            currentmovesn=maxmoves;
        }
        if (currentmovesn<0){
            currentmovesn=0;
        }

        // Example for "e2e4,e7e5,g1f3" with currentmovesn 2: the first pass finds the comma at 4,
        // takes "e2e4" with turn "w" and moves cursor to 5. The second pass finds the comma at 9,
        // takes "e7e5" with turn "b" and leaves selectedmoves as "e2e4,e7e5". Inside this loop
        // turn is the colour that made the move taken.
        while((cursor2< allMoves.length())&&(moven<currentmovesn)){
            cursor2 = allMoves.indexOf(",", cursor);
            if (cursor2==-1){
                cursor2=allMoves.length();
            }
            selectstring=(allMoves.substring(cursor,cursor2));
            if (moven%2 == 0 || moven==0){//even -> white move
                turn = "w";
            }else{//odd -> black move
                turn = "b";
            }
            cursor = cursor + (cursor2 - cursor) + 1;
            moven++;

            if (cursor2 == -1) {
                selectedmoves = allMoves;
            } else {
                selectedmoves = (allMoves.substring(0, cursor2));
            }
        }


        // Each move needs at least four characters, two for the from square and two for the to
        // square, so "e7e8=q" gives "e7" and "e8" and the promotion suffix is ignored here. At
        // position 0 no move was taken.
        if (currentmovesn>0) {
            Cb.selection = selectstring.substring(0, 2);
            Cb.selection2 = selectstring.substring(2, 4);
        }else{
            Cb.selection="0000";
            Cb.selection2="0000";
        }
        currentroom.movements = selectedmoves;
        Log.d(logtag,"Currentroom.movements: "+currentroom.movements);
        // next is the position after the selected move and current the one before it: for
        // "e2e4,e7e5", current is parsed from "e2e4". For the first move lastIndexOf returns -1
        // and Math.max turns it into 0, so current is parsed from an empty list.
        Cb.next = Cb.parsemovement(currentroom.movements);
        Cb.current = Cb.parsemovement(selectedmoves.substring(0, Math.max(0, selectedmoves.lastIndexOf(","))));
        // This must run after next is parsed and before current takes next's value. It edits next,
        // and it reads the moved piece from current, set just above to the board before the
        // selected move. A move that is neither castling nor promotion shows "-".
        txtMovesDetail.setText("-");
        checkSpecialMove();
        // previous keeps the board before the move; current then takes next's position, which is
        // the one drawn.
        Cb.previous = ChessBoard.cloneArray(Cb.current);
        Cb.current = ChessBoard.cloneArray(Cb.next);
        // The move is stored as the last enemy move only when the mover is the viewer's opponent,
        // so renderLastTurn borders only the opponent's moves; after a move by the viewer the
        // older enemy squares stay.
        if (turn.equals(ChessBoard.oppositeColor(playerColor))) {
            Cb.enemySelection = Cb.selection;
            Cb.enemySelection2 = Cb.selection2;
        }
        // From here turn is the side to move after the selected moves, for the highlighting and
        // the check, mate and stalemate tests.
        turn = currentmovesn%2 == 0 ? "w" : "b";
        // From the click listeners this runs on the UI thread, where runOnUiThread runs the action
        // at once, so the redraw happens before movesn is incremented and before switchTurn.
        // howmanypiececheckthisking here still holds the count from the previous check test.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetBoardToCurrent();
                Cb.selection = "00";
                Cb.selection2 = "00";
                renderCurrent();
                if(howmanypiececheckthisking>0) {
                    renderCheckingPiece();
                }
                ((TextView)findViewById(R.id.hpMovesN)).setText("Moves "+currentmovesn+"/"+ Integer.toString(maxmoves));
            }
        });
        // movesn only grows; once it is above 0, renderLastTurn draws borders on later redraws.
        currentroom.movesn++;
        // switchTurn runs checkEndGame on the new position and paints any checking pieces red;
        // resetBackgroundAfterCheckingPiece then zeroes the count, so the next step starts without
        // old attackers.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switchTurn();
                resetBackgroundAfterCheckingPiece();
            }
        });


    }
}
