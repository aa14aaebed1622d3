/*
 * Shows a read-only summary of one finished chess match passed in through the launching intent,
 * and links on to a move-by-move replay. onCreate reads the extras, works out which colour the
 * viewing player had, and builds the headline and end-of-game reason. It then rebuilds the final
 * position from the stored move string, draws it, counts material, and fills the clock, move,
 * check and Elo statistics and their animated bars. The counters in the fields are filled by
 * countPieceAndValue and from the board before the text and bars read them, so the order of steps
 * in onCreate matters. The return button and back key lead to History, and the replay button leads
 * to HistoryPlayer.
 */
package vs.shelion.elochess;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import java.util.Date;

/**
 * onCreate reads the extras bundle without a null check, so the activity must be started with the
 * parcelable extras "playerData" and "fm"; without a bundle the first getParcelable call throws a
 * NullPointerException.
 */
public class HistoryViewer extends AppCompatActivity {
    /**
     * Board square buttons indexed [file][rank]: file 1 is column a and file 8 is column h, and
     * rank runs 1 to 8. The arrays are sized 10, but only indices 1 to 8 are filled, so index 0
     * and 9 stay null and every loop over them must keep to 1..8.
     */
    ImageButton ibcb[][] = new ImageButton[10][10];
    /**
     * Image views over the same squares, with the same [file][rank] indexing and the same unfilled
     * 0 and 9 slots as ibcb.
     */
    ImageView ivcb[][] = new ImageView[10][10];
    static String logtag = "HView";

    boolean isBound = false;

    TcpClient tcpClient;

    View resultPage;
    Button returnButton,btnwatchreplay;
    TextView txtResultWinningPlayer,txtResultWinReason;
    ScrollView sv;
    TextView txtPlayerColor, txtGameType, txtGameTime, txtMoves;
    TextView txtResultPlayerWhite, txtResultEloWhite, txtResultPlayerBlack, txtResultEloBlack, txtTimeLeftBlack, txtTimeLeftWhite;
    TextView txtPieceWhite, txtPieceBlack, txtPieceValueWhite, txtPieceValueBlack, txtTimesCheckingWhite, txtTimesCheckingBlack;
    TextView txtEloChangeWhite, txtEloChangeBlack;
    ProgressBar timeBarBlack, timeBarWhite;
    ProgressBar barPieceBlack, barPieceValueBlack, barCheckTimesBlack;
    ProgressBar barPieceWhite, barPieceValueWhite, barCheckTimesWhite;

    boolean offline = false;
    boolean elochangeretreived=true;

    /**
     * Holds the grid of square codes that onCreate builds from the match's move string;
     * renderCurrent and countPieceAndValue both read Cb.current, and the check counters are read
     * from this board after parsing.
     */
    ChessBoard Cb = new ChessBoard();
    /**
     * The viewing player; it is passed on unchanged to History and HistoryPlayer so those screens
     * know who is signed in.
     */
    ClientData playerData = new ClientData(); //current player
    ClientData opponentData = new ClientData();

    /**
     * The stored match. Its numeric fields are strings parsed with Integer.parseInt, so a
     * non-numeric or empty value there makes onCreate throw NumberFormatException.
     */
    FinishedMatch fm = new FinishedMatch();

    /**
     * playerColor is set to "w" or "b" in onCreate. endgamereason carries the winner's colour
     * letter as its first character and a one-letter reason code as its second.
     */
    String playerColor = "", endgamereason = "";
    Room currentroom = new Room();
    long starttime = 0, endtime = 0;
    /**
     * Filled by countPieceAndValue and from Cb's check counters, then read for both the text
     * fields and the bar maxima, so they must be set before that part of onCreate runs.
     */
    int nTimeLeftBlack=0, nTimeLeftWhite=0, nPieceWhite=0, nPieceBlack=0;
    int nPieceValueWhite=0, nPieceValueBlack=0, nTimesCheckingWhite=0, nTimesCheckingBlack=0;
    int nEloChangeWhite = 0, nEloChangeBlack = 0;

    public Context cont = this;

    int scrolled = 0;

