/*
 * Runs one chess game screen: it draws an 8x8 board from Cb, turns taps into a selected piece and
 * a previewed move in Cb.next, and keeps both clocks on a background timer thread. End Turn
 * commits the preview by marking piece flags, moving next into current and adding the clock
 * increment; online it also sends a MOVE packet. switchTurn then checks the new side for check,
 * mate and stalemate. listenThread starts once the TcpClient service binds and applies the
 * opponent's moves, draw offers, results and rating changes through the same switchTurn and
 * endGame paths. The threads share the activity's fields and post view changes with runOnUiThread.
 */
package vs.shelion.elochess;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Gameplay extends AppCompatActivity {

    /**
     * Board buttons indexed [file][rank] with 1..8 on each axis, so indices 0 and 9 stay null;
     * [1][1] is a1 and [8][8] is h8, as wired in onCreate. These buttons show the piece images and
     * carry the square colour.
     */
    ImageButton[][] ibcb = new ImageButton[10][10];
    /**
     * Overlay images on the same [file][rank] grid, used for selection frames, move highlights and
     * last-move borders drawn on top of the pieces.
     */
    ImageView[][] ivcb = new ImageView[10][10];
    ProgressBar timeBarBlack;
    ProgressBar timeBarWhite;
    TextView txtTimeBlack;
    TextView txtTimeWhite;
    TextView txtPlayerColor;
    TextView txtGameType;
    TextView txtGameTime;
    TextView txtMoves;
    /**
     * Game state for this screen. current is the drawn position, next the previewed one, and
     * previous the position before the last committed move; selection and selection2 hold the
     * tapped source and target squares, with "00" meaning none.
     */
    ChessBoard Cb = new ChessBoard();
    Button btnCancel;
    Button btnEndTurn;
    Button btnEndGame;
    TextView txtPlayerWhite;
    TextView txtPlayerBlack;
    TextView txtEloBlack;
    TextView txtEloWhite;
    RelativeLayout checkWarning;
    ClientData playerData = new ClientData();
    ClientData opponentData = new ClientData();
    /**
     * "w" or "b" for the local side, and "s" when spectating. In hotseat games switchTurn flips it
     * together with turn, so the device always plays the side to move.
     */
    String playerColor = "";
    boolean isContinue = false;
    /**
     * Volatile because the timer and listener threads read it. Once it is true the timer loop
     * exits, board taps are ignored and later endGame calls do nothing.
     */
    volatile boolean isGameEnd = false;
    boolean elochangeretreived = false;
    /**
     * Only listenThread sets this, just before it calls endGame; endGame reads it to skip its own
     * ENDGAME send.
     */
    boolean endgamereceived = false;
    /**
     * While true the timer loop skips its tick, freezing both clocks and the elapsed time. It is
     * set while an opponent's draw proposal waits for an answer.
     */
    boolean pauseTimer = false;
    /**
     * 0 for hotseat, 1 for private match and 2 for competitive, copied from the room's gametype in
     * onCreate. Value 0 also makes End Turn clear the selection and makes switchTurn record the
     * move locally.
     */
    int gameMode = 0;
    /**
     * Side to move, "w" or "b". At start it comes from the parity of the recorded move count, and
     * after that switchTurn flips it.
     */
    String turn = "w";
    /**
     * Two-character tag given to endGame: first the winner's colour or "d" for a draw, then a
     * reason letter. It is handed to the Result screen.
     */
    String endgamereason = "";
    /**
     * Suffix from checkSpecialMove for the move being committed: either empty or "=" plus the
     * promoted piece letter.
     */
    String specialMovement = "";
    /**
     * Text appended to currentroom.movements by switchTurn; only hotseat games put anything in it.
     */
    String movementfragment = "";
    /**
     * Squares of the pieces giving check, filled from index 0 by checkEndGame;
     * howmanypiececheckthisking counts how many entries are valid.
     */
    String[] checkingSquare = new String[20];
    int howmanypiececheckthisking = 0;
    int elochangewhite = 0;
    int elochangeblack = 0;
    /**
     * Set from the service connection callbacks; listenThread only reads messages while it is
     * true.
     */
    volatile boolean isBound = false;
    /**
     * Timed games count each clock down from the room value and add 12 seconds per committed move.
     * Untimed games count each side's used time up.
     */
    boolean timed = true;
    boolean offline = false;
    /**
     * Cleared when leaving the screen; listenThread keeps polling until it turns false.
     */
    volatile boolean listenThreadRun = true;
    /**
     * True while btnCancel acts as Propose draw instead of Cancel/Reset. Selecting a piece or
     * previewing a move clears it.
     */
    boolean drawshowable = false;
    static String logtag = "Gameplay";
    Room currentroom = new Room();
    /**
     * Wall-clock start and end in milliseconds, passed to the Result screen; endtime stays 0 until
     * endGame runs.
     */
    long starttime = System.currentTimeMillis();
    long endtime = 0;

    private ServiceConnection sc;
    TcpClient tcpClient;


    /**
     * Index into spromote of the promotion choice. It is reset to 0, Queen, before each promotion
     * dialog and updated as the player taps a radio item.
     */
    int radioPosition = 0;
    /**
     * Ticks once a second until the game ends. Each tick advances the game time and moves the
     * clock of the side to move down (timed) or up (untimed). It blinks a low clock, ends the game
     * on a timeout and redraws both clocks and bars. Counters change on this thread; all view work
     * is posted to the UI thread.
     */
    Thread timer = new Thread(new Runnable() {
        @Override
        public void run() {
            while(!isGameEnd) {
                try {                   //Game Timer
                    if(!pauseTimer) {
                        Thread.sleep(1000);

                        currentroom.timeelapsed++;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Minutes and seconds are zero-padded and hours are not, so 3725
                                // elapsed seconds show as 1:02:05.
                                int[] time = splitToComponentTimes(currentroom.timeelapsed);
                                String sminute;
                                String ssecond;
                                if(time[1]<10) sminute="0"+Integer.toString(time[1]);
                                else sminute=Integer.toString(time[1]);
                                if(time[2]<10) ssecond="0"+Integer.toString(time[2]);
                                else ssecond=Integer.toString(time[2]);

                                txtGameTime.setText(Integer.toString(time[0])+":"+sminute+":"+ssecond);

                            }
                        });
                        // The second is charged to whichever side is to move when the sleep ends.
                        if(turn.equals("w")) {
                            if (timed) currentroom.timeleftwhite--;
                            else currentroom.timeleftwhite++;
                        }
                        else {
                            if (timed) currentroom.timeleftblack--;
                            else currentroom.timeleftblack++;
                        }

                        if(timed) {     // blink the clock of the side to move when its time runs low
                            Animation animation = new AlphaAnimation(1.0f, 0.5f); // Change alpha from fully visible to half visible
                            animation.setDuration(1000);
                            animation.setRepeatMode(Animation.RESTART);
                            animation.setInterpolator(new LinearInterpolator());    // do not alter animation rate
                            animation.setRepeatCount(Animation.INFINITE);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Both clocks stop blinking first, then only the mover's clock
                                    // may restart. Under 60 seconds it pulses every 500 ms and
                                    // under 20 seconds every 250 ms; at 60 or more it stays still.
                                    txtTimeBlack.clearAnimation();
                                    txtTimeWhite.clearAnimation();
                                    if(turn.equals("w")) {
                                        if(currentroom.timeleftwhite<60) {
                                            animation.setDuration(500);
                                            if(currentroom.timeleftwhite<20)
                                                animation.setDuration(250);
                                            txtTimeWhite.startAnimation(animation);
                                        }

                                    }
                                    else {
                                        if(currentroom.timeleftblack<60) {
                                            animation.setDuration(500);
                                            if(currentroom.timeleftblack<20) {
                                                animation.setDuration(250);
                                            }
                                            txtTimeBlack.startAnimation(animation);
                                        }
                                    }
                                }
                            });
                        }
                        float percentage = 0;
                        // Negative values are clamped to 0 before they are drawn.
                        if(currentroom.timeleftwhite<0) currentroom.timeleftwhite=0;
                        // Bar scale: 300 seconds or more fills the bar, and below that the integer
                        // division timeleft/3 gives a 0-100 value; 150 seconds gives 50 and 7
                        // seconds gives 2.
                        if(currentroom.timeleftwhite>300) percentage = 100;
                        else if(currentroom.timeleftwhite<=0 && timed && turn.equals(playerColor)) {
                            currentroom.timeleftwhite = 0;
                            percentage = 0;
                            endGame("bt");
                        }
                        else {
                            percentage=currentroom.timeleftwhite/3;          //TimeBar Calculation
                        }
                        // Untimed bars compare used time: the larger clock fills its bar and the
                        // smaller shows its share. White 30 and black 60 give white 50 and black
                        // 100; equal clocks keep the value computed above.
                        if(!timed) {
                            if (currentroom.timeleftwhite>currentroom.timeleftblack) percentage =100;
                            else if (currentroom.timeleftwhite<currentroom.timeleftblack)
                                percentage =(float)currentroom.timeleftwhite / (float)currentroom.timeleftblack * 100;
                        }
                        final int fpercentage = (int)percentage;
                        float ftime = (float) currentroom.timeleftwhite;
                        // Clock text is minutes:seconds with the seconds zero-padded, and minutes
                        // are not capped: 125 seconds shows 2:05 and 300 shows 5:00.
                        int minute = (int)Math.floor(ftime/60);
                        int intsecond = (int)Math.floor(ftime%60);
                        String second;
                        if(intsecond<10) second = "0"+Integer.toString(intsecond);
                        else second = Integer.toString(intsecond);

                        final String fminute = Integer.toString(minute);
                        final String fsecond = second;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                timeBarWhite.setProgress(fpercentage);
                                txtTimeWhite.setText(fminute+":"+fsecond);
                            }
                        });



                        // Same steps for black, with "wt" naming white as the winner when black
                        // runs out.
                        if(currentroom.timeleftblack<0) currentroom.timeleftblack=0;
                        percentage = 0;
                        if(currentroom.timeleftblack>300) percentage = 100;
                        else if (currentroom.timeleftblack<=0 && timed && turn.equals(playerColor)) {
                            currentroom.timeleftblack = 0;
                            endGame("wt");
                        }
                        else {
                            percentage=currentroom.timeleftblack/3;          //TimeBar Calculation
                        }
                        if(!timed) {
                            if (currentroom.timeleftwhite>currentroom.timeleftblack)
                                percentage = (float)currentroom.timeleftblack / (float)currentroom.timeleftwhite * 100;
                            else if (currentroom.timeleftwhite<currentroom.timeleftblack)
                                percentage = 100;
                        }
                        final int fpercentage2 = (int)percentage;
                        ftime = (float) currentroom.timeleftblack;
                        minute = (int)Math.floor(ftime/60);
                        intsecond = (int)Math.floor(ftime%60);

                        if(intsecond<10) second = "0"+Integer.toString(intsecond);
                        else second=Integer.toString(intsecond);

                        final String fminute2 = Integer.toString(minute);
                        final String fsecond2 = second;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                timeBarBlack.setProgress(fpercentage2);
                                txtTimeBlack.setText(fminute2+":"+fsecond2);
                            }
                        });

                    }

                } catch (InterruptedException e) {
                    // The interrupt sent by endGame or by a surrender cuts a sleep short; the loop
                    // condition then decides whether ticking continues.
                    Log.e(logtag, "Timer: InterruptedException: " + e.toString());
                }
            }
        }
    });


    /**
     * Wires the screen in a fixed order: crash handler, layout, service start, view lookups, room
     * setup from the intent extras, board grids, first render, header, timer start and an initial
     * end check. The grids must be filled before renderCurrent draws into them. The room must be
     * read before the timer starts, because the timer reads currentroom and turn.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any uncaught exception on any thread first queues a LOGOUT packet, then hands over to
        // the previous handler, or exits with status 2 if there was none.
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
            new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                    send(InetPacket.Assemble("LOGOUT", ""));

                    if (oldHandler != null)
                        oldHandler.uncaughtException(
                                paramThread,
                                paramThrowable
                        ); //Delegates to Android's error handling
                    else
                        System.exit(2);
                }
            }
        );
        setContentView(R.layout.activity_gameplay);
        // Binding completes asynchronously, so tcpClient stays null until the connection callback
        // fires and starts listenThread.
        StartTCPService();


        findViewById(R.id.DetailsBar).setBackgroundResource(R.drawable.gradientdetailbar);

        timeBarBlack = (ProgressBar) findViewById(R.id.timeBarBlack);
        timeBarWhite = (ProgressBar) findViewById(R.id.timeBarWhite);
        txtTimeBlack = (TextView) findViewById(R.id.timeBlack);
        txtTimeWhite = (TextView) findViewById(R.id.timeWhite);
        txtPlayerColor = (TextView) findViewById(R.id.textPlayerColor);
        txtGameType = (TextView) findViewById(R.id.textGameType);
        txtGameTime = (TextView) findViewById(R.id.gameTime);
        btnCancel = (Button) findViewById(R.id.btnCancelTurn);
        btnEndTurn = (Button) findViewById(R.id.btnEndTurn);
        checkWarning = (RelativeLayout) findViewById(R.id.checkWarning);
        txtMoves = (TextView) findViewById(R.id.tvmoves);
        txtPlayerBlack = (TextView) findViewById(R.id.playerBlack);
        txtPlayerWhite = (TextView) findViewById(R.id.playerWhite);
        txtEloBlack = (TextView) findViewById(R.id.eloBlack);
        txtEloWhite = (TextView) findViewById(R.id.eloWhite);

        // Without extras the screen keeps the default room, blank player data and an empty
        // playerColor.
        Bundle extras = getIntent().getExtras();
        playerColor = "";
        if (extras != null) {
            playerData = extras.getParcelable("playerData");
            opponentData = extras.getParcelable("opponentData");
            currentroom = extras.getParcelable("room");
            offline = extras.getBoolean("offline");
            // The room decides timed or untimed play. The intent's offline flag is only passed on
            // to later screens.
            timed = currentroom.timed;

            // Spectating takes precedence over the colour flag; otherwise the side is black only
            // when playerColorIsBlack is set.
            if (extras.getBoolean("isSpectate")) playerColor="s";
            else if (extras.getBoolean("playerColorIsBlack")) playerColor = "b";
            else playerColor = "w";
            // Counts the comma-separated moves in the record; cursor becomes the character after
            // the previous comma each round. "e2e4,e7e5" sets cursor2 to 4 and then 9 and counts
            // 2. "e2e4" counts 1 and an empty record counts 0.
            int cursor = 0;
            int cursor2 = 0;
            int moven = 0;
            while(cursor2 < currentroom.movements.length()) {
                cursor = cursor+(cursor2-cursor+1);
                cursor2=currentroom.movements.indexOf(",",cursor);
                if(cursor2==-1) cursor2=currentroom.movements.length();
                moven++;
            }
            currentroom.movesn=moven;
            txtMoves.setText(Integer.toString(moven));

            // The position is rebuilt by replaying the whole record, so a resumed or spectated
            // game opens at its latest position; an even move count means white is to move.
            Cb.current = Cb.parsemovement(currentroom.movements);
            if(currentroom.movesn%2 == 0) turn = "w";
            else turn = "b";

            // Game type 0 is hotseat on one device, 1 a private online match and 2 a competitive
            // online match. Any other value leaves gameMode at 0 and the labels unset.
            switch (currentroom.gametype) {
                                                //OFFLINE - HOTSEAT
                case 0:
                    txtGameType.setText("HOTSEAT OFFLINE");
                    // In hotseat both sides get the local username, and the opponent is a
                    // placeholder named Black.
                    currentroom.playerblack = playerData.username;
                    currentroom.playerwhite = playerData.username;
                    opponentData = new ClientData();
                    opponentData.name = "Black";
                    gameMode = 0;
                    break;
                case 1:         //ONLINE-FRIENDLY
                case 2:         //ONLINE-COMPETITIVE
                    if (currentroom.gametype==2) {
                        txtGameType.setText("COMPETITIVE");
                        gameMode = 2;
                    } else {
                        txtGameType.setText("PRIVATE MATCH");
                        gameMode = 1;
                    }
                    // The local player's name and rating go on their own colour's side. A
                    // spectator gets neither label set here.
                    if (playerColor.equals("w")){
                        txtPlayerBlack.setText(opponentData.name);    txtEloBlack.setText(Integer.toString(opponentData.elo));
                        txtPlayerWhite.setText(playerData.name);      txtEloWhite.setText(Integer.toString(playerData.elo));
                    }
                    else if (playerColor.equals("b")){
                        txtPlayerBlack.setText(playerData.name);      txtEloBlack.setText(Integer.toString(playerData.elo));
                        txtPlayerWhite.setText(opponentData.name);    txtEloWhite.setText(Integer.toString(opponentData.elo));
                    }
                    // When the opponent is to move, End Turn starts greyed and disabled and Cancel
                    // starts disabled.
                    if (turn.equals(ChessBoard.oppositeColor(playerColor))) {
                        btnEndTurn.setEnabled(false);
                        btnEndTurn.setBackgroundColor(Color.parseColor("#757575"));
                        btnCancel.setEnabled(false);
                    }

                    break;
            }
            // Only hotseat resets the clocks to 300 or 0; online games keep the room's values. The
            // labels start at 5:00 or 0:00 in both cases, until the first tick redraws them.
            if(timed) {
                if (currentroom.gametype == 0) {
                    currentroom.timeleftwhite = 300;
                    currentroom.timeleftblack = 300;
                }
                txtTimeWhite.setText("5:00");
                txtTimeBlack.setText("5:00");
                timeBarWhite.setProgress(100);
                timeBarBlack.setProgress(100);
            } else {
                if (currentroom.gametype == 0) {
                    currentroom.timeleftwhite = 0;
                    currentroom.timeleftblack = 0;
                }
                txtTimeWhite.setText("0:00");
                txtTimeBlack.setText("0:00");
                timeBarWhite.setProgress(0);
                timeBarBlack.setProgress(0);
            }

        }

        // Maps every board button into ibcb by file letter (a=1 through h=8) and rank.
        // chessBoardButtonHandler relies on each view's id name being its square.
        ibcb[1][1] = (ImageButton) findViewById(R.id.a1);
        ibcb[1][2] = (ImageButton) findViewById(R.id.a2);
        ibcb[1][3] = (ImageButton) findViewById(R.id.a3);
        ibcb[1][4] = (ImageButton) findViewById(R.id.a4);
        ibcb[1][5] = (ImageButton) findViewById(R.id.a5);
        ibcb[1][6] = (ImageButton) findViewById(R.id.a6);
        ibcb[1][7] = (ImageButton) findViewById(R.id.a7);
        ibcb[1][8] = (ImageButton) findViewById(R.id.a8);
        ibcb[2][1] = (ImageButton) findViewById(R.id.b1);
        ibcb[2][2] = (ImageButton) findViewById(R.id.b2);
        ibcb[2][3] = (ImageButton) findViewById(R.id.b3);
        ibcb[2][4] = (ImageButton) findViewById(R.id.b4);
        ibcb[2][5] = (ImageButton) findViewById(R.id.b5);
        ibcb[2][6] = (ImageButton) findViewById(R.id.b6);
        ibcb[2][7] = (ImageButton) findViewById(R.id.b7);
        ibcb[2][8] = (ImageButton) findViewById(R.id.b8);
        ibcb[3][1] = (ImageButton) findViewById(R.id.c1);
        ibcb[3][2] = (ImageButton) findViewById(R.id.c2);
        ibcb[3][3] = (ImageButton) findViewById(R.id.c3);
        ibcb[3][4] = (ImageButton) findViewById(R.id.c4);
        ibcb[3][5] = (ImageButton) findViewById(R.id.c5);
        ibcb[3][6] = (ImageButton) findViewById(R.id.c6);
        ibcb[3][7] = (ImageButton) findViewById(R.id.c7);
        ibcb[3][8] = (ImageButton) findViewById(R.id.c8);
        ibcb[4][1] = (ImageButton) findViewById(R.id.d1);
        ibcb[4][2] = (ImageButton) findViewById(R.id.d2);
        ibcb[4][3] = (ImageButton) findViewById(R.id.d3);
        ibcb[4][4] = (ImageButton) findViewById(R.id.d4);
        ibcb[4][5] = (ImageButton) findViewById(R.id.d5);
        ibcb[4][6] = (ImageButton) findViewById(R.id.d6);
        ibcb[4][7] = (ImageButton) findViewById(R.id.d7);
        ibcb[4][8] = (ImageButton) findViewById(R.id.d8);
        ibcb[5][1] = (ImageButton) findViewById(R.id.e1);
        ibcb[5][2] = (ImageButton) findViewById(R.id.e2);
        ibcb[5][3] = (ImageButton) findViewById(R.id.e3);
        ibcb[5][4] = (ImageButton) findViewById(R.id.e4);
        ibcb[5][5] = (ImageButton) findViewById(R.id.e5);
        ibcb[5][6] = (ImageButton) findViewById(R.id.e6);
        ibcb[5][7] = (ImageButton) findViewById(R.id.e7);
        ibcb[5][8] = (ImageButton) findViewById(R.id.e8);
        ibcb[6][1] = (ImageButton) findViewById(R.id.f1);
        ibcb[6][2] = (ImageButton) findViewById(R.id.f2);
        ibcb[6][3] = (ImageButton) findViewById(R.id.f3);
        ibcb[6][4] = (ImageButton) findViewById(R.id.f4);
        ibcb[6][5] = (ImageButton) findViewById(R.id.f5);
        ibcb[6][6] = (ImageButton) findViewById(R.id.f6);
        ibcb[6][7] = (ImageButton) findViewById(R.id.f7);
        ibcb[6][8] = (ImageButton) findViewById(R.id.f8);
        ibcb[7][1] = (ImageButton) findViewById(R.id.g1);
        ibcb[7][2] = (ImageButton) findViewById(R.id.g2);
        ibcb[7][3] = (ImageButton) findViewById(R.id.g3);
        ibcb[7][4] = (ImageButton) findViewById(R.id.g4);
        ibcb[7][5] = (ImageButton) findViewById(R.id.g5);
        ibcb[7][6] = (ImageButton) findViewById(R.id.g6);
        ibcb[7][7] = (ImageButton) findViewById(R.id.g7);
        ibcb[7][8] = (ImageButton) findViewById(R.id.g8);
        ibcb[8][1] = (ImageButton) findViewById(R.id.h1);
        ibcb[8][2] = (ImageButton) findViewById(R.id.h2);
        ibcb[8][3] = (ImageButton) findViewById(R.id.h3);
        ibcb[8][4] = (ImageButton) findViewById(R.id.h4);
        ibcb[8][5] = (ImageButton) findViewById(R.id.h5);
        ibcb[8][6] = (ImageButton) findViewById(R.id.h6);
        ibcb[8][7] = (ImageButton) findViewById(R.id.h7);
        ibcb[8][8] = (ImageButton) findViewById(R.id.h8);
        // Overlay views use the same names prefixed with i and map onto ivcb the same way.
        ivcb[1][1] = (ImageView) findViewById(R.id.ia1);
        ivcb[1][2] = (ImageView) findViewById(R.id.ia2);
        ivcb[1][3] = (ImageView) findViewById(R.id.ia3);
        ivcb[1][4] = (ImageView) findViewById(R.id.ia4);
        ivcb[1][5] = (ImageView) findViewById(R.id.ia5);
        ivcb[1][6] = (ImageView) findViewById(R.id.ia6);
        ivcb[1][7] = (ImageView) findViewById(R.id.ia7);
        ivcb[1][8] = (ImageView) findViewById(R.id.ia8);
        ivcb[2][1] = (ImageView) findViewById(R.id.ib1);
        ivcb[2][2] = (ImageView) findViewById(R.id.ib2);
        ivcb[2][3] = (ImageView) findViewById(R.id.ib3);
        ivcb[2][4] = (ImageView) findViewById(R.id.ib4);
        ivcb[2][5] = (ImageView) findViewById(R.id.ib5);
        ivcb[2][6] = (ImageView) findViewById(R.id.ib6);
        ivcb[2][7] = (ImageView) findViewById(R.id.ib7);
        ivcb[2][8] = (ImageView) findViewById(R.id.ib8);
        ivcb[3][1] = (ImageView) findViewById(R.id.ic1);
        ivcb[3][2] = (ImageView) findViewById(R.id.ic2);
        ivcb[3][3] = (ImageView) findViewById(R.id.ic3);
        ivcb[3][4] = (ImageView) findViewById(R.id.ic4);
        ivcb[3][5] = (ImageView) findViewById(R.id.ic5);
        ivcb[3][6] = (ImageView) findViewById(R.id.ic6);
        ivcb[3][7] = (ImageView) findViewById(R.id.ic7);
        ivcb[3][8] = (ImageView) findViewById(R.id.ic8);
        ivcb[4][1] = (ImageView) findViewById(R.id.id1);
        ivcb[4][2] = (ImageView) findViewById(R.id.id2);
        ivcb[4][3] = (ImageView) findViewById(R.id.id3);
        ivcb[4][4] = (ImageView) findViewById(R.id.id4);
        ivcb[4][5] = (ImageView) findViewById(R.id.id5);
        ivcb[4][6] = (ImageView) findViewById(R.id.id6);
        ivcb[4][7] = (ImageView) findViewById(R.id.id7);
        ivcb[4][8] = (ImageView) findViewById(R.id.id8);
        ivcb[5][1] = (ImageView) findViewById(R.id.ie1);
        ivcb[5][2] = (ImageView) findViewById(R.id.ie2);
        ivcb[5][3] = (ImageView) findViewById(R.id.ie3);
        ivcb[5][4] = (ImageView) findViewById(R.id.ie4);
        ivcb[5][5] = (ImageView) findViewById(R.id.ie5);
        ivcb[5][6] = (ImageView) findViewById(R.id.ie6);
        ivcb[5][7] = (ImageView) findViewById(R.id.ie7);
        ivcb[5][8] = (ImageView) findViewById(R.id.ie8);
        ivcb[6][1] = (ImageView) findViewById(R.id.if1);
        ivcb[6][2] = (ImageView) findViewById(R.id.if2);
        ivcb[6][3] = (ImageView) findViewById(R.id.if3);
        ivcb[6][4] = (ImageView) findViewById(R.id.if4);
        ivcb[6][5] = (ImageView) findViewById(R.id.if5);
        ivcb[6][6] = (ImageView) findViewById(R.id.if6);
        ivcb[6][7] = (ImageView) findViewById(R.id.if7);
        ivcb[6][8] = (ImageView) findViewById(R.id.if8);
        ivcb[7][1] = (ImageView) findViewById(R.id.ig1);
        ivcb[7][2] = (ImageView) findViewById(R.id.ig2);
        ivcb[7][3] = (ImageView) findViewById(R.id.ig3);
        ivcb[7][4] = (ImageView) findViewById(R.id.ig4);
        ivcb[7][5] = (ImageView) findViewById(R.id.ig5);
        ivcb[7][6] = (ImageView) findViewById(R.id.ig6);
        ivcb[7][7] = (ImageView) findViewById(R.id.ig7);
        ivcb[7][8] = (ImageView) findViewById(R.id.ig8);
        ivcb[8][1] = (ImageView) findViewById(R.id.ih1);
        ivcb[8][2] = (ImageView) findViewById(R.id.ih2);
        ivcb[8][3] = (ImageView) findViewById(R.id.ih3);
        ivcb[8][4] = (ImageView) findViewById(R.id.ih4);
        ivcb[8][5] = (ImageView) findViewById(R.id.ih5);
        ivcb[8][6] = (ImageView) findViewById(R.id.ih6);
        ivcb[8][7] = (ImageView) findViewById(R.id.ih7);
        ivcb[8][8] = (ImageView) findViewById(R.id.ih8);



        // Order matters here: renderCurrent needs the filled grids, and setupUI labels the turn
        // before the timer starts. checkEndGame then catches a check, mate or stalemate already
        // present in a resumed position.
        renderCurrent();
        setupUI();
        timer.start();


        checkEndGame();
        // After 40 recorded moves the Cancel button doubles as Propose draw from the start.
        if (currentroom.movesn > 40) {
            btnCancel.setEnabled(true);
            btnCancel.setText("Propose draw");
            btnCancel.setBackgroundResource(R.color.colorYellow);
            drawshowable = true;
        }
        // On the local turn this button discards the pending selection and preview, restores the
        // check highlights, and offers a draw if the button was showing Propose draw. On the
        // opponent's turn it only offers a draw, and only past 40 moves or while drawshowable is
        // set.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                if (turn.equals(playerColor)) {
                    Log.d(logtag, "Btn Cancel Triggered!");
                    resetBoardToCurrent();

                    // The selection is cleared after the board reset, so the second renderCurrent
                    // redraws the borders without the selection frame.
                    Cb.selection = "00";
                    Cb.selection2 = "00";
                    renderCurrent();
                    if (howmanypiececheckthisking > 0) renderCheckingPiece();

                    // drawshowable is read before the 40-move check below sets it again, so the
                    // dialog only appears if the button already read Propose draw when it was
                    // tapped.
                    if (drawshowable) {
                        Log.e(logtag, "Proposed draw!");

                        new AlertDialog.Builder(Gameplay.this)
                                .setTitle("Propose draw")
                                .setMessage("Propose draw to other player? If they accept, the game will end immediately.")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        send(InetPacket.Assemble("PROPOSEDRAW", currentroom.roomid));
                                    }
                                }).create().show();

                    }
                    if (currentroom.movesn > 40) {
                        Log.e(logtag, "Propose Draw Triggered!");
                            btnCancel.setEnabled(true);
                            btnCancel.setText("Propose draw");
                            btnCancel.setBackgroundResource(R.color.colorYellow);
                            drawshowable = true;
                    }
                }
                else if (((currentroom.movesn > 40) && (turn.equals(ChessBoard.oppositeColor(playerColor)))) || (drawshowable)) {
                        Log.d(logtag, "Proposed draw!");

                        new AlertDialog.Builder(Gameplay.this)
                                .setTitle("Propose draw")
                                .setMessage("Propose draw to other player? If they accept, the game will end immediately.")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        send(InetPacket.Assemble("PROPOSEDRAW", currentroom.roomid));
                                    }
                                }).create().show();

                    }


            }


        });
        // Commits the previewed move. It needs a target that differs from the source and is marked
        // in possiblemoves. checkSpecialMove then finishes the flags and the promotion suffix,
        // previous takes current, current takes next, and the increment is added. Online games
        // send the move. The end checks, the counter increment and switchTurn run last, in that
        // order.
        btnEndTurn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // No target yet, or a target equal to the source, leaves nothing to commit; the
                // toast differs by whose turn it is.
                if(Cb.selection2.equals("00") || (Cb.selection2.equals(Cb.selection))) {
                    if(!turn.equals(playerColor))
                        Toaster("Please wait for your turn...");
                    else Toaster("Cannot End Turn!");
                    return;
                }
                int selection2H = Cb.hIndexConvert(Cb.selection2);
                int selection2V = Cb.vIndexConvert(Cb.selection2);
                if(Cb.possiblemoves[selection2H][selection2V]) {
                    // checkSpecialMove must run before next is copied into current, because it
                    // writes the moved-piece flag and the castling squares into next.
                    specialMovement = checkSpecialMove();
                    Cb.previous = Cb.cloneArray(Cb.current);
                    Cb.current = Cb.cloneArray(Cb.next);

                    // In hotseat the move becomes the last move used for highlighting and en
                    // passant. The selection is cleared here because nothing is sent.
                    if(gameMode == 0) {
                        Cb.enemySelection = Cb.selection;
                        Cb.enemySelection2 = Cb.selection2;
                        Cb.selection = "00";
                        Cb.selection2 = "00";
                    }

                    // Timed games add 12 seconds to the mover's clock, and the resulting value is
                    // what gets sent: 100 seconds left becomes 112.
                    int time;
                    if(turn.equals("b")) {
                        if(timed) currentroom.timeleftblack+=12;
                        time = currentroom.timeleftblack;
                    }
                    else {
                        if(timed) currentroom.timeleftwhite+=12;
                        time = currentroom.timeleftwhite;
                    }

                    if(!(currentroom.gametype==0)) {


                        // Packet body is room id, <0>, username, <1>, the source and target
                        // squares plus any promotion suffix, <2>, and the mover's clock in
                        // seconds. A white promotion to queen on e8 carries e7e8=q.
                        send(InetPacket.Assemble("MOVE",
                                currentroom.roomid+"<0>"+
                                playerData.username+"<1>"+
                                Cb.selection+Cb.selection2+
                                specialMovement+
                                "<2>"+Integer.toString(time)
                                ));
                    }
                    // This check runs while turn still names the mover; switchTurn repeats it for
                    // the side now to move.
                    checkEndGame();

                    resetBoardToCurrent();
                    // resetBoardToCurrent repainted every square background, so the checking
                    // pieces are painted red again.
                    if(howmanypiececheckthisking>0) {
                        renderCheckingPiece();
                    }

                    // movesn grows before switchTurn, so the move label and the 40-move draw
                    // threshold see the new count.
                    currentroom.movesn++;
                    switchTurn();
                    renderCurrent();
                    resetBackgroundAfterCheckingPiece();
                }
                else
                    Toaster("Invalid Move");
            }

        });
        btnEndGame = (Button) findViewById(R.id.endGameButton);
        // Passes the final board, both players, the local colour, the end reason, the room, the
        // start and end times and any rating change to the Result screen, then stops the listener
        // and closes this screen.
        btnEndGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Gameplay.this, Result.class);
                Bundle bundle = new Bundle();

                bundle.putSerializable("currentCB", Cb.current);
                intent.putExtras(bundle);
                intent.putExtra("playerData", playerData);
                intent.putExtra("opponentData",opponentData);
                intent.putExtra("playercolor",playerColor);
                intent.putExtra("winreason", endgamereason);
                intent.putExtra("room",currentroom);
                intent.putExtra("starttime", starttime);
                intent.putExtra("endtime", endtime);
                intent.putExtra("offline", offline);
                intent.putExtra("elochangeblack", elochangeblack);
                intent.putExtra("elochangewhite", elochangewhite);
                intent.putExtra("elochangeretreived", elochangeretreived);
                startActivity(intent);
                listenThreadRun = false;
                finish();
            }
        });
    }
    /**
     * Sends a packet from a new thread, so the caller never waits on the network. The loop retries
     * until sendMessage returns without throwing; a call made before the service binds keeps
     * retrying until tcpClient is set. Each call has its own thread, so two quick sends have no
     * fixed order.
     */
    public void send(final String s) {
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;

                while(!sent) try {
                    tcpClient.sendMessage(s);
                    sent = true;
                }
                catch (NullPointerException e) { Log.e(logtag,"SendThread: Null Pointer Exception: "+e.toString()); }
                catch (Exception e) { Log.e(logtag,"SendThread: Exception "+e.toString()); }
            }
        });
        sendThread.start();
    }

    /**
     * Uses whole-number division: 7261 gives 2 hours, a remainder of 61, then 1 minute and 1
     * second.
     */
    public static int[] splitToComponentTimes(Integer seconds)
    {
        int hours = seconds / 3600;
        int remainder = seconds - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;

        int[] ints = {hours , mins , secs};
        return ints;
    }
    /**
     * Forgets the recorded checking pieces. It then restores the checkerboard colour and stops
     * animations, but only on squares still flagged in Cb.possiblemoves: odd file plus rank is
     * light, even is dark. Entries 0 to 16 of checkingSquare are blanked.
     */
    public void resetBackgroundAfterCheckingPiece() {
        howmanypiececheckthisking = 0;
        for(int x = 0;x<=16;x++) checkingSquare[x]="";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int x = 1; x <= 8; x++)
                    for (int y = 1; y <= 8; y++) {
                        if(Cb.possiblemoves[x][y]) {
                            ibcb[x][y].clearAnimation();
                            if ( ((x + y) % 2) == 1)
                                ibcb[x][y].setBackgroundColor(Color.parseColor("#EEEEEE"));
                            else
                                ibcb[x][y].setBackgroundColor(Color.parseColor("#616161"));
                        }
                    }
            }
        });
    }
    /**
     * Ends the game once; later calls do nothing because isGameEnd is already true. It stores the
     * reason, stops the timer and stamps the end time. Online games send ENDGAME unless the server
     * started the end. It also strips "0000" entries from the move record, labels the end button,
     * shows a reason toast, and reveals the end layout while the check banner fades out.
     */
    public void endGame(final String endgametag) {
        if(!isGameEnd) {
            Animation animation = new AlphaAnimation(1.0f, 0.0f); // Change alpha from fully visible to invisible
            animation.setDuration(7000);
            animation.setInterpolator(new LinearInterpolator());
            endgamereason = endgametag;
            timer.interrupt();
            isGameEnd = true;
            endtime = System.currentTimeMillis();
            if( (!(currentroom.gametype==0)) && (!endgamereceived)) {
                send(InetPacket.Assemble("ENDGAME", currentroom.roomid+"<|>"+endgametag));
            }

            String endButton;
            // The tag's first letter decides the label: the opponent's colour means a loss, the
            // local colour a win, and anything else, such as "d", a draw.
            if(endgametag.substring(0,1).equals(ChessBoard.oppositeColor(playerColor))) endButton = "You Lose! >>> Press to Continue";
            else if (endgametag.substring(0,1).equals(playerColor)) endButton = "You Win! >>> Press to Continue";
            else endButton = "Draw! >>> Press to Continue";

            // A record under five characters loses a bare "0000", and a longer one loses each
            // ",0000" entry, before the room goes to the Result screen.
            if (currentroom.movements.length()<5) currentroom.movements = currentroom.movements.replace("0000","");
                    else currentroom.movements = currentroom.movements.replace(",0000","");

            final String buttonText = endButton;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Button b = (Button) findViewById(R.id.endGameButton);
                        b.setText(buttonText);
                    }
            });
            TextView checkWarningText = (TextView) findViewById(R.id.checkWarningText);
            // Reason letters are k for a king captured, c for checkmate, t for time, f for
            // surrender and d for an agreed draw. Any other letter, such as the s of the stalemate
            // tag, shows no toast.
            switch(endgametag.substring(1,2)) {
                case "k":
                    LToaster("Game Over! A king has been captured!");
                    break;
                case "c":
                    LToaster("Game Over! Checkmate!");
                    break;
                case "t":
                    LToaster("Game Over! Time up!");
                    break;
                case "f":
                    // For a surrender the winner's colour comes first, so a match with the local
                    // colour means the opponent gave up.
                    if(endgametag.substring(0,1).equals(playerColor)) LToaster("Enemy Surrendered. Game Over!");
                    else LToaster("You Surrendered. Game Over!");
                    break;
                case "d":
                    LToaster("Game Over! The game is a tie!");
                    break;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The banner starts fading 3 seconds after the end and is hidden 6.5 seconds
                    // later, before the 7-second fade has finished.
                    Thread anim = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkWarning.startAnimation(animation);
                                    }
                                });
                                Thread.sleep(6500);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkWarning.setVisibility(View.GONE);
                                    }
                                });
                            } catch (InterruptedException e) {
                                Log.e(logtag,"Endgame: Anim: "+e.toString());
                            }
                        }
                    });
                    anim.start();
                    Button b = (Button) findViewById(R.id.endGameButton);
                    // Both turn buttons are disabled and only the end button stays active.
                    btnEndTurn.setEnabled(false);
                    btnCancel.setEnabled(false);
                    RelativeLayout rl = (RelativeLayout) findViewById(R.id.endGameLayout);
                    b.setEnabled(true);
                    rl.setVisibility(View.VISIBLE);
                }
            });

        }
    }
    /**
     * Discards the preview: it blanks overlays and square colours, clears the move flags and
     * redraws the current position. It then copies current into next, so the next preview starts
     * from the committed board.
     */
    public void resetBoardToCurrent() {
        clearivcb();
        clearibcb();
        Cb.possiblemoves = Cb.flushPossibleMoves();
        renderCurrent();
        Cb.next = Cb.cloneArray(Cb.current);
    }
    /**
     * Back asks for confirmation. Confirming surrenders an online game and returns to the main
     * menu; competitive games warn of a ban first.
     */
    @Override
    public void onBackPressed(){
        String text = "";
        if (currentroom.gametype==2) text = "Are you sure you want to quit this game? You will get BANNED for 10 minutes if you do so.";
        else text= "Are you sure you want to quit?";
        new AlertDialog.Builder(this)
                .setTitle("Surrender?")
                .setMessage(text)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Gameplay.super.onBackPressed();
                        // Surrender ends this game, so its clock stops as in endGame.
                        isGameEnd = true;
                        timer.interrupt();
                        // Only online games send FORFEIT; a hotseat game is simply left.
                        if (currentroom.gametype > 0) {
                            send(InetPacket.Assemble("FORFEIT", currentroom.roomid));
                        }
                        Intent intent = new Intent(Gameplay.this, MainMenu.class);
                        intent.putExtra("playerData", playerData);
                        intent.putExtra("offline",offline);
                        startActivity(intent);
                        listenThreadRun = false;
                        finish();
                    }
                }).create().show();
    }
    /**
     * Switches btnCancel to Propose draw only past 40 moves and only when hide is false; the
     * button's enabled state is left as it was.
     */
    public void activateProposeDrawButton(boolean hide) {
        if((currentroom.movesn > 40) && !hide) {
            btnCancel.setText("Propose draw");
            btnCancel.setBackgroundResource(R.color.colorYellow);
            drawshowable = true;
        }
    }
    /**
     * Handles a square tap, but only on the local turn and before the game ends. With nothing
     * selected, tapping an own piece selects it and highlights its legal targets. With a
     * selection, tapping a highlighted target builds and previews Cb.next with en passant,
     * promotion and castling applied. Tapping another own piece reselects.
     */
    public void chessBoardButtonHandler(View v) {
        if((turn.equals(playerColor)) && (!isGameEnd)) {
            // The square name is the part of the view's resource name after the '/', so a name
            // ending in id/e4 gives "e4".
            String btnid = v.getResources().getResourceName(v.getId()).trim()
                    .substring(v.getResources().getResourceName(v.getId()).indexOf("/") + 1);
            int hi = Cb.hIndexConvert(btnid);
            int vi = Cb.vIndexConvert(btnid);

            if(Cb.selection.equals("00")) {

                // Empty squares hold "00", and the second character of a piece string is its
                // colour.
                if(!Cb.current[hi][vi].equals("00")) {
                    if(Cb.current[hi][vi].substring(1,2).equals(playerColor)) {
                        Cb.selection = btnid;
                        Cb.selection2 = "00";
                        drawshowable = false;
                        btnCancel.setEnabled(true);
                        btnCancel.setBackgroundResource(R.color.colorCancel);

                        btnCancel.setText("Cancel/Reset");
                        ivcb[hi][vi].setImageResource(R.drawable.border);
                        // checkPossibleMove gives the piece's targets. Each target is then tried
                        // on a scratch board, and it is dropped when checkSquareCanBeAttacked
                        // reports the mover's king square after that trial move.
                        Cb.possiblemoves = Cb.cloneArrayBoolean( Cb.checkPossibleMove(playerColor,Cb.selection,true,Cb.current) );

                        for(int x = 1; x <= 8; x++)
                            for(int y = 1; y <= 8; y++) {
                                if(Cb.possiblemoves[x][y]) {
                                    ChessBoard Cbtemp = new ChessBoard();
                                    Cbtemp.current = Cbtemp.cloneArray(Cb.current);
                                    int thi = Cb.hIndexConvert(Cb.selection);
                                    int tvi = Cb.vIndexConvert(Cb.selection);
                                    Cbtemp.current[x][y] = Cbtemp.current[thi][tvi];
                                    Cbtemp.current[thi][tvi] = "00";
                                    Cb.possiblemoves[x][y] = !Cbtemp.checkSquareCanBeAttacked(Cbtemp.findKing(turn),
                                            turn );
                                }
                            }
                        renderPossibleMoves();
                    }
                } else {
                    // Tapping an empty square with nothing selected only restores the Propose draw
                    // label past 40 moves; tapping an enemy piece does nothing.
                    if(currentroom.movesn > 40) {
                            btnCancel.setText("Propose draw");
                            btnCancel.setBackgroundResource(R.color.colorYellow);
                            drawshowable = true;
                    }
                }
            } else {

                if(Cb.possiblemoves[hi][vi]) {
                    drawshowable = false;
                    btnCancel.setEnabled(true);
                    btnCancel.setBackgroundResource(R.color.colorCancel);
                    btnCancel.setText("Cancel/Reset");

                    Cb.selection2 = btnid;
                    // Every preview starts from a fresh copy of current, so switching targets
                    // never stacks two previewed moves.
                    Cb.next = Cb.cloneArray(Cb.current);
                    int selection2H = Cb.hIndexConvert(Cb.selection2);
                    int selection2V = Cb.vIndexConvert(Cb.selection2);
                    int selectionH = Cb.hIndexConvert(Cb.selection);
                    int selectionV = Cb.vIndexConvert(Cb.selection);

                    // next is still a copy of current here, so this compares the piece on the
                    // source with the piece on the target. An identical piece string turns the tap
                    // into a reselection.
                    if(Cb.current[selectionH][selectionV].equals(Cb.next[selection2H][selection2V])) {
                        Cb.selection = btnid;
                        Cb.selection2 = "00";
                        resetBoardToCurrent();
                    } else {
                        //EN PASSANT
                        if (Cb.current[selectionH][selectionV].substring(0,1).equals("p")) {
                            int es1h = Cb.hIndexConvert(Cb.enemySelection);
                            int es1v = Cb.vIndexConvert(Cb.enemySelection);
                            int es2h = Cb.hIndexConvert(Cb.enemySelection2);
                            int es2v = Cb.vIndexConvert(Cb.enemySelection2);
                            switch (turn) {
                                case "w":

                                    if ( ( (selectionH+1 == es2h) && (selectionV == es2v)) && (es1h==es2h)
                                            && ( es1v==(es2v + 2) ) && Cb.previous[es1h][es1v].equals("pb0")
                                            && (es2v == (selection2V - 1) ) && (selectionH != selection2H) ) Cb.next[es2h][es2v] = "00";

                                    if ( ( (selectionH-1 == es2h) && (selectionV == es2v)) && (es1h==es2h)
                                            && ( es1v==(es2v + 2) ) && Cb.previous[es1h][es1v].equals("pb0")
                                            && (es2v == (selection2V - 1) ) && (selectionH != selection2H) ) Cb.next[es2h][es2v] = "00";
                                    break;
                                case "b":

                                    // Black mirrors white: the enemy pawn stepped up two ranks and
                                    // the target lies one rank below it.
                                    if ( ( (selectionH+1 == es2h) && (selectionV == es2v)) && (es1h==es2h)
                                            && ( es1v==(es2v - 2) ) && Cb.previous[es1h][es1v].equals("pw0")
                                            && (es2v == (selection2V + 1) ) && (selectionH != selection2H) ) Cb.next[es2h][es2v] = "00";

                                    if ( ( (selectionH-1 == es2h) && (selectionV == es2v)) && (es1h==es2h)
                                            && ( es1v==(es2v - 2) ) && Cb.previous[es1h][es1v].equals("pw0")
                                            && (es2v == (selection2V + 1) ) && (selectionH != selection2H) ) Cb.next[es2h][es2v] = "00";
                                    break;
                                default:

                                        Log.wtf(logtag,"chessBoardButtonHandler: EN PASSANT HAS REACHED WTF");
                                    break;
                            }
                        }

                        radioPosition = 0;
                        // A pawn landing on rank 1 or 8 opens a dialog, but the move below is
                        // previewed at once. The OK click later overwrites the target with the
                        // chosen piece, so Knight for white writes "n" + "w" = "nw". End Turn sees
                        // whatever piece is on the target at that moment.
                        if(( (selection2V == 1) || (selection2V == 8) ) && (Cb.current[selectionH][selectionV].substring(0,1).equals("p")) && (turn.equals(playerColor))) {
                            //PROMOTION HANDLING
                            new AlertDialog.Builder(this)
                                    .setTitle("Promotion")
                                    .setSingleChoiceItems(spromote,radioPosition,new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            radioPosition = i;
                                        }
                                    })
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            Cb.next[selection2H][selection2V] = spromote[radioPosition]
                                                    .toString().substring(1,2).toLowerCase()+playerColor;
                                            Cb.next[selectionH][selectionV] = "00";
                                            renderNext();
                                        }
                                    }).create().show();
                        }
                        // An unmoved white king going from e1 to c1 or g1 castles: king and rook
                        // land on c1 and d1, or on g1 and f1, and the corner and e1 are emptied.
                        // Any other king move is a plain move; black does the same on rank 8.
                        if(Cb.current[selectionH][selectionV].equals("kw0")) {
                            if(Cb.selection.equals("e1") && Cb.selection2.equals("c1")) {
                                Cb.next[3][1] = "kw1";
                                Cb.next[4][1] = "rw1";
                                Cb.next[1][1] = "00";
                                Cb.next[5][1] = "00";
                            } else if (Cb.selection.equals("e1") && Cb.selection2.equals("g1")) {
                                Cb.next[7][1] = "kw1";
                                Cb.next[6][1] = "rw1";
                                Cb.next[8][1] = "00";
                                Cb.next[5][1] = "00";
                            } else {
                                Cb.next[selection2H][selection2V] = Cb.next[selectionH][selectionV];
                                Cb.next[selectionH][selectionV] = "00";
                            }
                        } else if(Cb.current[selectionH][selectionV].equals("kb0")) {
                        if(Cb.selection.equals("e8") && Cb.selection2.equals("c8")) {
                            Cb.next[3][8] = "kb1";
                            Cb.next[4][8] = "rb1";
                            Cb.next[1][8] = "00";
                            Cb.next[5][8] = "00";
                        } else if (Cb.selection.equals("e8") && Cb.selection2.equals("g8")) {
                            Cb.next[7][8] = "kb1";
                            Cb.next[6][8] = "rb1";
                            Cb.next[8][8] = "00";
                            Cb.next[5][8] = "00";
                        } else {
                            Cb.next[selection2H][selection2V] = Cb.next[selectionH][selectionV];
                            Cb.next[selectionH][selectionV] = "00";
                        }
                    } else {
                            Cb.next[selection2H][selection2V] = Cb.next[selectionH][selectionV];
                            Cb.next[selectionH][selectionV] = "00";
                        }

                        renderNext();
                    }
                } else {

                    // A tap on an own piece that is not a target restarts the selection from that
                    // piece. An empty square yields "0" here, so it never matches a colour and is
                    // ignored.
                    if(Cb.current[hi][vi].substring(1,2).equals(playerColor)) {
                        resetBoardToCurrent();

                        ivcb[hi][vi].setImageResource(R.drawable.border);
                        Cb.selection = btnid;
                        Cb.selection2 = "00";
                        Cb.possiblemoves = Cb.cloneArrayBoolean( Cb.checkPossibleMove(playerColor,Cb.selection,true,Cb.current) );
                        for(int x = 1; x <= 8; x++) for(int y = 1; y <= 8; y++) {
                            if(Cb.possiblemoves[x][y]) {
                                ChessBoard Cbtemp = new ChessBoard();
                                Cbtemp.current = Cbtemp.cloneArray(Cb.current);
                                int thi = Cb.hIndexConvert(Cb.selection);
                                int tvi = Cb.vIndexConvert(Cb.selection);
                                Cbtemp.current[x][y] = Cbtemp.current[thi][tvi];
                                Cbtemp.current[thi][tvi] = "00";
                                Cb.possiblemoves[x][y] = !Cbtemp.checkSquareCanBeAttacked(
                                        Cbtemp.findKing(turn),
                                        turn );
                            }
                        }

                        renderPossibleMoves();
                    }
                }

            }

        }
    }
    /**
     * Examines the side named by turn, in this order. A missing king ends the game for the other
     * side. If that king is attacked, it records the checking pieces, tests for mate and flashes
     * the CHECK banner. Stalemate is tested last.
     */
    public void checkEndGame() {
        if(Cb.findKing("w").equals("00"))endGame("bk"); else
            if(Cb.findKing("b").equals("00")) endGame("wk");



        resetBackgroundAfterCheckingPiece();
        howmanypiececheckthisking = 0;
        if(Cb.checkSquareCanBeAttacked(Cb.findKing(turn),turn) ) {
            for(int x = 0;x<=16;x++) checkingSquare[x]="";
            int kingPosH=Cb.hIndexConvert(Cb.findKing(turn));
            int kingPosY=Cb.vIndexConvert(Cb.findKing(turn));
            // Each enemy piece's targets are computed without the legality filter. Pawns lose
            // their straight-ahead pushes because those squares are not attacked, and a piece
            // reaching the king's square is recorded as giving check.
            for(int x = 1;x<=8;x++) {
                for (int y = 1; y<=8;y++) {
                    if(Cb.current[x][y].substring(1,2).equals(ChessBoard.oppositeColor(turn)) ) {

                        boolean[][] tempPossibleMoves = Cb.cloneArrayBoolean(
                                Cb.checkPossibleMove(
                                        ChessBoard.oppositeColor(turn),
                                        ChessBoard.hIndexConvertToNotation(x) + Integer.toString(y),
                                        false,
                                        Cb.current ) );
                        if(Cb.current[x][y].substring(0,1).equals("p")) {
                            if(Cb.current[x][y].substring(1,2).equals("w")) {
                                tempPossibleMoves[x][y+1] = false;
                                if((y+2)<9) tempPossibleMoves[x][y+2] = false;
                            } else {
                                tempPossibleMoves[x][y-1] = false;
                                if((y-2)>0) tempPossibleMoves[x][y-2] = false;
                            }
                        }

                        if(tempPossibleMoves[kingPosH][kingPosY]) {
                            checkingSquare[howmanypiececheckthisking] = ChessBoard.hIndexConvertToNotation(x) + Integer.toString(y);
                            howmanypiececheckthisking++;
                        }
                    }
                }
            }
            // Mate is only tested when kingMoveCheck_check returns 1. Each of the side's pieces is
            // tried on every target on a scratch board, and the search stops at the first move
            // that leaves the king unattacked. Finding none ends the game as checkmate for the
            // other side.
            if(Cb.kingMoveCheck_check(Cb.findKing(turn),turn) == 1) {
                boolean isUncheckPossible = false;
                loop:
                for(int x = 1; x <= 8; x++) {
                    for (int y = 1; y <= 8; y++) {
                        if (Cb.current[x][y].substring(1, 2).equals(turn)) {

                            String checkSquare = Cb.hIndexConvertToNotation(x) + Integer.toString(y);
                            ChessBoard Cbtemp = new ChessBoard();
                            boolean[][] tempPossibleMoves = Cbtemp.cloneArrayBoolean(
                                    Cbtemp.checkPossibleMove(
                                            turn,
                                            checkSquare,
                                            false,
                                            Cb.current));
                            for (int xx = 1; xx <= 8; xx++)
                                for (int yy = 1; yy <= 8; yy++) {
                                    if (tempPossibleMoves[xx][yy]) {
                                        Cbtemp.current = Cbtemp.cloneArray(Cb.current);
                                        Cbtemp.current[xx][yy] = Cbtemp.current[x][y];
                                        Cbtemp.current[x][y] = "00";
                                        if ( !(Cbtemp.checkSquareCanBeAttacked(Cbtemp.findKing(turn), turn) ) ) {
                                            isUncheckPossible = true;
                                            break loop;
                                        }
                                    }
                                }
                        }
                    }
                }
                if (!isUncheckPossible) {
                    endGame(ChessBoard.oppositeColor(turn) + "c");
                }
            }
            if(!isGameEnd) {


                Animation animation = new AlphaAnimation(1.0f, 0.0f); // Change alpha from fully visible to invisible
                animation.setDuration(2000);
                animation.setInterpolator(new LinearInterpolator());    // do not alter animation rate
                // The banner fades once per checking piece, 2 seconds each, through a repeat count
                // of checkers minus 1; two checking pieces fade twice over 4 seconds.
                if(howmanypiececheckthisking<=1) animation.setRepeatCount(0);
                animation.setRepeatCount(howmanypiececheckthisking-1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Red when the local side is in check, the other colour when the opponent
                        // is.
                        if (turn.equals(playerColor))
                            checkWarning.setBackgroundColor(Color.parseColor("#ff5252"));
                        else if (turn.equals(ChessBoard.oppositeColor(playerColor)))
                            checkWarning.setBackgroundColor(Color.parseColor("#448aff"));
                    }
                });

                Log.i(logtag, "Check!");
                TextView check = (TextView) findViewById(R.id.checkWarningText);
                check.setText("CHECK!");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkWarning.setVisibility(View.VISIBLE);
                        checkWarning.startAnimation(animation);
                    }
                });
                // End Turn resets howmanypiececheckthisking before this thread runs, so keep this
                // check's count.
                final int checkingPieces = howmanypiececheckthisking;
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(checkingPieces * 2000);
                        } catch (InterruptedException e) {
                            Log.e(logtag, "checkanim: interrupted : " + e);
                        } finally {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    checkWarning.clearAnimation();
                                    checkWarning.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }
                }).start();
            }
            renderCheckingPiece();
        }

            // Stalemate is tested whether or not there is a check and is tagged as a draw with
            // reason s. If an earlier step already ended the game, this call changes nothing.
            if(Cb.checkStalemate(turn)) endGame("ds");

    }
    /**
     * Hands the move to the other side. It flips turn and relabels the header; in hotseat it also
     * flips playerColor and appends the move to the record. It then runs checkEndGame for the new
     * side and resets the buttons. It must run after Cb.current, movesn and the enemy selections
     * hold the new move.
     */
    public void switchTurn() {
        if (turn.equals("w")) {
            turn = "b";
            setupUI();
        }
        else {
            turn = "w";
            setupUI();
        }
        if(gameMode==0) {
            if(playerColor.equals("w")) playerColor = "b";
            else playerColor = "w";
        }
        if(gameMode==0) {
            // The hotseat record joins moves with commas and follows a promotion with '=' and the
            // piece letter: "e2e4,e7e5", then ",a7a8=q". Outside hotseat movementfragment stays
            // empty, so this step leaves the record unchanged.
            if (currentroom.movements.equals(""))
                movementfragment = Cb.enemySelection + Cb.enemySelection2;
            else if (specialMovement.equals(""))
                movementfragment += ","+Cb.enemySelection + Cb.enemySelection2;
            else if (specialMovement.substring(0,1).equals("="))
                movementfragment += "," + Cb.enemySelection + Cb.enemySelection2 + specialMovement;
        }
        // Suffix and fragment are both cleared, so the next move starts with neither.
        specialMovement="";
        currentroom.movements += movementfragment;
        Log.d(logtag,"current Movements : "+currentroom.movements);
        movementfragment = "";
        if(isGameEnd) runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtTimeWhite.clearAnimation();
                txtTimeBlack.clearAnimation();
            }
        });
        checkEndGame();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView movesTextViews;
                if (turn.equals(playerColor))
                    movesTextViews = (TextView) findViewById(R.id.tvmoves);
                else
                    movesTextViews = (TextView) findViewById(R.id.tvmoves);
                movesTextViews.setText(Integer.toString(currentroom.movesn));
                txtTimeBlack.clearAnimation();
                txtTimeWhite.clearAnimation();
            }
        });
        // On the local turn the buttons become Cancel/Reset and End Turn. Otherwise Cancel is
        // disabled, except past 40 moves, where it becomes Propose draw.
        if (turn.equals(playerColor)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnEndTurn.setEnabled(true);
                    btnCancel.setEnabled(true);
                    btnCancel.setBackgroundResource(R.color.colorCancel);


                    btnCancel.setText("Cancel/Reset");
                    btnEndTurn.setBackgroundResource(R.color.colorEndTurn);
                }
            });
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!isGameEnd) btnCancel.setEnabled(false);
                    if (currentroom.movesn > 40) {
                            btnCancel.setEnabled(true);
                            btnCancel.setText("Propose draw");
                            btnCancel.setBackgroundResource(R.color.colorYellow);
                            drawshowable = true;
                    }
                    btnEndTurn.setBackgroundResource(R.color.colorGreyButton);
                }
            });
        }
        // Online only: a sound plays when it becomes the local player's turn, and the player is
        // released when it finishes.
        if(turn.equals(playerColor) && (currentroom.gametype>0)) {
            final MediaPlayer mp = MediaPlayer.create(this, R.raw.demonstrative);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }


    }
    /**
     * Finishes Cb.next for the move in selection and selection2 and returns the record suffix. A
     * moved rook, king or pawn gets its third character set to 1, and an unmoved king's castling
     * move also relocates the rook. A pawn reaching rank 1 or 8 returns '=' plus the letter of the
     * piece now on the target. Every other case returns an empty string.
     */
    public String checkSpecialMove() {
        int selection2H = Cb.hIndexConvert(Cb.selection2);
        int selection2V = Cb.vIndexConvert(Cb.selection2);
        int selectionH = Cb.hIndexConvert(Cb.selection);
        int selectionV = Cb.vIndexConvert(Cb.selection);
        String returnstring = "";
        if(Cb.current[selectionH][selectionV].substring(0,1).equals("r")) {
            // The flag is written on the target square of next, where the preview or the replayed
            // record has already placed the piece.
            Cb.next[selection2H][selection2V] = Cb.next[selection2H][selection2V].substring(0,2)+"1";
        } else if (Cb.current[selectionH][selectionV].substring(0,1).equals("k")) {

            // A king whose flag is already 1 is left unchanged; only an unmoved king can castle
            // here.
            if(Cb.current[selectionH][selectionV].substring(2,3).equals("0")) {
                if(Cb.current[selectionH][selectionV].substring(1,2).equals("w")) {
                    if(Cb.selection.equals("e1") && Cb.selection2.equals("c1")) {
                        Cb.next[3][1] = "kw1";
                        Cb.next[4][1] = "rw1";
                        Cb.next[1][1] = "00";
                        Cb.next[5][1] = "00";
                    } else if (Cb.selection.equals("e1") && Cb.selection2.equals("g1")) {
                        Cb.next[7][1] = "kw1";
                        Cb.next[6][1] = "rw1";
                        Cb.next[8][1] = "00";
                        Cb.next[5][1] = "00";
                    } else Cb.next[selection2H][selection2V] = Cb.next[selection2H][selection2V].substring(0,2)+"1";
                } else if (Cb.current[selectionH][selectionV].substring(1,2).equals("b")) {
                    if(Cb.selection.equals("e8") && Cb.selection2.equals("c8")) {
                        Cb.next[3][8] = "kb1";
                        Cb.next[4][8] = "rb1";
                        Cb.next[1][8] = "00";
                        Cb.next[5][8] = "00";
                    } else if (Cb.selection.equals("e8") && Cb.selection2.equals("g8")) {
                        Cb.next[7][8] = "kb1";
                        Cb.next[6][8] = "rb1";
                        Cb.next[8][8] = "00";
                        Cb.next[5][8] = "00";
                    } else {Cb.next[selection2H][selection2V] = Cb.next[selection2H][selection2V].substring(0,2)+"1"; returnstring = "";}
                }
            }
        } else if (Cb.current[selectionH][selectionV].substring(0,1).equals("p")) {
            if( (selection2V == 1) || (selection2V == 8) ) {
                // The promoted piece keeps its two-character code with no flag appended.
                returnstring = "="+Cb.next[selection2H][selection2V].substring(0,1);
            } else Cb.next[selection2H][selection2V] = Cb.next[selection2H][selection2V].substring(0,2)+"1";

        } else returnstring = "";
        return returnstring;
    }
    /**
     * Blanks all 64 overlay images; the piece images on ibcb are untouched.
     */
    public void clearivcb() {
        for(int x = 1; x <= 8; x++)
            for(int y = 1; y <= 8; y++) {
                ivcb[x][y].setImageResource(R.drawable.blank0);
            }
    }
    /**
     * Blanks the piece images and repaints the squares, light where file plus rank is odd and dark
     * where it is even, so a1 (1+1) is dark.
     */
    public void clearibcb() {

        for(int x = 1; x <= 8; x++)
            for(int y = 1; y <= 8; y++) {
                ibcb[x][y].setImageResource(R.drawable.blank0);
                if (((x+y) % 2) == 1)
                    ibcb[x][y].setBackgroundColor(Color.parseColor("#eeeeee"));
                else
                    ibcb[x][y].setBackgroundColor(Color.parseColor("#616161"));
            }


    }
    /**
     * Paints each recorded checking square red. hi and vi are fresh locals each round, so every
     * posted runnable keeps its own square.
     */
    public void renderCheckingPiece() {
        for(int i=0;i<howmanypiececheckthisking;i++) {
            int hi = Cb.hIndexConvert(checkingSquare[i]);
            int vi = Cb.vIndexConvert(checkingSquare[i]);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ibcb[hi][vi].setBackgroundColor(Color.parseColor("#ff5252"));
                }
            });
        }
    }
    /**
     * Frames the source and target squares of the move stored in enemySelection and
     * enemySelection2, but only after at least one move. Errors from the lookup or drawing are
     * swallowed.
     */
    public void renderLastTurn() {
        if(currentroom.movesn>0) {
            int selectionH = Cb.hIndexConvert(Cb.enemySelection);
            int selectionV = Cb.vIndexConvert(Cb.enemySelection);
            int selection2H = Cb.hIndexConvert(Cb.enemySelection2);
            int selection2V = Cb.vIndexConvert(Cb.enemySelection2);
            try {
                ivcb[selectionH][selectionV].setImageResource(R.drawable.border);
                ivcb[selection2H][selection2V].setImageResource(R.drawable.border);
            } catch (Exception e) {}
        }
    }
    /**
     * Draws current and frames the local side's pieces in blue, using the dark variant on light
     * squares. The last-move frame is drawn after that, so it replaces the blue frame on a shared
     * square.
     */
    public void renderCurrent() {
        for(int x = 1; x <= 8; x++)
            for(int y = 1; y <= 8; y++) {
                ibcb[x][y].setImageResource(getPieceMipmap(Cb.current[x][y]));
            }
        for(int x = 1; x <= 8; x++)
            for(int y = 1; y <= 8; y++)
                if(Cb.current[x][y].substring(1,2).equals(playerColor))
                    if((x+y)%2 == 1) ivcb[x][y].setImageResource(R.drawable.blueborder_dark);
                    else ivcb[x][y].setImageResource(R.drawable.blueborder);
        renderLastTurn();
    }
    /**
     * Shows the preview in next on the piece buttons only; overlays and square colours stay as
     * they were.
     */
    public void renderNext() {
        for(int x = 1; x <= 8; x++)
            for(int y = 1; y <= 8; y++) {
                ibcb[x][y].setImageResource(getPieceMipmap(Cb.next[x][y]));
            }
    }
    /**
     * Updates the header on the UI thread. Online games show the local colour and hotseat shows
     * whose turn it is. The top row turns white or black with the side to move, and the local turn
     * gets a highlighted bar and a toast.
     */
    public void setupUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout topRow = (LinearLayout) findViewById(R.id.topRow);
                txtGameType.setTextColor(Color.parseColor("#757575"));
                txtPlayerColor.setTextColor(Color.parseColor("#757575"));
                if(currentroom.gametype!=0) {
                    if(playerColor.equals("w")) txtPlayerColor.setText("Playing as WHITE");
                    else if (playerColor.equals("b")) txtPlayerColor.setText("Playing as BLACK");
                } else {
                    if(turn.equals("w")) txtPlayerColor.setText("WHITE's Turn");
                    else if (turn.equals("b")) txtPlayerColor.setText("BLACK's Turn");
                }
                if(turn.equals("w")) topRow.setBackgroundColor(Color.parseColor("#ffffff"));
                else if(turn.equals("b")) topRow.setBackgroundColor(Color.parseColor("#000000"));
                if(turn.equals(playerColor)) {
                    findViewById(R.id.DetailsBar).setBackgroundResource(R.color.colorCancel);
                    Toaster("Your turn!");
                } else findViewById(R.id.DetailsBar).setBackgroundResource(R.drawable.gradientdetailbar);
            }
        });
    }
    /**
     * The order sets the dialog choice index. The character at position 1 of each entry,
     * lowercased, is the piece letter written to the board.
     */
    static final CharSequence[] spromote = new CharSequence[] {"(Q)Queen", "(N)Knight", "(B)Bishop", "(R)Rook"};
    /**
     * Maps the first two characters, piece letter and colour, to a drawable; "00" or anything
     * unmatched gives the blank image. The string needs at least two characters for the substring.
     */
    public int getPieceMipmap(String piece) {
        int ret=R.drawable.blank0;
        switch(piece.substring(0,2)) {
            case "bb" : ret=R.drawable.bb; break;
            case "bw" : ret=R.drawable.bw; break;
            case "nb" : ret=R.drawable.nb; break;
            case "nw" : ret=R.drawable.nw; break;
            case "rb" : ret=R.drawable.rb; break;
            case "rw" : ret=R.drawable.rw; break;
            case "kb" : ret=R.drawable.kb; break;
            case "kw" : ret=R.drawable.kw; break;
            case "qb" : ret=R.drawable.qb; break;
            case "qw" : ret=R.drawable.qw; break;
            case "pb" : ret=R.drawable.pb; break;
            case "pw" : ret=R.drawable.pw; break;
        }
        return ret;
    }
    /**
     * Marks every square in possiblemoves, with the light variant on light squares.
     */
    public void renderPossibleMoves() {
        for(int x = 1; x <= 8; x++)
            for(int y = 1; y <= 8; y++)
                if(Cb.possiblemoves[x][y])
                    if((x+y)%2 == 1)
                        ivcb[x][y].setImageResource(R.drawable.select_light);
                    else
                        ivcb[x][y].setImageResource(R.drawable.select);
    }
    /**
     * Posts to the UI thread, so the timer and network threads can call it too.
     */
    public void Toaster(final String str) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
            }
        });

    }
    /**
     * Same as Toaster with the long duration.
     */
    public void LToaster(final String str) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
            }
        });

    }
    /**
     * Starts TcpClient only when no instance is running, then binds to it. The connection callback
     * stores the service, starts listenThread and marks the screen as bound.
     */
    public void StartTCPService() {
        final Intent i = new Intent(this, TcpClient.class);
        ComponentName cn = new ComponentName("vs.shelion.elochess","vs.shelion.elochess.TcpClient");
        i.setComponent(cn);
        i.setPackage("vs.shelion.elochess");
        if(!isMyServiceRunning(TcpClient.class)) startService(i);
        sc = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                TcpClient.LocalBinder binder = (TcpClient.LocalBinder) iBinder;
                tcpClient = binder.getService();
                Log.e(logtag,"Service has been connected!");
                listenThread.start();
                isBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                isBound = false;
            }
        };
        bindService(i,sc,BIND_AUTO_CREATE);
        Log.d(logtag,"Service Binding Complete");
    }
    /**
     * Scans the running services for one whose class name equals serviceClass's name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Polls tcpClient while listenThreadRun is true and handles the server's packets. Heartbeats
     * and errors are skipped, MOVE applies the opponent's move, and ENDGAME and CANCELCOMP end or
     * cancel the game. PROPOSEDRAW asks the player and ELO stores the rating change. While unbound
     * or disconnected the loop keeps cycling without reading.
     */
    public Thread listenThread = new Thread(new Runnable() {
        @Override
        public void run() {
            Log.d(logtag,"TCPGame Thread: Running...");
            try{
                while (listenThreadRun) {
                    if(isBound) {
                        if(tcpClient.isConnected) {
                            try {

                                String str = tcpClient.getMessage();
                                // Both null and "0" mean there is no message to handle.
                                if(str!=null && !str.equals("0")) {
                                    Log.d("TCPGame","Received(values):"+str);

                                    if (str.equals(".hb.")) {
                                        continue; //ignores heartbeat call
                                    } else if (str.startsWith("ERS:")) {
                                        Toaster("Server Error. Please try again later. Err: "+str.substring(5));
                                        Log.e("TCP","Server Error : "+str.substring(5));
                                        continue;
                                    }

                                    final InetPacket receivedIpck = new InetPacket(str);
                                    Log.i("TCP","Response from server"+str);
                                    switch(receivedIpck.tag.toUpperCase()) {
                                        // The MOVE body holds the source and target squares in its
                                        // first four characters, the full move record between <0>
                                        // and <1>, and the mover's clock after <1>.
                                        // "e7e5<0>e2e4,e7e5<1>295" gives selection e7, selection2
                                        // e5, that record and 295 seconds.
                                        case "MOVE": Cb.selection = receivedIpck.str.substring(0,2);
                                            Cb.selection2 = receivedIpck.str.substring(2,4);
                                            currentroom.movements = receivedIpck.str.substring(
                                                    receivedIpck.str.indexOf("<0>")+3,receivedIpck.str.indexOf("<1>"));
                                            Log.d(logtag,"Currentroom.movements: "+currentroom.movements);
                                            final int newtime = Integer.parseInt(receivedIpck.str.substring(
                                                    receivedIpck.str.indexOf("<1>")+3,receivedIpck.str.length()));
                                            // The board is rebuilt by replaying the whole record
                                            // rather than applying the one move. checkSpecialMove
                                            // then marks the moved piece on it before it becomes
                                            // current.
                                            Cb.next = Cb.parsemovement(currentroom.movements);
                                            checkSpecialMove();
                                            Cb.previous = Cb.cloneArray(Cb.current);
                                            Cb.current = Cb.cloneArray(Cb.next);
                                            // When the opponent was the mover, the move becomes
                                            // the last move used for highlighting and en passant.
                                            if(turn.equals(ChessBoard.oppositeColor(playerColor))) {
                                                Cb.enemySelection = Cb.selection;
                                                Cb.enemySelection2 = Cb.selection2;
                                            }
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
                                                }
                                            });
                                            // turn still names the mover here, so the server's
                                            // clock value goes to the side that just moved.
                                            if(turn.equals("b")) {
                                                currentroom.timeleftblack = newtime; }
                                            else { currentroom.timeleftwhite = newtime; }

                                            currentroom.movesn++;
                                            // switchTurn runs on the UI thread after the board
                                            // reset posted above, since both runnables go through
                                            // the same queue.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    switchTurn();
                                                    resetBackgroundAfterCheckingPiece();
                                                    if(currentroom.movesn > 40) {

                                                        btnCancel.setEnabled(true);
                                                        btnCancel.setText("Propose draw");
                                                        btnCancel.setBackgroundResource(R.color.colorYellow);
                                                        drawshowable = true;
                                                    }
                                                }
                                            });
                                            break;
                                        case "ENDGAME":
                                            // "aa" means the competitive game was cancelled, so
                                            // the screen returns to the menu instead of ending the
                                            // game.
                                            if ("aa".equals(receivedIpck.str)) {

                                                LToaster("Your opponent did not accept the game. Competitive game has been canceled. ");
                                                Intent Intent_menu = new Intent(Gameplay.this, MainMenu.class);
                                                Intent_menu.putExtra("playerData", playerData);
                                                Intent_menu.putExtra("offline",offline);
                                                startActivity(Intent_menu); //starting the specified activity
                                                listenThreadRun = false;
                                                finish();
                                            } else if(!endgamereceived) {
                                                endgamereceived = true; // the server already knows: no ENDGAME back
                                                endGame(receivedIpck.str);
                                            }
                                            break;
                                        case "CANCELCOMP":
                                            LToaster("Your opponent did not accept the game. Competitive game has been canceled. ");
                                            Intent Intent_menu = new Intent(Gameplay.this, MainMenu.class);
                                            Intent_menu.putExtra("playerData", playerData);
                                            Intent_menu.putExtra("offline",offline);
                                            startActivity(Intent_menu); //starting the specified activity
                                            listenThreadRun = false;
                                            finish();
                                            break;
                                        case "PROPOSEDRAW":
                                            // The local clock is paused until the player answers.
                                            // Yes ends the game as an agreed draw, which sends
                                            // ENDGAME with "dd"; no resumes the clock.
                                            pauseTimer = true;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new AlertDialog.Builder(Gameplay.this)
                                                            .setTitle("Your opponent proposed a draw.")
                                                            .setMessage("Your opponent has proposed a draw or tie for this game. Do you want to end this game as a tie?" )
                                                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    pauseTimer = false;
                                                                }
                                                            }).setCancelable(false)
                                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface arg0, int arg1) {
                                                                    endGame("dd");
                                                                }
                                                            }).create().show();
                                                }
                                            });

                                            break;
                                        case "ELO":
                                            // The body is white's change, then <|>, then black's
                                            // change, so "12<|>-12" stores +12 and -12 for the
                                            // Result screen.
                                            elochangewhite = Integer.parseInt(receivedIpck.str.substring(0,receivedIpck.str.indexOf("<|>")));
                                            elochangeblack = Integer.parseInt(receivedIpck.str.substring(receivedIpck.str.indexOf("<|>")+3));
                                            elochangeretreived = true;
                                            Log.e(logtag,"ELO UPDATE RETRIEVED");
                                            break;
                                    }
                                }
                            }   catch (Exception e) { Log.e(logtag,"ListenThread: "+e.toString());}
                        }
                    }
                }
            } catch (Exception e) {
                // An exception outside the handling of a single message ends the listener for
                // good.
                Log.e(logtag, "ListenThread: " + e.toString());
            }
        }
    });
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The clock and the listener end with the screen, however it is destroyed.
        isGameEnd = true;
        listenThreadRun = false;
        // Unbinding only drops this screen's connection; the service was started separately and
        // keeps running.
        unbindService(sc);
    }

}
