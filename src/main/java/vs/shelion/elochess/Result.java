/*
 * Shows the end-of-game summary for a chess match: it reads the finished room, both players' data,
 * the final board and the end reason from the launching intent. It draws the board with piece
 * images and fills in the result, time, piece, material and check statistics. For online games it
 * gets each side's Elo change from the bound TCP service. onCreate starts and binds the TcpClient
 * service; onServiceConnected stores the client and starts listenThread, which reads server
 * messages until listenThreadRun is cleared. When the intent has no Elo changes, eloretreiver
 * sends an ELO request every second until listenThread stores the reply and sets
 * elochangeretreived. The return button works in two presses: the first reveals and animates the
 * statistics page, the second returns to MainMenu.
 */
package vs.shelion.elochess;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Arrays;

/**
 * Its state is touched by the UI thread, listenThread, eloretreiver and one short-lived thread per
 * send call, which is why the flags they share are declared volatile.
 */
public class Result extends AppCompatActivity {
    long starttime, endtime;
    TextView txtPlayerColor, txtGameType, txtGameTime, txtMoves,
            txtResultPlayerWhite, txtResultPlayerBlack,
            txtResultEloWhite, txtResultEloBlack,
            txtTimeLeftWhite, txtTimeLeftBlack,
            txtPieceWhite, txtPieceBlack,
            txtPieceValueWhite, txtPieceValueBlack,
            txtTimesCheckingWhite, txtTimesCheckingBlack,
            txtEloChangeWhite, txtEloChangeBlack,
            txtResultWinningPlayer, txtResultWinReason;
    /**
     * Indexed [file][rank], with 1..8 standing for files a..h and ranks 1..8, as the findViewById
     * calls show. Row and column 0 and 9 are never filled, so loops over these grids must stay
     * within 1..8.
     */
    ImageButton[][] ibcb = new ImageButton[10][10];
    ImageView[][] ivcb = new ImageView[10][10];
    /**
     * Its current array is replaced in onCreate by the intent's final board; the same object also
     * replays the move list and supplies the opposite color for the win check.
     */
    ChessBoard Cb = new ChessBoard();
    ClientData playerData = new ClientData(), opponentData = new ClientData();
    /**
     * endgamereason is read as two letters: the first is the winner's color, compared with
     * playerColor (w or b), and the second is the reason code switched on in onCreate. Both
     * letters must be present, or substring throws.
     */
    String playerColor = "", endgamereason = "";
    Room currentroom = new Room();
    ProgressBar timeBarBlack, timeBarWhite,
            barPieceBlack, barPieceValueBlack, barCheckTimesBlack,
            barPieceWhite, barPieceValueWhite, barCheckTimesWhite;
    /**
     * scrolled is 0 until the first press of the return button and 1 after it. elochangeblack and
     * elochangewhite hold only the intent values, while nEloChangeBlack and nEloChangeWhite also
     * take the server's reply, and they are what gets added to the rating.
     */
    int nTimeLeftBlack, nTimeLeftWhite,
            nPieceWhite, nPieceBlack,
            nPieceValueWhite, nPieceValueBlack,
            nTimesCheckingWhite, nTimesCheckingBlack,
            nEloChangeWhite, nEloChangeBlack,
            scrolled, elochangeblack, elochangewhite;
    SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
    ScrollView sv;
    View resultPage;
    /**
     * listenThreadRun=false stops both polling loops. elochangeretreived=true stops the ELO
     * requests and makes later ELO replies be ignored.
     */
    volatile boolean isBound = false, offline = false, elochangeretreived = false,listenThreadRun=true;
    /**
     * listenThread is created in the constructor; eloretreiver is created with the instance but
     * started only from onCreate.
     */
    public Thread listenThread,eloretreiver = new Thread(new Runnable() {
        @Override
        public void run() {
            // Sends an "ELO" request once a second until the listener thread stores a reply and
            // sets elochangeretreived, or the screen is left. This thread is started only when the
            // intent did not already carry the Elo changes.
            while (!elochangeretreived && listenThreadRun) {
                // Each request goes out through send on its own thread; the listener's guard keeps
                // only the first reply it handles.
                send(InetPacket.Assemble("ELO", ""));
                try {
                    Thread.sleep(1000);
                }catch(Exception e) {
                    Log.e(logtag,"eloretreiver : " + e.toString());
                }
            }
        }
    });
    Button returnButton;
    TcpClient tcpClient;
    static String logtag = "Result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        // Saved before replacing so the new handler can chain to it. The replacement is
        // process-wide and covers every thread, not only this activity's.
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // send starts its own thread and returns at once, so the delegation below goes
                // ahead without waiting for the message to leave.
                send(InetPacket.Assemble("LOGOUT",""));
                if (oldHandler != null) {
                    // Delegates to the previous handler
                    oldHandler.uncaughtException(thread, throwable);

                } else {
                    // With no earlier handler, the process ends with status 2.
                    System.exit(2);
                }
            }
        });
        // Started before the extras are read so that binding can proceed while the views are set
        // up. listenThread starts only when the connection callback arrives.
        StartTCPService();
        // The screen is built only from these extras. The room supplies gametype, movements,
        // movesn, timeelapsed, both players' remaining time and the usernames used later.
        Bundle extras = getIntent().getExtras();
        playerData = extras.getParcelable("playerData");
        opponentData = extras.getParcelable("opponentData");
        currentroom = extras.getParcelable("room");
        playerColor = extras.getString("playercolor");
        endgamereason = extras.getString("winreason");
        elochangeretreived = extras.getBoolean("elochangeretreived");
        // Both the display pair and the n-prefixed pair get the intent values, so the return
        // button can add the change without waiting for the server.
        if(elochangeretreived){
            nEloChangeBlack = elochangeblack = extras.getInt("elochangeblack");
            nEloChangeWhite = elochangewhite = extras.getInt("elochangewhite");
        } else {
            eloretreiver.start();
        }
        offline = extras.getBoolean("offline");
        // Replaces the board with the final position from the game screen. Every cell in 1..8 must
        // hold a string of at least two characters for countPieceAndValue and getPieceMipmap.
        Cb.current = (String[][]) extras.getSerializable("currentCB");
        starttime = extras.getLong("starttime");
        endtime = extras.getLong("endtime");
        sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");

        txtPlayerColor = (TextView) this.findViewById(R.id.ResulttextPlayerColor);
        txtGameType = (TextView) this.findViewById(R.id.ResulttextGameType);
        txtGameTime = (TextView) this.findViewById(R.id.ResultgameTime);
        txtMoves = (TextView) this.findViewById(R.id.Resulttvmoves);
        txtResultPlayerWhite = (TextView) this.findViewById(R.id.ResultplayerWhite);
        txtResultEloWhite = (TextView) this.findViewById(R.id.ResulteloWhite);
        txtResultPlayerBlack = (TextView) this.findViewById(R.id.ResultplayerBlack);
        txtResultEloBlack = (TextView) this.findViewById(R.id.ResulteloBlack);
        txtTimeLeftBlack = (TextView) this.findViewById(R.id.ResulttimeBlack);
        txtTimeLeftWhite = (TextView) this.findViewById(R.id.ResulttimeWhite);
        txtPieceWhite = (TextView) this.findViewById(R.id.ResultpieceWhite);
        txtPieceBlack = (TextView) this.findViewById(R.id.ResultpieceBlack);
        txtPieceValueWhite = (TextView) this.findViewById(R.id.ResultpieceValueWhite);
        txtPieceValueBlack = (TextView) this.findViewById(R.id.ResultpieceValueBlack);
        txtTimesCheckingWhite = (TextView) this.findViewById(R.id.ResultcheckTimesWhite);
        txtTimesCheckingBlack = (TextView) this.findViewById(R.id.ResultcheckTimesBlack);
        txtEloChangeWhite = (TextView) this.findViewById(R.id.ResulteloChangeWhite);
        txtEloChangeBlack = (TextView) this.findViewById(R.id.ResulteloChangeBlack);
        timeBarBlack = (ProgressBar) this.findViewById(R.id.ResulttimeBarBlack);
        timeBarWhite = (ProgressBar) this.findViewById(R.id.ResulttimeBarWhite);
        barPieceBlack = (ProgressBar) this.findViewById(R.id.ResultbarPieceBlack);
        barPieceValueBlack = (ProgressBar) this.findViewById(R.id.ResultbarPieceValueBlack);
        barCheckTimesBlack = (ProgressBar) this.findViewById(R.id.ResultbarCheckTimesBlack);
        barPieceWhite = (ProgressBar) this.findViewById(R.id.ResultbarPieceWhite);
        barPieceValueWhite = (ProgressBar) this.findViewById(R.id.ResultbarPieceValueWhite);
        barCheckTimesWhite = (ProgressBar) this.findViewById(R.id.ResultbarCheckTimesWhite);
        returnButton = (Button) findViewById(R.id.ResultreturnToMenu);
        // Maps the layout's squares to [file][rank]; for example, c5 goes to ibcb[3][5].
        // renderCurrent reads Cb.current with this same indexing.
        ibcb[1][1] = (ImageButton) findViewById(R.id.Resulta1);
        ibcb[1][2] = (ImageButton) findViewById(R.id.Resulta2);
        ibcb[1][3] = (ImageButton) findViewById(R.id.Resulta3);
        ibcb[1][4] = (ImageButton) findViewById(R.id.Resulta4);
        ibcb[1][5] = (ImageButton) findViewById(R.id.Resulta5);
        ibcb[1][6] = (ImageButton) findViewById(R.id.Resulta6);
        ibcb[1][7] = (ImageButton) findViewById(R.id.Resulta7);
        ibcb[1][8] = (ImageButton) findViewById(R.id.Resulta8);
        ibcb[2][1] = (ImageButton) findViewById(R.id.Resultb1);
        ibcb[2][2] = (ImageButton) findViewById(R.id.Resultb2);
        ibcb[2][3] = (ImageButton) findViewById(R.id.Resultb3);
        ibcb[2][4] = (ImageButton) findViewById(R.id.Resultb4);
        ibcb[2][5] = (ImageButton) findViewById(R.id.Resultb5);
        ibcb[2][6] = (ImageButton) findViewById(R.id.Resultb6);
        ibcb[2][7] = (ImageButton) findViewById(R.id.Resultb7);
        ibcb[2][8] = (ImageButton) findViewById(R.id.Resultb8);
        ibcb[3][1] = (ImageButton) findViewById(R.id.Resultc1);
        ibcb[3][2] = (ImageButton) findViewById(R.id.Resultc2);
        ibcb[3][3] = (ImageButton) findViewById(R.id.Resultc3);
        ibcb[3][4] = (ImageButton) findViewById(R.id.Resultc4);
        ibcb[3][5] = (ImageButton) findViewById(R.id.Resultc5);
        ibcb[3][6] = (ImageButton) findViewById(R.id.Resultc6);
        ibcb[3][7] = (ImageButton) findViewById(R.id.Resultc7);
        ibcb[3][8] = (ImageButton) findViewById(R.id.Resultc8);
        ibcb[4][1] = (ImageButton) findViewById(R.id.Resultd1);
        ibcb[4][2] = (ImageButton) findViewById(R.id.Resultd2);
        ibcb[4][3] = (ImageButton) findViewById(R.id.Resultd3);
        ibcb[4][4] = (ImageButton) findViewById(R.id.Resultd4);
        ibcb[4][5] = (ImageButton) findViewById(R.id.Resultd5);
        ibcb[4][6] = (ImageButton) findViewById(R.id.Resultd6);
        ibcb[4][7] = (ImageButton) findViewById(R.id.Resultd7);
        ibcb[4][8] = (ImageButton) findViewById(R.id.Resultd8);
        ibcb[5][1] = (ImageButton) findViewById(R.id.Resulte1);
        ibcb[5][2] = (ImageButton) findViewById(R.id.Resulte2);
        ibcb[5][3] = (ImageButton) findViewById(R.id.Resulte3);
        ibcb[5][4] = (ImageButton) findViewById(R.id.Resulte4);
        ibcb[5][5] = (ImageButton) findViewById(R.id.Resulte5);
        ibcb[5][6] = (ImageButton) findViewById(R.id.Resulte6);
        ibcb[5][7] = (ImageButton) findViewById(R.id.Resulte7);
        ibcb[5][8] = (ImageButton) findViewById(R.id.Resulte8);
        ibcb[6][1] = (ImageButton) findViewById(R.id.Resultf1);
        ibcb[6][2] = (ImageButton) findViewById(R.id.Resultf2);
        ibcb[6][3] = (ImageButton) findViewById(R.id.Resultf3);
        ibcb[6][4] = (ImageButton) findViewById(R.id.Resultf4);
        ibcb[6][5] = (ImageButton) findViewById(R.id.Resultf5);
        ibcb[6][6] = (ImageButton) findViewById(R.id.Resultf6);
        ibcb[6][7] = (ImageButton) findViewById(R.id.Resultf7);
        ibcb[6][8] = (ImageButton) findViewById(R.id.Resultf8);
        ibcb[7][1] = (ImageButton) findViewById(R.id.Resultg1);
        ibcb[7][2] = (ImageButton) findViewById(R.id.Resultg2);
        ibcb[7][3] = (ImageButton) findViewById(R.id.Resultg3);
        ibcb[7][4] = (ImageButton) findViewById(R.id.Resultg4);
        ibcb[7][5] = (ImageButton) findViewById(R.id.Resultg5);
        ibcb[7][6] = (ImageButton) findViewById(R.id.Resultg6);
        ibcb[7][7] = (ImageButton) findViewById(R.id.Resultg7);
        ibcb[7][8] = (ImageButton) findViewById(R.id.Resultg8);
        ibcb[8][1] = (ImageButton) findViewById(R.id.Resulth1);
        ibcb[8][2] = (ImageButton) findViewById(R.id.Resulth2);
        ibcb[8][3] = (ImageButton) findViewById(R.id.Resulth3);
        ibcb[8][4] = (ImageButton) findViewById(R.id.Resulth4);
        ibcb[8][5] = (ImageButton) findViewById(R.id.Resulth5);
        ibcb[8][6] = (ImageButton) findViewById(R.id.Resulth6);
        ibcb[8][7] = (ImageButton) findViewById(R.id.Resulth7);
        ibcb[8][8] = (ImageButton) findViewById(R.id.Resulth8);
        ivcb[1][1] = (ImageView) findViewById(R.id.Resultia1);
        ivcb[1][2] = (ImageView) findViewById(R.id.Resultia2);
        ivcb[1][3] = (ImageView) findViewById(R.id.Resultia3);
        ivcb[1][4] = (ImageView) findViewById(R.id.Resultia4);
        ivcb[1][5] = (ImageView) findViewById(R.id.Resultia5);
        ivcb[1][6] = (ImageView) findViewById(R.id.Resultia6);
        ivcb[1][7] = (ImageView) findViewById(R.id.Resultia7);
        ivcb[1][8] = (ImageView) findViewById(R.id.Resultia8);
        ivcb[2][1] = (ImageView) findViewById(R.id.Resultib1);
        ivcb[2][2] = (ImageView) findViewById(R.id.Resultib2);
        ivcb[2][3] = (ImageView) findViewById(R.id.Resultib3);
        ivcb[2][4] = (ImageView) findViewById(R.id.Resultib4);
        ivcb[2][5] = (ImageView) findViewById(R.id.Resultib5);
        ivcb[2][6] = (ImageView) findViewById(R.id.Resultib6);
        ivcb[2][7] = (ImageView) findViewById(R.id.Resultib7);
        ivcb[2][8] = (ImageView) findViewById(R.id.Resultib8);
        ivcb[3][1] = (ImageView) findViewById(R.id.Resultic1);
        ivcb[3][2] = (ImageView) findViewById(R.id.Resultic2);
        ivcb[3][3] = (ImageView) findViewById(R.id.Resultic3);
        ivcb[3][4] = (ImageView) findViewById(R.id.Resultic4);
        ivcb[3][5] = (ImageView) findViewById(R.id.Resultic5);
        ivcb[3][6] = (ImageView) findViewById(R.id.Resultic6);
        ivcb[3][7] = (ImageView) findViewById(R.id.Resultic7);
        ivcb[3][8] = (ImageView) findViewById(R.id.Resultic8);
        ivcb[4][1] = (ImageView) findViewById(R.id.Resultid1);
        ivcb[4][2] = (ImageView) findViewById(R.id.Resultid2);
        ivcb[4][3] = (ImageView) findViewById(R.id.Resultid3);
        ivcb[4][4] = (ImageView) findViewById(R.id.Resultid4);
        ivcb[4][5] = (ImageView) findViewById(R.id.Resultid5);
        ivcb[4][6] = (ImageView) findViewById(R.id.Resultid6);
        ivcb[4][7] = (ImageView) findViewById(R.id.Resultid7);
        ivcb[4][8] = (ImageView) findViewById(R.id.Resultid8);
        ivcb[5][1] = (ImageView) findViewById(R.id.Resultie1);
        ivcb[5][2] = (ImageView) findViewById(R.id.Resultie2);
        ivcb[5][3] = (ImageView) findViewById(R.id.Resultie3);
        ivcb[5][4] = (ImageView) findViewById(R.id.Resultie4);
        ivcb[5][5] = (ImageView) findViewById(R.id.Resultie5);
        ivcb[5][6] = (ImageView) findViewById(R.id.Resultie6);
        ivcb[5][7] = (ImageView) findViewById(R.id.Resultie7);
        ivcb[5][8] = (ImageView) findViewById(R.id.Resultie8);
        ivcb[6][1] = (ImageView) findViewById(R.id.Resultif1);
        ivcb[6][2] = (ImageView) findViewById(R.id.Resultif2);
        ivcb[6][3] = (ImageView) findViewById(R.id.Resultif3);
        ivcb[6][4] = (ImageView) findViewById(R.id.Resultif4);
        ivcb[6][5] = (ImageView) findViewById(R.id.Resultif5);
        ivcb[6][6] = (ImageView) findViewById(R.id.Resultif6);
        ivcb[6][7] = (ImageView) findViewById(R.id.Resultif7);
        ivcb[6][8] = (ImageView) findViewById(R.id.Resultif8);
        ivcb[7][1] = (ImageView) findViewById(R.id.Resultig1);
        ivcb[7][2] = (ImageView) findViewById(R.id.Resultig2);
        ivcb[7][3] = (ImageView) findViewById(R.id.Resultig3);
        ivcb[7][4] = (ImageView) findViewById(R.id.Resultig4);
        ivcb[7][5] = (ImageView) findViewById(R.id.Resultig5);
        ivcb[7][6] = (ImageView) findViewById(R.id.Resultig6);
        ivcb[7][7] = (ImageView) findViewById(R.id.Resultig7);
        ivcb[7][8] = (ImageView) findViewById(R.id.Resultig8);
        ivcb[8][1] = (ImageView) findViewById(R.id.Resultih1);
        ivcb[8][2] = (ImageView) findViewById(R.id.Resultih2);
        ivcb[8][3] = (ImageView) findViewById(R.id.Resultih3);
        ivcb[8][4] = (ImageView) findViewById(R.id.Resultih4);
        ivcb[8][5] = (ImageView) findViewById(R.id.Resultih5);
        ivcb[8][6] = (ImageView) findViewById(R.id.Resultih6);
        ivcb[8][7] = (ImageView) findViewById(R.id.Resultih7);
        ivcb[8][8] = (ImageView) findViewById(R.id.Resultih8);

        sv = (ScrollView) findViewById(R.id.ResultScrollView);
        resultPage = findViewById(R.id.resultPage);
        // Stays hidden until the first press of the return button, which makes it visible and
        // scrolls to it.
        resultPage.setVisibility(View.GONE);
        txtResultWinningPlayer = (TextView) findViewById(R.id.ResultWinningPlayer);
        txtResultWinReason = (TextView) findViewById(R.id.ResultWinReason);


        String winpname = "", losepname = "";

        // In online games (gametype 1 or 2), a winner letter equal to this player's color is a win
        // and the opposite color is a loss. Any other first letter is a draw and leaves both names
        // empty.
        if (currentroom.gametype != 0) {
            if (endgamereason.substring(0,1).equals(playerColor)) {
                txtResultWinningPlayer.setText("You Win!");
                winpname = playerData.name;
                losepname = opponentData.name;
            } else if (endgamereason.substring(0,1).equals(Cb.oppositeColor(playerColor))) {
                txtResultWinningPlayer.setText("You Lose!");
                winpname = opponentData.name;
                losepname = playerData.name;
            } else {
                txtResultWinningPlayer.setText("Its a Draw!");
            }
        } else {
            // Hotseat games have no opponent account, so the second side is labelled Black and the
            // winner is named by color only: a reason starting with b names Black, anything else
            // names White.
            opponentData.name = "Black";
            txtResultWinningPlayer.setText("Game Over!");
            winpname = endgamereason.startsWith("b") ? "Black" : "White";
            losepname = endgamereason.startsWith("b") ? "White" : "Black";
        }
        final String fwinpname = winpname;
        final String flosepname = losepname;
        // onCreate runs on the UI thread, so runOnUiThread runs this switch at once rather than
        // later. onCreate still continues after it, even when case a finishes the activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The second letter of the reason picks the message. For example, with this player
                // as white, "wc" gives "<player> has Checkmated <opponent>!". Letters not listed
                // leave the reason text unchanged.
                switch (endgamereason.substring(1,2)) {
                    case "k" :
                        txtResultWinReason.setText(flosepname + "'s king has been captured!");
                        break;
                    case "c" :
                        txtResultWinReason.setText(fwinpname + " has Checkmated " + flosepname + "!");
                        break;
                    case "t" :
                        txtResultWinReason.setText(flosepname + " has ran out of time!");
                        break;
                    case "f" :
                        txtResultWinReason.setText(flosepname + " surrendered!");
                        break;
                    case "s" :
                        txtResultWinReason.setText("The game resulted in Stalemate");
                        break;
                    case "d" :
                        txtResultWinReason.setText("Both player agreed to tie the game.");
                        break;
                    case "a" :
                        // Code a means the competitive game was never accepted: no results are
                        // shown, the player is sent back to MainMenu and the listener is told to
                        // stop.
                        LToaster("Your opponent did not accept the game. Competitive game has been canceled. ");
                        Intent menuIntent = new Intent(Result.this, MainMenu.class);
                        menuIntent.putExtra("playerData", playerData);
                        menuIntent.putExtra("offline", offline);
                        startActivity(menuIntent);
                        listenThreadRun = false;
                        Result.this.finish();
                        break;
                }
            }
        });
        Log.d("Result:", "movements: " + currentroom.movements);
        // Replays the room's move list on Cb. The check counters are copied from Cb right after
        // this replay has run.
        String[][] parsed = Cb.parsemovement(currentroom.movements);
        nTimesCheckingBlack = Cb.nTimesCheckingBlack;
        nTimesCheckingWhite = Cb.nTimesCheckingWhite;
        // parsemovement runs a second time here, and its board is compared cell by cell with the
        // received one. The boolean only feeds the log lines below.
        boolean isMovementValid = Arrays.deepEquals(Cb.current, Cb.parsemovement(currentroom.movements));

        Log.d("Result:", "Movement Validity : " + Boolean.toString(isMovementValid));
        Log.d("Result:","Moves Verification:");
        for (int i = 8; i >= 1; i--) {
            Log.d("Result:", Arrays.toString(Cb.current[i]));
        }
        Log.d("Result:", "Parsed Moves Verification:");
        for (int i = 8; i >= 1; i--) {
            Log.d("Result:", Arrays.toString(parsed[i]));
        }

        // setupTopRow writes a game-type label first. The gametype switch further down replaces it
        // for types 0, 1 and 2, so only other types keep setupTopRow's empty label.
        setupTopRow();
        renderCurrent();

        // Must run after Cb.current is set from the intent, because it counts the final board, and
        // before the piece texts and bars below read its totals.
        countPieceAndValue();




        //Room Status

        switch (currentroom.gametype) {
            // Hotseat games show zero Elo change. Private and competitive games show the changes
            // known so far, which listenThread overwrites if the server's reply arrives later.
            // Only the competitive case fills in the names and ratings, placed on each side by
            // playerColor.
            case 0:
                txtGameType.setText("HOTSEAT OFFLINE");
                txtEloChangeWhite.setText("0");
                txtEloChangeBlack.setText("0");
                break;
            case 1:
                txtGameType.setText("PRIVATE MATCH");
                txtEloChangeWhite.setText(Integer.toString(elochangewhite));
                txtEloChangeBlack.setText(Integer.toString(elochangeblack));
                break;
            case 2:
                txtGameType.setText("COMPETITIVE");
                txtEloChangeWhite.setText(Integer.toString(elochangewhite));
                txtEloChangeBlack.setText(Integer.toString(elochangeblack));
                if (playerColor.equals("w")) {
                    txtResultPlayerWhite.setText(playerData.name);
                    txtResultEloWhite.setText(Integer.toString(playerData.elo));
                    txtResultPlayerBlack.setText(opponentData.name);
                    txtResultEloBlack.setText(Integer.toString(opponentData.elo));
                } else {
                    txtResultPlayerWhite.setText(opponentData.name);
                    txtResultEloWhite.setText(Integer.toString(opponentData.elo));
                    txtResultPlayerBlack.setText(playerData.name);
                    txtResultEloBlack.setText(Integer.toString(playerData.elo));
                }
                break;
        }

        nTimesCheckingBlack = Cb.nTimesCheckingBlack;
        nTimesCheckingWhite = Cb.nTimesCheckingWhite;



        // Splits the elapsed seconds into h:mm:ss, padding minutes and seconds to two digits; for
        // example, 3725 gives 1:02:05.
        int[] time = splitToComponentTimes(currentroom.timeelapsed);
        String sminute, ssecond;
        if(time[1] < 10) {
            sminute = "0" + Integer.toString(time[1]);
        } else {
            sminute = Integer.toString(time[1]);
        }

        if (time[2] < 10) {
            ssecond = "0" + Integer.toString(time[2]);
        } else {
            ssecond = Integer.toString(time[2]);
        }
        txtGameTime.setText(Integer.toString(time[0]) + ":" + sminute + ":" + ssecond);
        txtMoves.setText(Integer.toString(currentroom.movesn));
        // Remaining time is shown as m:ss with unpadded minutes; for example, 125 seconds gives
        // 2:05 and 600 gives 10:00.
        double timeleft = currentroom.timeleftwhite;
        int intminute = (int) Math.floor(timeleft / 60);
        int intsecond = (int) Math.floor(timeleft % 60);
        String StringSecond;

        if (intsecond < 10) {
            StringSecond = "0" + Integer.toString(intsecond);
        } else {
            StringSecond = Integer.toString(intsecond);
        }
        String fminute = Integer.toString(intminute);
        String fsecond = StringSecond;
        txtTimeLeftWhite.setText(fminute + ":" + fsecond);

        timeleft = currentroom.timeleftblack;
        intminute = (int) Math.floor(timeleft / 60);
        intsecond = (int) Math.floor(timeleft % 60);

        if (intsecond < 10) {
            StringSecond = "0" + Integer.toString(intsecond);
        } else {
            StringSecond = Integer.toString(intsecond);
        }
        fminute = Integer.toString(intminute);
        fsecond = StringSecond;
        txtTimeLeftBlack.setText(fminute + ":" + fsecond);

        txtTimesCheckingWhite.setText(Integer.toString(nTimesCheckingWhite));
        txtTimesCheckingBlack.setText(Integer.toString(nTimesCheckingBlack));
        txtPieceBlack.setText(Integer.toString(nPieceBlack));
        txtPieceWhite.setText(Integer.toString(nPieceWhite));
        txtPieceValueBlack.setText(Integer.toString(nPieceValueBlack));
        txtPieceValueWhite.setText(Integer.toString(nPieceValueWhite));
        // The bars use a 300-second scale: more than 300 seconds shows 100, otherwise seconds/3
        // with integer division. For example, 150 gives 50 and 2 gives 0.
        int timeBarPercentageBlack;
        if(currentroom.timeleftblack>300) {
            timeBarPercentageBlack = 100;
        } else {
            timeBarPercentageBlack = currentroom.timeleftblack / 3;
        }
        timeBarBlack.setProgress(timeBarPercentageBlack);

        int timeBarPercentageWhite;
        if(currentroom.timeleftwhite>300) {
            timeBarPercentageWhite = 100;
        } else {
            timeBarPercentageWhite = currentroom.timeleftwhite / 3;
        }
        timeBarWhite.setProgress(timeBarPercentageWhite);


        // Both bars share the larger count as their maximum, so the leading side fills its bar.
        // For example, white 12 and black 9 gives a maximum of 12, with black's bar at three
        // quarters.
        if (nPieceWhite > nPieceBlack) {
            barPieceBlack.setMax(nPieceWhite);
            barPieceWhite.setMax(nPieceWhite);
        } else {
            barPieceBlack.setMax(nPieceBlack);
            barPieceWhite.setMax(nPieceBlack);
        }

        barPieceBlack.setProgress(nPieceBlack);
        barPieceWhite.setProgress(nPieceWhite);

        if (nPieceValueWhite > nPieceValueBlack) {
            barPieceValueBlack.setMax(nPieceValueWhite);
            barPieceValueWhite.setMax(nPieceValueWhite);
        } else {
            barPieceValueBlack.setMax(nPieceValueBlack);
            barPieceValueWhite.setMax(nPieceValueBlack);
        }

        barPieceValueBlack.setProgress(nPieceValueBlack);
        barPieceValueWhite.setProgress(nPieceValueWhite);


        // Checks use the same shared maximum; when neither side gave check, the maximum is 0.
        if (nTimesCheckingBlack < nTimesCheckingWhite) {
            barCheckTimesBlack.setMax(nTimesCheckingWhite);
            barCheckTimesWhite.setMax(nTimesCheckingWhite);
        }  else {
            barCheckTimesBlack.setMax(nTimesCheckingBlack);
            barCheckTimesWhite.setMax(nTimesCheckingBlack);
        }

        barCheckTimesBlack.setProgress(nTimesCheckingBlack);
        barCheckTimesWhite.setProgress(nTimesCheckingWhite);

        // A two-stage button driven by scrolled: the first press reveals and animates the
        // statistics, the next press leaves the screen.
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scrolled == 0) {
                    resultPage.setVisibility(View.VISIBLE);
                    // Scrolls only after the page is made visible, so that the statistics come
                    // into view.
                    sv.scrollTo(0, sv.getBottom());
                    if (currentroom.gametype == 0) {
                        returnButton.setText("Back to Menu");
                    } else {
                        // The label shows whether the Elo reply has arrived; listenThread changes
                        // it to "Back to menu" once it stores the reply.
                        if (elochangeretreived) {
                            returnButton.setText("Back to menu");
                        } else {
                            returnButton.setText("Fetching Elo Changes...");
                        }
                    }

                    // Each bar is animated from 0 to its final value over 2000 ms, replaying the
                    // values already set in onCreate.
                    ProgressBarAnimation anim = new ProgressBarAnimation(barPieceBlack, 0, nPieceBlack);
                    anim.setDuration(2000);
                    barPieceBlack.startAnimation(anim);

                    ProgressBarAnimation anim1 = new ProgressBarAnimation(barPieceWhite, 0, nPieceWhite);
                    anim1.setDuration(2000);
                    barPieceWhite.startAnimation(anim1);

                    ProgressBarAnimation anim2 = new ProgressBarAnimation(barPieceValueBlack, 0, nPieceValueBlack);
                    anim2.setDuration(2000);
                    barPieceValueBlack.startAnimation(anim2);

                    ProgressBarAnimation anim3 = new ProgressBarAnimation(barPieceValueWhite, 0, nPieceValueWhite);
                    anim3.setDuration(2000);
                    barPieceValueWhite.startAnimation(anim3);

                    ProgressBarAnimation anim4 = new ProgressBarAnimation(barCheckTimesBlack, 0, nTimesCheckingBlack);
                    anim4.setDuration(2000);
                    barCheckTimesBlack.startAnimation(anim4);

                    ProgressBarAnimation anim5 = new ProgressBarAnimation(barCheckTimesWhite, 0, nTimesCheckingWhite);
                    anim5.setDuration(2000);
                    barCheckTimesWhite.startAnimation(anim5);

                    // Recomputes the same 300-second scale used for the initial bar values.
                    int timepercentageblack;
                    if (currentroom.timeleftblack > 300) {
                        timepercentageblack = 100;
                    } else {
                        timepercentageblack = currentroom.timeleftblack / 3;
                    }
                    ProgressBarAnimation anim6 = new ProgressBarAnimation(timeBarBlack, 0, timepercentageblack);
                    anim6.setDuration(2000);
                    timeBarBlack.startAnimation(anim6);

                    int timepercentagewhite;
                    if (currentroom.timeleftwhite > 300) {
                        timepercentagewhite = 100;
                    } else {
                        timepercentagewhite = currentroom.timeleftwhite / 3;
                    }
                    ProgressBarAnimation anim7 = new ProgressBarAnimation(timeBarWhite, 0, timepercentagewhite);
                    anim7.setDuration(2000);
                    timeBarWhite.startAnimation(anim7);
                    scrolled = 1;
                }
                else if (scrolled==1 || currentroom.gametype==0) {
                    Intent backtoMenu = new Intent(Result.this, MainMenu.class);
                    // Only competitive games change the stored rating. The side is found by
                    // matching the room's usernames against this player's; if neither matches, the
                    // rating is left as is. The updated playerData is then passed on to MainMenu.
                    if (currentroom.gametype==2) {
                        if (currentroom.playerblack.equals(playerData.username)) {
                            playerData.elo = playerData.elo + nEloChangeBlack;

                        } else if (currentroom.playerwhite.equals(playerData.username)){
                            playerData.elo = playerData.elo + nEloChangeWhite;

                        }
                    }
                    backtoMenu.putExtra("playerData", playerData);
                    backtoMenu.putExtra("offline",offline);
                    startActivity(backtoMenu);
                    // Stops listenThread, and eloretreiver if it is still polling, before the
                    // activity finishes.
                    listenThreadRun = false;
                    Result.this.finish();
                }
            }
        });
    }
    public Result() {
        // Built in the constructor but started only from onServiceConnected, after tcpClient has
        // been assigned. It keeps polling until listenThreadRun is cleared on one of the two exit
        // paths or at onDestroy.
        listenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (listenThreadRun) {
                    try {
                        // getMessage is called only while the client reports a connection;
                        // otherwise the loop checks again at once.
                        if (tcpClient.isConnected) {
                            String serverMsg = tcpClient.getMessage();
                            if (serverMsg != null && serverMsg != "0") {
                                Log.d("TCPResult", "Received(values):" + serverMsg);
                                if (serverMsg.equals(".hb.")) {
                                    // Heartbeat, no action
                                } else if (serverMsg.startsWith("ERS:")) {
                                    Toaster("Server Error. Please try again later. Err: " + serverMsg.substring(5));
                                    Log.e("TCP","Server Error : " + serverMsg.substring(5));
                                    return;
                                } else {
                                    // Other messages are parsed into a tag and a payload. The tag
                                    // is matched case-insensitively, and only ELO is acted on;
                                    // other tags are dropped.
                                    InetPacket receivedIpck = new InetPacket(serverMsg);

                                    Log.i("TCP", "Response from server" + serverMsg);
                                    switch (receivedIpck.tag.toUpperCase()) {
                                        case "ELO" :
                                            if(!elochangeretreived) {
                                                // The payload carries white's change, the separator
                                                // <|> and black's change, so "12<|>-12" gives white
                                                // 12 and black -12. Without the separator, indexOf
                                                // returns -1 and substring throws; the catch below
                                                // logs this and the loop goes on.
                                                nEloChangeWhite = Integer.parseInt(receivedIpck.str.substring(0, receivedIpck.str.indexOf("<|>")));
                                                nEloChangeBlack = Integer.parseInt(receivedIpck.str.substring(receivedIpck.str.indexOf("<|>") + 3));
                                                // The view updates are posted to the UI thread
                                                // because this code runs on listenThread.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        returnButton.setText("Back to menu");
                                                        txtEloChangeWhite.setText(Integer.toString(nEloChangeWhite));
                                                        txtEloChangeBlack.setText(Integer.toString(nEloChangeBlack));
                                                    }
                                                });
                                                // Set after the values are stored, so the guard
                                                // above ignores repeated replies and eloretreiver
                                                // stops sending.
                                                elochangeretreived = true;
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                    }catch (Exception e) {
                        // Any failure, parse errors included, is logged and the loop moves on to
                        // the next message.
                        Log.e(logtag, "ListenThread: " + e.toString());
                    }
                }
            }
        });
    }
    /**
     * Sends from a new thread each time, so callers, the UI thread included, never wait on the
     * socket. The loop retries until sendMessage returns without throwing. Before
     * onServiceConnected assigns tcpClient, the call throws NullPointerException, so messages sent
     * early go out once binding is done.
     */
    public void send(final String message) {
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                while (!sent) {
                    try {
                        tcpClient.sendMessage(message);
                        sent = true;
                    } catch (NullPointerException nE) {
                        Log.e(logtag, "SendThread: Null Pointer Exception: " + nE.toString());
                    } catch (Exception ex) {
                        Log.e(logtag, "SendThread: Exception " + ex.toString());
                    }
                }
            }
        });
        sendThread.start();
    }
    /**
     * Counts pieces and material on the final board. A cell's second letter is its color and its
     * first letter is the piece, worth p 1, n and b 3, r 5, q 9. Kings add to the count but not to
     * the value, and cells with any other color letter are skipped. A full starting army gives 16
     * pieces and 39 points.
     */
    public void countPieceAndValue() {
            nPieceBlack = 0;
            nPieceWhite = 0;
            nPieceValueBlack = 0;
            nPieceValueWhite = 0;
            for (int x = 1; x <= 8; x++) {
                for (int y = 1; y <= 8; y++) {
                    switch (Cb.current[x][y].substring(1, 2)) {
                        case "b" :
                            nPieceBlack++;
                            switch (Cb.current[x][y].substring(0,1)) {
                                case "p" :
                                    nPieceValueBlack++;
                                    break;
                                case "n" :
                                    nPieceValueBlack+=3;
                                    break;
                                case "b" :
                                    nPieceValueBlack+=3;
                                    break;
                                case "r" :
                                    nPieceValueBlack+=5;
                                    break;
                                case "q" :
                                    nPieceValueBlack+=9;
                                    break;
                            }
                            break;
                        case "w" :
                            nPieceWhite++;
                            switch (Cb.current[x][y].substring(0,1)) {
                                case "p" :
                                    nPieceValueWhite++;
                                    break;
                                case "n" :
                                    nPieceValueWhite+=3;
                                    break;
                                case "b" :
                                    nPieceValueWhite+=3;
                                    break;
                                case "r" :
                                    nPieceValueWhite+=5;
                                    break;
                                case "q" :
                                    nPieceValueWhite+=9;
                                    break;
                            }
                            break;
                    }
                }
            }
    }
    /**
     * Splits a second count into hours, minutes and seconds using whole-number division; for
     * example, 3725 gives {1, 2, 5}. The Integer parameter is unboxed, so null throws
     * NullPointerException.
     */
    public static int[] splitToComponentTimes(Integer seconds)
    {
        int hours, mins, secs;
        hours = seconds / 3600;
        seconds = seconds - 3600 * hours;
        mins = seconds/60;
        seconds = seconds - 60 * mins;
        secs = seconds;
        return new int[] {hours , mins , secs};
    }
    /**
     * Must run after Cb.current is set and the ibcb grid is filled, since both are read at
     * [1..8][1..8].
     */
    public void renderCurrent() {
        for (int x = 1; x <= 8; x++) {
            for (int y = 1; y <= 8; y++) {
                ibcb[x][y].setImageResource(getPieceMipmap(Cb.current[x][y]));
            }
        }
    }
    /**
     * Maps a cell's first two letters, piece then color, to an index: black 0 to 5 and white 6 to
     * 11, in the order r, n, b, k, q, p. That index then picks a drawable; any other code gives
     * the blank drawable. For example, "qw" gives 10 and then R.drawable.qw. Strings shorter than
     * two characters throw.
     */
    public int getPieceMipmap(String piece) {
        int pieceInd, mipmapInd;
        switch (piece.substring(0,2)) {
            case "rw" :
                pieceInd = 6;
                break;
            case "rb" :
                pieceInd = 0;
                break;
            case "nw" :
                pieceInd = 7;
                break;
            case "nb" :
                pieceInd = 1;
                break;
            case "bw" :
                pieceInd = 8;
                break;
            case "bb" :
                pieceInd = 2;
                break;
            case "kw" :
                pieceInd = 9;
                break;
            case "kb" :
                pieceInd = 3;
                break;
            case "qw" :
                pieceInd = 10;
                break;
            case "qb" :
                pieceInd = 4;
                break;
            case "pw" :
                pieceInd = 11;
                break;
            case "pb" :
                pieceInd = 5;
                break;
            default:
                pieceInd = -1;
                break;
        }
        switch (pieceInd) {
            case 0 :
                mipmapInd = R.drawable.rb;
                break;
            case 1 :
                mipmapInd = R.drawable.nb;
                break;
            case 2 :
                mipmapInd = R.drawable.bb;
                break;
            case 3 :
                mipmapInd = R.drawable.kb;
                break;
            case 4 :
                mipmapInd = R.drawable.qb;
                break;
            case 5 :
                mipmapInd = R.drawable.pb;
                break;
            case 6 :
                mipmapInd = R.drawable.rw;
                break;
            case 7 :
                mipmapInd = R.drawable.nw;
                break;
            case 8 :
                mipmapInd = R.drawable.bw;
                break;
            case 9 :
                mipmapInd = R.drawable.kw;
                break;
            case 10 :
                mipmapInd = R.drawable.qw;
                break;
            case 11 :
                mipmapInd = R.drawable.pw;
                break;
            default:
                mipmapInd = R.drawable.blank0;
                break;
        }
        return mipmapInd;
    }

    /**
     * Labels the game type from gametype; unknown values leave an empty label. onCreate later sets
     * txtGameType again in its own switch.
     */
    public void setupTopRow() {
        String text = "";
        switch (currentroom.gametype) {
            case 0:
                text = "OFFLINE";
                break;
            case 1:
                text = "COMPETITIVE";
                break;
            case 2:
                text = "PRIVATE";
                break;
            default:
                break;
        }
        txtGameType.setText(text);
    }
    /**
     * Back is ignored, so the return button is the only way out; that path also stops the listener
     * and passes playerData on.
     */
    @Override
    public void onBackPressed() {
        //Nothing on Purpose
    }
    /**
     * Toaster and LToaster post a short or long toast to the UI thread, so background threads such
     * as listenThread can call them.
     */
    public void Toaster(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    public void LToaster(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),message, Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Starts the service only if it is not already running, then binds with BIND_AUTO_CREATE. The
     * bind completes later, through serviceConnection.
     */
    public void StartTCPService() {
        Intent tcpIntent = new Intent(Result.this, TcpClient.class);
        ComponentName cn = new ComponentName("vs.shelion.elochess", "vs.shelion.elochess.TcpClient");
        tcpIntent.setComponent(cn);
        tcpIntent.setPackage("vs.shelion.elochess");
        if(!isMyServiceRunning(TcpClient.class)) {
            startService(tcpIntent);
        }

        Result.this.bindService(tcpIntent, serviceConnection, BIND_AUTO_CREATE);
        Log.d(logtag,"Service Binding Complete");
    }
    /**
     * Scans the running services for one whose class name equals the given class.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Stores the bound TcpClient before starting listenThread; the order matters because the
     * listener reads tcpClient on its first pass.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            TcpClient.LocalBinder binder = (TcpClient.LocalBinder) service;
            tcpClient = binder.getService();
            Log.e(logtag, "Service has been connected!");
            listenThread.start();
            isBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; tcpClient keeps its last reference.
            isBound = false;
        }
    };
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener ends with the screen, however it is destroyed.
        listenThreadRun = false;
        // Unbinds the connection made in StartTCPService; unbinding does not stop a service that
        // was started with startService.
        Result.this.unbindService(serviceConnection);
    }
}