    /**
     * Elo changes parsed from the match record; they are shown only for game types 1 and 2.
     */
    int elochangeblack = 0, elochangewhite = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_viewer);

        Bundle extras = getIntent().getExtras();
        playerData = extras.getParcelable("playerData");
        fm = extras.getParcelable("fm");
        opponentData = new ClientData();
        // The viewer is white only if the match's white name equals their username; any other
        // name, including a mismatch on case, makes the viewer black and the white player the
        // opponent.
        if (fm.playerwhite.equals(playerData.username)) {
            opponentData.name = fm.playerblack;
            // The opponent's rating is stored as a string and parsed here; a non-numeric value
            // stops onCreate with NumberFormatException.
            opponentData.elo = Integer.parseInt(fm.eloblack);
            playerColor = "w";
        } else {
            opponentData.name = fm.playerwhite;
            opponentData.elo = Integer.parseInt(fm.elowhite);
            playerColor = "b";
        }

        // The reason string drives both the win/lose headline and the reason text below it.
        endgamereason = fm.winreason;
        // Both changes are parsed up front even for hotseat games, where the text fields later
        // show "0" instead.
        elochangeblack = Integer.parseInt(fm.eloblackchange);
        elochangewhite = Integer.parseInt(fm.elowhitechange);

        offline = false;

        txtPlayerColor = (TextView) findViewById(R.id.hvResulttextPlayerColor);
        txtGameType = (TextView) findViewById(R.id.hvResulttextGameType);
        txtGameTime = (TextView) findViewById(R.id.hvResultgameTime);
        txtMoves = (TextView) findViewById(R.id.hvResulttvmoves);
        txtResultPlayerWhite = (TextView) findViewById(R.id.hvResultplayerWhite);
        txtResultEloWhite = (TextView) findViewById(R.id.hvResulteloWhite);
        txtResultPlayerBlack = (TextView) findViewById(R.id.hvResultplayerBlack);
        txtResultEloBlack = (TextView) findViewById(R.id.hvResulteloBlack);
        txtTimeLeftBlack = (TextView) findViewById(R.id.hvResulttimeBlack);
        txtTimeLeftWhite = (TextView) findViewById(R.id.hvResulttimeWhite);
        txtPieceWhite = (TextView) findViewById(R.id.hvResultpieceWhite);
        txtPieceBlack = (TextView) findViewById(R.id.hvResultpieceBlack);
        txtPieceValueWhite = (TextView) findViewById(R.id.hvResultpieceValueWhite);
        txtPieceValueBlack = (TextView) findViewById(R.id.hvResultpieceValueBlack);
        txtTimesCheckingWhite = (TextView) findViewById(R.id.hvResultcheckTimesWhite);
        txtTimesCheckingBlack = (TextView) findViewById(R.id.hvResultcheckTimesBlack);
        txtEloChangeWhite = (TextView) findViewById(R.id.hvResulteloChangeWhite);
        txtEloChangeBlack = (TextView) findViewById(R.id.hvResulteloChangeBlack);
        timeBarBlack = (ProgressBar) findViewById(R.id.hvResulttimeBarBlack);
        timeBarWhite = (ProgressBar) findViewById(R.id.hvResulttimeBarWhite);
        barPieceBlack = (ProgressBar) findViewById(R.id.hvResultbarPieceBlack);
        barPieceValueBlack = (ProgressBar) findViewById(R.id.hvResultbarPieceValueBlack);
        barCheckTimesBlack = (ProgressBar) findViewById(R.id.hvResultbarCheckTimesBlack);
        barPieceWhite = (ProgressBar) findViewById(R.id.hvResultbarPieceWhite);
        barPieceValueWhite = (ProgressBar) findViewById(R.id.hvResultbarPieceValueWhite);
        barCheckTimesWhite = (ProgressBar) findViewById(R.id.hvResultbarCheckTimesWhite);
        returnButton = (Button) findViewById(R.id.hvResultreturnToMenu);

        // First index is the column letter (a=1 through h=8) and the second is the rank number, so
        // hvResulte4 lands in ibcb[5][4].
        ibcb[1][1] = (ImageButton) findViewById(R.id.hvResulta1);
        ibcb[1][2] = (ImageButton) findViewById(R.id.hvResulta2);
        ibcb[1][3] = (ImageButton) findViewById(R.id.hvResulta3);
        ibcb[1][4] = (ImageButton) findViewById(R.id.hvResulta4);
        ibcb[1][5] = (ImageButton) findViewById(R.id.hvResulta5);
        ibcb[1][6] = (ImageButton) findViewById(R.id.hvResulta6);
        ibcb[1][7] = (ImageButton) findViewById(R.id.hvResulta7);
        ibcb[1][8] = (ImageButton) findViewById(R.id.hvResulta8);
        ibcb[2][1] = (ImageButton) findViewById(R.id.hvResultb1);
        ibcb[2][2] = (ImageButton) findViewById(R.id.hvResultb2);
        ibcb[2][3] = (ImageButton) findViewById(R.id.hvResultb3);
        ibcb[2][4] = (ImageButton) findViewById(R.id.hvResultb4);
        ibcb[2][5] = (ImageButton) findViewById(R.id.hvResultb5);
        ibcb[2][6] = (ImageButton) findViewById(R.id.hvResultb6);
        ibcb[2][7] = (ImageButton) findViewById(R.id.hvResultb7);
        ibcb[2][8] = (ImageButton) findViewById(R.id.hvResultb8);
        ibcb[3][1] = (ImageButton) findViewById(R.id.hvResultc1);
        ibcb[3][2] = (ImageButton) findViewById(R.id.hvResultc2);
        ibcb[3][3] = (ImageButton) findViewById(R.id.hvResultc3);
        ibcb[3][4] = (ImageButton) findViewById(R.id.hvResultc4);
        ibcb[3][5] = (ImageButton) findViewById(R.id.hvResultc5);
        ibcb[3][6] = (ImageButton) findViewById(R.id.hvResultc6);
        ibcb[3][7] = (ImageButton) findViewById(R.id.hvResultc7);
        ibcb[3][8] = (ImageButton) findViewById(R.id.hvResultc8);
        ibcb[4][1] = (ImageButton) findViewById(R.id.hvResultd1);
        ibcb[4][2] = (ImageButton) findViewById(R.id.hvResultd2);
        ibcb[4][3] = (ImageButton) findViewById(R.id.hvResultd3);
        ibcb[4][4] = (ImageButton) findViewById(R.id.hvResultd4);
        ibcb[4][5] = (ImageButton) findViewById(R.id.hvResultd5);
        ibcb[4][6] = (ImageButton) findViewById(R.id.hvResultd6);
        ibcb[4][7] = (ImageButton) findViewById(R.id.hvResultd7);
        ibcb[4][8] = (ImageButton) findViewById(R.id.hvResultd8);
        ibcb[5][1] = (ImageButton) findViewById(R.id.hvResulte1);
        ibcb[5][2] = (ImageButton) findViewById(R.id.hvResulte2);
        ibcb[5][3] = (ImageButton) findViewById(R.id.hvResulte3);
        ibcb[5][4] = (ImageButton) findViewById(R.id.hvResulte4);
        ibcb[5][5] = (ImageButton) findViewById(R.id.hvResulte5);
        ibcb[5][6] = (ImageButton) findViewById(R.id.hvResulte6);
        ibcb[5][7] = (ImageButton) findViewById(R.id.hvResulte7);
        ibcb[5][8] = (ImageButton) findViewById(R.id.hvResulte8);
        ibcb[6][1] = (ImageButton) findViewById(R.id.hvResultf1);
        ibcb[6][2] = (ImageButton) findViewById(R.id.hvResultf2);
        ibcb[6][3] = (ImageButton) findViewById(R.id.hvResultf3);
        ibcb[6][4] = (ImageButton) findViewById(R.id.hvResultf4);
        ibcb[6][5] = (ImageButton) findViewById(R.id.hvResultf5);
        ibcb[6][6] = (ImageButton) findViewById(R.id.hvResultf6);
        ibcb[6][7] = (ImageButton) findViewById(R.id.hvResultf7);
        ibcb[6][8] = (ImageButton) findViewById(R.id.hvResultf8);
        ibcb[7][1] = (ImageButton) findViewById(R.id.hvResultg1);
        ibcb[7][2] = (ImageButton) findViewById(R.id.hvResultg2);
        ibcb[7][3] = (ImageButton) findViewById(R.id.hvResultg3);
        ibcb[7][4] = (ImageButton) findViewById(R.id.hvResultg4);
        ibcb[7][5] = (ImageButton) findViewById(R.id.hvResultg5);
        ibcb[7][6] = (ImageButton) findViewById(R.id.hvResultg6);
        ibcb[7][7] = (ImageButton) findViewById(R.id.hvResultg7);
        ibcb[7][8] = (ImageButton) findViewById(R.id.hvResultg8);
        ibcb[8][1] = (ImageButton) findViewById(R.id.hvResulth1);
        ibcb[8][2] = (ImageButton) findViewById(R.id.hvResulth2);
        ibcb[8][3] = (ImageButton) findViewById(R.id.hvResulth3);
        ibcb[8][4] = (ImageButton) findViewById(R.id.hvResulth4);
        ibcb[8][5] = (ImageButton) findViewById(R.id.hvResulth5);
        ibcb[8][6] = (ImageButton) findViewById(R.id.hvResulth6);
        ibcb[8][7] = (ImageButton) findViewById(R.id.hvResulth7);
        ibcb[8][8] = (ImageButton) findViewById(R.id.hvResulth8);

        // Same column and rank mapping as the buttons; hvResultic3 lands in ivcb[3][3].
        ivcb[1][1] = (ImageView) findViewById(R.id.hvResultia1);
        ivcb[1][2] = (ImageView) findViewById(R.id.hvResultia2);
        ivcb[1][3] = (ImageView) findViewById(R.id.hvResultia3);
        ivcb[1][4] = (ImageView) findViewById(R.id.hvResultia4);
        ivcb[1][5] = (ImageView) findViewById(R.id.hvResultia5);
        ivcb[1][6] = (ImageView) findViewById(R.id.hvResultia6);
        ivcb[1][7] = (ImageView) findViewById(R.id.hvResultia7);
        ivcb[1][8] = (ImageView) findViewById(R.id.hvResultia8);
        ivcb[2][1] = (ImageView) findViewById(R.id.hvResultib1);
        ivcb[2][2] = (ImageView) findViewById(R.id.hvResultib2);
        ivcb[2][3] = (ImageView) findViewById(R.id.hvResultib3);
        ivcb[2][4] = (ImageView) findViewById(R.id.hvResultib4);
        ivcb[2][5] = (ImageView) findViewById(R.id.hvResultib5);
        ivcb[2][6] = (ImageView) findViewById(R.id.hvResultib6);
        ivcb[2][7] = (ImageView) findViewById(R.id.hvResultib7);
        ivcb[2][8] = (ImageView) findViewById(R.id.hvResultib8);
        ivcb[3][1] = (ImageView) findViewById(R.id.hvResultic1);
        ivcb[3][2] = (ImageView) findViewById(R.id.hvResultic2);
        ivcb[3][3] = (ImageView) findViewById(R.id.hvResultic3);
        ivcb[3][4] = (ImageView) findViewById(R.id.hvResultic4);
        ivcb[3][5] = (ImageView) findViewById(R.id.hvResultic5);
        ivcb[3][6] = (ImageView) findViewById(R.id.hvResultic6);
        ivcb[3][7] = (ImageView) findViewById(R.id.hvResultic7);
        ivcb[3][8] = (ImageView) findViewById(R.id.hvResultic8);
        ivcb[4][1] = (ImageView) findViewById(R.id.hvResultid1);
        ivcb[4][2] = (ImageView) findViewById(R.id.hvResultid2);
        ivcb[4][3] = (ImageView) findViewById(R.id.hvResultid3);
        ivcb[4][4] = (ImageView) findViewById(R.id.hvResultid4);
        ivcb[4][5] = (ImageView) findViewById(R.id.hvResultid5);
        ivcb[4][6] = (ImageView) findViewById(R.id.hvResultid6);
        ivcb[4][7] = (ImageView) findViewById(R.id.hvResultid7);
        ivcb[4][8] = (ImageView) findViewById(R.id.hvResultid8);
        ivcb[5][1] = (ImageView) findViewById(R.id.hvResultie1);
        ivcb[5][2] = (ImageView) findViewById(R.id.hvResultie2);
        ivcb[5][3] = (ImageView) findViewById(R.id.hvResultie3);
        ivcb[5][4] = (ImageView) findViewById(R.id.hvResultie4);
        ivcb[5][5] = (ImageView) findViewById(R.id.hvResultie5);
        ivcb[5][6] = (ImageView) findViewById(R.id.hvResultie6);
        ivcb[5][7] = (ImageView) findViewById(R.id.hvResultie7);
        ivcb[5][8] = (ImageView) findViewById(R.id.hvResultie8);
        ivcb[6][1] = (ImageView) findViewById(R.id.hvResultif1);
        ivcb[6][2] = (ImageView) findViewById(R.id.hvResultif2);
        ivcb[6][3] = (ImageView) findViewById(R.id.hvResultif3);
        ivcb[6][4] = (ImageView) findViewById(R.id.hvResultif4);
        ivcb[6][5] = (ImageView) findViewById(R.id.hvResultif5);
        ivcb[6][6] = (ImageView) findViewById(R.id.hvResultif6);
        ivcb[6][7] = (ImageView) findViewById(R.id.hvResultif7);
        ivcb[6][8] = (ImageView) findViewById(R.id.hvResultif8);
        ivcb[7][1] = (ImageView) findViewById(R.id.hvResultig1);
        ivcb[7][2] = (ImageView) findViewById(R.id.hvResultig2);
        ivcb[7][3] = (ImageView) findViewById(R.id.hvResultig3);
        ivcb[7][4] = (ImageView) findViewById(R.id.hvResultig4);
        ivcb[7][5] = (ImageView) findViewById(R.id.hvResultig5);
        ivcb[7][6] = (ImageView) findViewById(R.id.hvResultig6);
        ivcb[7][7] = (ImageView) findViewById(R.id.hvResultig7);
        ivcb[7][8] = (ImageView) findViewById(R.id.hvResultig8);
        ivcb[8][1] = (ImageView) findViewById(R.id.hvResultih1);
        ivcb[8][2] = (ImageView) findViewById(R.id.hvResultih2);
        ivcb[8][3] = (ImageView) findViewById(R.id.hvResultih3);
        ivcb[8][4] = (ImageView) findViewById(R.id.hvResultih4);
        ivcb[8][5] = (ImageView) findViewById(R.id.hvResultih5);
        ivcb[8][6] = (ImageView) findViewById(R.id.hvResultih6);
        ivcb[8][7] = (ImageView) findViewById(R.id.hvResultih7);
        ivcb[8][8] = (ImageView) findViewById(R.id.hvResultih8);

        sv = (ScrollView) findViewById(R.id.hvResultScrollView);
        resultPage = findViewById(R.id.hvresultPage);

        txtResultWinningPlayer = (TextView) findViewById(R.id.hvResultWinningPlayer);
        txtResultWinReason = (TextView) findViewById(R.id.hvResultWinReason);

        String winpname="", losepname="";

        // For online types the first letter of the reason is compared with the viewer's colour.
        // For example, reason "wc" with playerColor "w" gives "You Win!" with the viewer as
        // winner; any other first letter gives a draw and leaves both names empty.
        if (Integer.parseInt(fm.gametype) != 0) {
            // substring(0, 1) throws StringIndexOutOfBoundsException on an empty reason, so the
            // stored reason must hold at least one character here.
            if (endgamereason.substring(0, 1).equals(playerColor)) {
                txtResultWinningPlayer.setText("You Win!");
                winpname = playerData.name;
                losepname = opponentData.name;
            } else if (endgamereason.substring(0, 1).equals(ChessBoard.oppositeColor(playerColor))) {
                txtResultWinningPlayer.setText("You Lose!");
                winpname = opponentData.name;
                losepname = playerData.name;
            } else {
                txtResultWinningPlayer.setText("Its a Draw!");
            }
        } else {
            // Hotseat games have no separate viewer, so both names are replaced by the colour
            // names, and the winner is Black only when the reason starts with "b"; any other first
            // letter makes White the winner.
            opponentData.name = "Black";
            playerData.name = "White";
            txtResultWinningPlayer.setText("Game Over!");
            winpname = endgamereason.startsWith("b") ? "Black" : "White";
            losepname = endgamereason.startsWith("b") ? "White" : "Black";
        }

        // The anonymous Runnable below can only capture final locals, so the names chosen above
        // are copied into final variables.
        final String fwinpname = winpname, flosepname = losepname;

        // onCreate already runs on the UI thread, so runOnUiThread runs this block at once rather
        // than queuing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The second character picks the reason text; a code outside these six leaves the
                // reason view with its layout text, and a reason shorter than two characters
                // throws here.
                switch (endgamereason.substring(1, 2)) {
                    case "k":
                        txtResultWinReason.setText(flosepname + "'s king has been captured!");
                        break;
                    case "c":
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
                        break;
                }
            }
        });

        Log.d("Result:", "movements: " + fm.moves);
        // The moves are parsed before the check counters are read, because those counters are read
        // from Cb after parsing.
        Cb.parsemovement(fm.moves);
        nTimesCheckingBlack = Cb.nTimesCheckingBlack;
        nTimesCheckingWhite = Cb.nTimesCheckingWhite;

        // The returned grid becomes Cb.current, which renderCurrent and countPieceAndValue both
        // read, so this assignment must come before those two calls.
        Cb.current = Cb.parsemovement(fm.moves);
        // The label set by setupTopRow is overwritten by the switch just below for types 0, 1 and
        // 2; it stays only for other type values, where setupTopRow sets an empty string.
        setupTopRow();
        renderCurrent();
        countPieceAndValue();

        // Only type 2 fills the player names and ratings here; types 0 and 1 leave those views as
        // set in the layout.
        switch (Integer.parseInt(fm.gametype)) {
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
                // Names and ratings are placed by board colour rather than by who is viewing, so
                // the white column always shows the white side.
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

        try {
            // Both dates must match this exact pattern. If either fails to parse, the catch sets
            // the elapsed time to 0 and the screen shows "0:00:00".
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date d1 = sdf.parse(fm.startdate);
            Date d2 = sdf.parse(fm.enddate);

            // Get msec from each, and subtract.
            long diff = d2.getTime() - d1.getTime();
            // Integer division drops the milliseconds, so 61 999 ms becomes 61 seconds.
            long diffSeconds = diff / 1000;
            currentroom.timeelapsed = (int) diffSeconds;
            Log.e(logtag, "Currenttime: " + Integer.toString(currentroom.timeelapsed)+", startdate: "+fm.startdate+", enddate:"+fm.enddate );
        } catch (Exception e) {
            Log.e(logtag, "Error parsing time: " + e.toString());
            currentroom.timeelapsed = 0;
        }
        // For example 3725 seconds splits into 1 hour, 2 minutes and 5 seconds, which the padding
        // below turns into "1:02:05".
        int[] time = splitToComponentTimes(currentroom.timeelapsed);
        String sminute, ssecond;

        // Minutes and seconds are zero-padded to two digits; hours are not, so 10 hours shows as
        // "10:00:00".
        if (time[1] < 10) sminute = "0" + Integer.toString(time[1]);
        else sminute = Integer.toString(time[1]);

        if (time[2] < 10) ssecond = "0" + Integer.toString(time[2]);
        else ssecond = Integer.toString(time[2]);

        txtGameTime.setText(Integer.toString(time[0]) + ":" + sminute + ":" + ssecond);
        String tempString = fm.moves;
        // This counts the moves: one more than the commas. A non-empty string with no comma shows
        // 1, and an empty string shows 0. Two commas show 3.
        int count = tempString.length() - tempString.replace(",", "").length();
        int movesn=0;
        if (count == 0&&!tempString.isEmpty()) {
            movesn = 1;
        }
        else if(count==0&&tempString.isEmpty()){
            movesn=0;
        }
        else{
            movesn=count+1;
        }
        txtMoves.setText(Integer.toString(movesn));

        // The remaining time is stored in seconds. For example 125 gives minute 2 and second 5,
        // shown as "2:05".
        double timeleft = Integer.parseInt(fm.timeleftwhite);
        int intminute = (int) Math.floor(timeleft / 60f);
        int intsecond = (int) Math.floor(timeleft % 60f);
        String StringSecond;
        if (intsecond < 10) {
            StringSecond = "0" + Integer.toString(intsecond);
        } else {
            StringSecond = Integer.toString(intsecond);
        }
        txtTimeLeftWhite.setText(intminute + ":" + StringSecond);

        // Black's clock uses the same split and padding as white's above.
        timeleft = Integer.parseInt(fm.timeleftblack);
        intminute = (int) Math.floor(timeleft / 60f);
        intsecond = (int) Math.floor(timeleft % 60f);
        if (intsecond < 10) {
            StringSecond = "0" + Integer.toString(intsecond);
        } else {
            StringSecond = Integer.toString(intsecond);
        }
        txtTimeLeftBlack.setText(intminute + ":" + StringSecond);
        // These counters were filled by countPieceAndValue and from Cb before reaching here.
        txtTimesCheckingWhite.setText(Integer.toString(nTimesCheckingWhite));
        txtTimesCheckingBlack.setText(Integer.toString(nTimesCheckingBlack));
        txtPieceBlack.setText(Integer.toString(nPieceBlack));
        txtPieceWhite.setText(Integer.toString(nPieceWhite));
        txtPieceValueBlack.setText(Integer.toString(nPieceValueBlack));
        txtPieceValueWhite.setText(Integer.toString(nPieceValueWhite));

        // The bar is scaled so 300 seconds or more fills it: 150 seconds gives 50, while 301 or
        // 300 both give 100. A value below 3 gives 0.
        int timeBarPercentageBlack = 0;
        if (Integer.parseInt(fm.timeleftblack) > 300)
            timeBarPercentageBlack = 100;
        else
            timeBarPercentageBlack = Integer.parseInt(fm.timeleftblack) / 3;
        timeBarBlack.setProgress(timeBarPercentageBlack);

        int timeBarPercentageWhite = 0;
        if (Integer.parseInt(fm.timeleftwhite) > 300)
            timeBarPercentageWhite = 100;
        else
            timeBarPercentageWhite = Integer.parseInt(fm.timeleftwhite) / 3;
        timeBarWhite.setProgress(timeBarPercentageWhite);

        // Both bars get the larger of the two counts as their maximum so they share one scale. For
        // example 12 white pieces and 9 black give both bars a maximum of 12, with the black bar
        // at 9 of 12.
        if (nPieceWhite > nPieceBlack) {
            barPieceBlack.setMax(nPieceWhite);
            barPieceWhite.setMax(nPieceWhite);
        } else {
            barPieceBlack.setMax(nPieceBlack);
            barPieceWhite.setMax(nPieceBlack);
        }
        barPieceBlack.setProgress(nPieceBlack);
        barPieceWhite.setProgress(nPieceWhite);

        // Material bars share one scale in the same way, with the larger side's value as the
        // maximum.
        if (nPieceValueWhite > nPieceValueBlack) {
            barPieceValueBlack.setMax(nPieceValueWhite);
            barPieceValueWhite.setMax(nPieceValueWhite);
        } else {
            barPieceValueBlack.setMax(nPieceValueBlack);
            barPieceValueWhite.setMax(nPieceValueBlack);
        }
        barPieceValueBlack.setProgress(nPieceValueBlack);
        barPieceValueWhite.setProgress(nPieceValueWhite);

        // Check bars also share the larger count as their maximum; when both sides have zero
        // checks, both maxima are 0.
        if (nTimesCheckingBlack < nTimesCheckingWhite) {
            barCheckTimesBlack.setMax(nTimesCheckingWhite);
            barCheckTimesWhite.setMax(nTimesCheckingWhite);
        } else {
            barCheckTimesBlack.setMax(nTimesCheckingBlack);
            barCheckTimesWhite.setMax(nTimesCheckingBlack);
        }
        barCheckTimesBlack.setProgress(nTimesCheckingBlack);
        barCheckTimesWhite.setProgress(nTimesCheckingWhite);

        // The result page is made visible and the scroll view is moved toward its bottom.
        resultPage.setVisibility(View.VISIBLE);
        sv.scrollTo(0, sv.getBottom());

        // Each statistic bar is animated from 0 up to the value it was just given, over 2000 ms.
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

        // The same time percentages as above are computed again as final values, and the two clock
        // bars are animated from 0 up to them.
        final int timepercentageblack;
        if (Integer.parseInt(fm.timeleftblack) > 300)
            timepercentageblack = 100;
        else
            timepercentageblack = Integer.parseInt(fm.timeleftblack) / 3;
        final int timepercentagewhite;
        if (Integer.parseInt(fm.timeleftwhite) > 300)
            timepercentagewhite = 100;
        else
            timepercentagewhite = Integer.parseInt(fm.timeleftwhite) / 3;
        ProgressBarAnimation anim6 = new ProgressBarAnimation(timeBarBlack, 0, timepercentageblack);
        anim6.setDuration(2000);
        timeBarBlack.startAnimation(anim6);

        ProgressBarAnimation anim7 = new ProgressBarAnimation(timeBarWhite, 0, timepercentagewhite);
        anim7.setDuration(2000);
        timeBarWhite.startAnimation(anim7);

        // Returns to the match list with the same player data; finish() removes this screen so
        // going back from History does not return here.
        returnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(HistoryViewer.this, History.class);
                i.putExtra("playerData", playerData);
                startActivity(i);
                finish();
            }
        });

        btnwatchreplay = (Button) findViewById(R.id.hvButtonStartReplay);
        btnwatchreplay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The replay screen gets both players, the viewer's side as a boolean, and the
                // whole match record.
                Intent i = new Intent(HistoryViewer.this, HistoryPlayer.class);
                i.putExtra("playerData", playerData);
                i.putExtra("opponentData", opponentData);
                i.putExtra("playerColorIsBlack", playerColor.equals("b"));
                i.putExtra("fm", fm);
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * Walks all 64 squares of Cb.current and resets the four counters first, so it can be called
     * again without the totals adding up. The second character of a square code picks the colour
     * and the first picks the piece. Pawn counts 1, knight and bishop 3, rook 5 and queen 9, and a
     * king adds to the piece count but not to the value. For example a full starting side gives 16
     * pieces worth 39. Squares whose second character is neither "b" nor "w" are skipped, and
     * every square code must be at least two characters long or substring throws.
     */
    public void countPieceAndValue() {
        // count the pieces and their material value for each colour
        nPieceBlack = 0;
        nPieceWhite = 0;
        nPieceValueBlack = 0;
        nPieceValueWhite = 0;
        for (int x = 1; x <= 8; x++) {
            for (int y = 1; y <= 8; y++) {
                switch (Cb.current[x][y].substring(1, 2)) {
                    case "b":
                        nPieceBlack++;
                        switch (Cb.current[x][y].substring(0, 1)) {
                            case "p":
                                nPieceValueBlack++;
                                break;
                            case "n":
                                nPieceValueBlack = nPieceValueBlack + 3;
                                break;
                            case "b":
                                nPieceValueBlack = nPieceValueBlack + 3;
                                break;
                            case "r":
                                nPieceValueBlack = nPieceValueBlack + 5;
                                break;
                            case "q":
                                nPieceValueBlack = nPieceValueBlack + 9;
                                break;
                        }
                        break;
                    case "w":
                        nPieceWhite++;
                        switch (Cb.current[x][y].substring(0, 1)) {
                            case "p":
                                nPieceValueWhite++;
                                break;
                            case "n":
                                nPieceValueWhite = nPieceValueWhite + 3;
                                break;
                            case "b":
                                nPieceValueWhite = nPieceValueWhite + 3;
                                break;
                            case "r":
                                nPieceValueWhite = nPieceValueWhite + 5;
                                break;
                            case "q":
                                nPieceValueWhite = nPieceValueWhite + 9;
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds, each taken from what the larger
     * unit leaves over. For example 3725 gives {1, 2, 5}. The argument is an Integer, so a null
     * would throw NullPointerException on unboxing.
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
     * Draws the board from Cb.current onto the 64 buttons, so Cb.current and ibcb must both be
     * filled for indices 1 to 8 before it runs.
     */
    public void renderCurrent() {
        for (int x = 1; x <= 8; x++) {
            for (int y = 1; y <= 8; y++) {
                ibcb[x][y].setImageResource(getPieceMipmap(Cb.current[x][y]));
            }
        }
    }

    /**
     * Maps a square code to a drawable in two steps: the first two characters become an index 0 to
     * 11, black pieces first and then white, and that index picks the drawable. Any other pair,
     * such as an empty square's code, falls through to blank0. The code must be at least two
     * characters long or substring throws.
     */
    public int getPieceMipmap(String piece) {
        int pix = 0;
        int rx = 0;
        switch (piece.substring(0, 2)) {
            case "rb":
                pix = 0;
                break;
            case "nb":
                pix = 1;
                break;
            case "bb":
                pix = 2;
                break;
            case "kb":
                pix = 3;
                break;
            case "qb":
                pix = 4;
                break;
            case "pb":
                pix = 5;
                break;
            case "rw":
                pix = 6;
                break;
            case "nw":
                pix = 7;
                break;
            case "bw":
                pix = 8;
                break;
            case "kw":
                pix = 9;
                break;
            case "qw":
                pix = 10;
                break;
            case "pw":
                pix = 11;
                break;
            default:
                pix = -1;
                break;
        }
        switch (pix) {
            case 0:
                rx = R.drawable.rb;
                break;
            case 1:
                rx = R.drawable.nb;
                break;
            case 2:
                rx = R.drawable.bb;
                break;
            case 3:
                rx = R.drawable.kb;
                break;
            case 4:
                rx = R.drawable.qb;
                break;
            case 5:
                rx = R.drawable.pb;
                break;
            case 6:
                rx = R.drawable.rw;
                break;
            case 7:
                rx = R.drawable.nw;
                break;
            case 8:
                rx = R.drawable.bw;
                break;
            case 9:
                rx = R.drawable.kw;
                break;
            case 10:
                rx = R.drawable.qw;
                break;
            case 11:
                rx = R.drawable.pw;
                break;
            default:
                rx = R.drawable.blank0;
                break;
        }
        return rx;
    }

    /**
     * Sets the game-type label from fm.gametype; a value other than 0, 1 or 2 gives an empty
     * label, and a non-numeric one throws NumberFormatException. In onCreate the label is replaced
     * right after this call for types 0 to 2.
     */
    public void setupTopRow() {
        String s = "";
        switch (Integer.parseInt(fm.gametype)) {
            case 0:
                s = "OFFLINE";
                break;
            case 1:
                s = "COMPETITIVE";
                break;
            case 2:
                s = "PRIVATE";
                break;
        }
        txtGameType.setText(s);
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(HistoryViewer.this, History.class);
        i.putExtra("playerData", playerData);
        startActivity(i);
        finish();
    }

    /**
     * Shows a short toast through runOnUiThread, so it can be called from any thread; the message
     * is captured as a final parameter for the Runnable.
     */
    public void Toaster(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same as Toaster but with the long toast duration.
     */
    public void LToaster(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
