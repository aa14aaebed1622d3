/*
 * Runs the main menu screen that a logged-in player sees. It shows the player's name, rating and
 * win/lose/draw record, and lets them start competitive matchmaking, create or join password
 * rooms, start hot-seat games, change their name or password, or open their history. On creation
 * it starts and binds the TcpClient service, and the binding callback starts two threads.
 * listenThread polls the service and dispatches each server packet by its tag; eloUpdater keeps
 * requesting a rating refresh until one arrives. Outgoing packets go through send. waitRoomState,
 * room, opponentData and the two run flags are shared between the UI thread and background
 * threads. Every path that leaves for another activity clears both run flags before finish so both
 * loops end.
 */
package vs.shelion.elochess;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MainMenu extends AppCompatActivity {
    //Client Data Objects
    ClientData playerData = new ClientData();
    /**
     * Replaced with a new instance on each ROOMJOK, COMPREADY, COMPSTART or CONT packet, then
     * passed to Gameplay as the opponent.
     */
    ClientData opponentData = new ClientData();
    /**
     * Set by listenThread when an ELOUPDATE reply is handled; eloUpdater checks it on each pass
     * and stops sending requests once it is true.
     */
    volatile boolean eloUpdated = false; //flag on ELOUPDATE responds
    volatile boolean eloUpdaterRun = true; //flag on ELOUPDATE continuous function
    /**
     * Filled from the ROOMCOK payload, shown in the waiting dialog so the player can pass it on,
     * and sent back with CANCELROOM if the player cancels.
     */
    String newroompassword = "";
    /**
     * Sent as the payload of COMPACCEPT and CANCELCOMP from the match-confirmation dialog.
     */
    String roomid = "";

    //UI object
    TextView pName;
    TextView pElo;
    TextView p_wld; //win/lose/draw
    Button btnStartComp;
    Button btnStartHotSeat; //hotseat
    Button btnJoinRoom;
    Button btnCreateRoom; //create room timed
    Button btnCreateRoomNonTimed; //create room non timed
    Button btnStartHotSeatNonTimed; //hotseat non timed
    ImageButton ibLogOut;
    Button btnAbout;
    Button btnChangeName;
    Button btnChangePassword;
    Button btnViewHistory;

    String logtag = "MENU";
    /**
     * Latest count from a CPS packet, shown in the matchmaking wait dialog; reset to 0 when that
     * wait loop ends.
     */
    int playersonline = 0;
    /**
     * Set to 1 by ROOMCOK (own room) and 2 by COMPOK (competitive) before waitingroom runs; it
     * picks the dialog text and which cancel packet is sent.
     */
    int chosengamemode = -1;
    /**
     * Set only after tcpClient has been assigned, so listenThread never reads from the service
     * before the binding callback has stored it.
     */
    volatile boolean isBound = false;
    /**
     * Read from the launch intent; when true, the controls that need the server are hidden and the
     * value is forwarded to hot-seat games.
     */
    boolean offline = false;
    /**
     * A single Room instance that each ROOMJOK, COMPSTART or CONT packet overwrites through save
     * before it is passed to Gameplay.
     */
    final Room room = new Room();
    /**
     * Holds the name typed in the change-name dialog until the server confirms with CHNOK, when it
     * becomes playerData.name.
     */
    private String changename = "";
    /**
     * Activity context used to build dialogs inside listeners and runnables where this would refer
     * to the anonymous class.
     */
    public Context cont = this;
    /**
     * pOP, pNP and pNP2 keep the last old, new and repeated passwords typed. They let the dialog
     * be reopened pre-filled after a validation error or a CHPER reply, and pNP is saved to
     * preferences on CHPOK.
     */
    String pOP = "";
    String pNP = "";
    String pNP2 = "";
    /**
     * The waiting loops poll this value, so writing 0 or -1 from any thread closes the matching
     * dialogs; COMPREADY is acted on only while it is 1.
     */
    volatile int waitRoomState = 0; // 1 waiting, 2 already matched, 0 not waiting, -1 cancelled
    /**
     * Null until onServiceConnected; send keeps retrying while it is still null.
     */
    TcpClient tcpClient;

    //Service binding management begin
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread once bindService succeeds. listenThread loops without reading
        // until isBound turns true, which happens right after tcpClient is stored.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've binded to LocalService, cast the IBinder and get LocalService instance
            TcpClient.LocalBinder binder = (TcpClient.LocalBinder) service;
            tcpClient = binder.getService();
            Log.e(logtag, "Service has been connected!");

            // Each Thread object can be started only once, and these two are fields created with
            // the activity.
            listenThread.start();
            isBound = true;
            eloUpdater.start();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing isBound makes listenThread stop reading from the service while its loop
            // keeps running.
            isBound = false;
        }
    };
    //Service binding management end

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before the layout is set, the process-wide crash handler is wrapped so that any uncaught
        // exception first queues a LOGOUT packet to the server.
        super.onCreate(savedInstanceState);
        // The previous default handler is saved so the crash is still passed on to it after LOGOUT
        // is queued.
        final Thread.UncaughtExceptionHandler oldHandler =
                Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                        send(InetPacket.Assemble("LOGOUT",""));

                        if (oldHandler != null) {
                            oldHandler.uncaughtException(
                                    paramThread,
                                    paramThrowable
                            );
                        } else {
                            // With no earlier handler to delegate to, the process ends with exit
                            // status 2.
                            System.exit(2);
                        }
                    }
                }
        );
        setContentView(R.layout.activity_main_menu);

        // Starting the service here means packets the server sends before binding completes are
        // read only once onServiceConnected starts listenThread.
        StartTCPService();

        //region INITIALIZE UI OBJECT
        pName = findViewById(R.id.playerName);
        pElo = findViewById(R.id.playerElo);
        p_wld = findViewById(R.id.playerwld);
        // The launching activity must supply a ClientData parcel under "playerData" and may supply
        // "offline"; a missing "offline" extra reads as false.
        Bundle data = getIntent().getExtras();
        assert data != null;
        playerData = data.getParcelable("playerData");
        offline = data.getBoolean("offline");
        pName.setText(playerData.name);
        // Example: an elo of 1750 gives "ELO Point: 1750 - Level : Platinum".
        String s_elo = "ELO Point: " + playerData.elo + " - " + eloRank(playerData.elo) ;
        pElo.setText(s_elo);
        String s_wld = "Win/Lose/Draw: " + playerData.win + "/" + playerData.lose + "/" + playerData.draw;
        p_wld.setText(s_wld);
        btnStartComp = findViewById(R.id.startComp);
        ibLogOut = findViewById(R.id.logout);
        btnCreateRoom = findViewById(R.id.startCreateRoom);
        btnStartHotSeat = findViewById(R.id.startHotSeatOffline);

        //non timed
        btnCreateRoomNonTimed = findViewById(R.id.startCreateRoomNonTimed);
        btnStartHotSeatNonTimed = findViewById(R.id.startHotSeatOfflineNonTimed);

        btnJoinRoom = findViewById(R.id.joinRoom);
        btnAbout = findViewById(R.id.btnAbout);
        btnChangeName = findViewById(R.id.btnChangeName);
        btnChangePassword = findViewById(R.id.btnChangePassword);
        btnViewHistory = findViewById(R.id.btnHistoryViewer);
        //endregion

        LToaster("Welcome to EloChess, " + playerData.name + "!");

        //region UI EVENTS
        if(!offline) {
            // Online only: the competitive button fades from full to half opacity over one second
            // and back, so each full pulse lasts two seconds, indefinitely.
            Animation animation = new AlphaAnimation(1, 0.5f); // Change alpha from fully visible to half visible
            animation.setDuration(1000); // duration - one second
            animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
            animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
            animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in
            btnStartComp.startAnimation(animation);
        }
        else {
            // Offline mode hides the buttons that send packets to the server; the hot-seat, about,
            // history and password buttons stay visible.
            btnStartComp.setVisibility(View.GONE);
            btnCreateRoom.setVisibility(View.GONE);
            btnJoinRoom.setVisibility(View.GONE);
            btnCreateRoomNonTimed.setVisibility(View.GONE);
            ibLogOut.setVisibility(View.GONE);
            btnChangeName.setVisibility(View.GONE);
        }
        // Confirming logout only sends LOGOUT; the switch to the Login screen happens when the
        // server's LOGOUT reply reaches listenThread.
        ibLogOut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(MainMenu.this)
                        .setTitle("Log out")
                        .setMessage("Are you sure you want to log out?")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0, int arg1) {
                                send(InetPacket.Assemble("LOGOUT",""));
                            }
                        }).create().show();
            }
        });
        btnStartComp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Enters competitive matchmaking under the player's username; a COMPOK reply opens
                // the searching dialog through waitingroom.
                send(InetPacket.Assemble("COMP",playerData.username));
            }
        });
        btnViewHistory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaving for history stops both background loops and finishes the menu, so it is
                // not left on the back stack.
                Intent i = new Intent(MainMenu.this, History.class);
                i.putExtra("playerData",playerData);
                startActivity(i);
                listenThreadRun = false;
                eloUpdaterRun = false;
                finish();
            }
        });
        btnStartHotSeat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Timed hot-seat game: both sides use the local player's data, the player starts
                // as white, and a fresh Room marked timed carries no server state.
                boolean playerColorIsBlack = false; //default, player is white
                Intent i = new Intent(MainMenu.this, Gameplay.class);
                i.putExtra("playerData",playerData);
                // The same player data fills both seats because both sides play on this one
                // device.
                i.putExtra("opponentData",playerData);
                i.putExtra("playerColor", playerColorIsBlack);
                i.putExtra("offline", offline);
                Room temp = new Room();
                temp.timed = true;
                i.putExtra("room", temp);
                startActivity(i);
                listenThreadRun = false;
                eloUpdaterRun = false;
                finish();
            }
        });
        btnCreateRoom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Asks the server for a timed room; the ROOMCOK reply carries the room password
                // and opens the waiting dialog.
                send(InetPacket.Assemble("ROOMC", ""));
            }
        });
        btnStartHotSeatNonTimed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean playerColorIsBlack = false; //default, player is white
                Intent i = new Intent(MainMenu.this, Gameplay.class);
                i.putExtra("playerData",playerData);
                i.putExtra("opponentData",playerData);
                i.putExtra("playerColor", playerColorIsBlack);
                // Only the non-timed hot-seat path adds a gameMode extra, here 0.
                i.putExtra("gameMode", 0);
                i.putExtra("offline", offline);
                Room temp = new Room();
                temp.timed = false;
                i.putExtra("room", temp);
                startActivity(i);
                listenThreadRun = false;
                eloUpdaterRun = false;
                finish();
            }
        });
        btnJoinRoom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                joinRoom();
            }
        });
        btnCreateRoomNonTimed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same flow as the timed room, but asks for a room without a clock.
                send(InetPacket.Assemble("ROOMCXT", ""));
            }
        });
        btnAbout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(MainMenu.this, About.class);
                startActivity(i);
            }
        });
        btnChangeName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeName();
            }
        });
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the password dialog with empty fields and the normal title.
                changePassword("","","","Change Password");
            }
        });

        //endregion

    }

    /**
     * Asks for a new display name and sends it as CHN with the payload "username<|>newName". For
     * example, username "u1" and input "Bob" send "u1<|>Bob". playerData.name changes only when
     * CHNOK arrives.
     */
    public void changeName(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Change Name to...");

        // Set up the input
        final EditText input = new EditText(this);
        // Specify the type of input expected;
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored in a field so the CHNOK handler can later apply and announce the exact
                // name that was requested.
                changename = input.getText().toString();
                if(!changename.isEmpty()){
                    // An empty entry sends nothing and the dialog simply closes.
                    send(InetPacket.Assemble("CHN",playerData.username+"<|>"+changename));
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
    /**
     * Shows a three-field password dialog pre-filled from the arguments, so it can be rebuilt with
     * the user's earlier input. The checks run in order: any empty field, then a new password
     * under six characters, then a mismatch between the new entries. Each failure shows an error
     * whose OK or cancel calls this method again with the typed values. Valid input sends CHP with
     * "old<|>new". A CHPER reply also reopens the dialog through this method.
     */
    public void changePassword(String tOP, String tNP, String tNP2, String errorTitle){
        final Context context = cont;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(errorTitle);

        // The three fields are stacked vertically in one layout because the dialog holds a single
        // custom view.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText oldPassword = new EditText(context);
        oldPassword.setHint("Enter Old Password");
        oldPassword.setText(tOP);
        oldPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        layout.addView(oldPassword);


        final EditText newPassword = new EditText(context);
        newPassword.setHint("Enter New Password");
        newPassword.setText(tNP);
        newPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        layout.addView(newPassword);

        final EditText newPassword2 = new EditText(context);
        newPassword2.setHint("Repeat New Password");
        newPassword2.setText(tNP2);
        newPassword2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        layout.addView(newPassword2);

        // Not cancelable by back or an outside tap, so only OK or Cancel closes it.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // The three entries are copied to fields before validation, so the error dialogs
                // and the CHPER handler can rebuild the form with them.
                pOP = oldPassword.getText().toString();
                pNP = newPassword.getText().toString();
                pNP2 = newPassword2.getText().toString();
                // An empty field is checked first, so an all-empty form reports "fill all the
                // field" rather than a length error.
                if(pOP.isEmpty() || pNP.isEmpty() || pNP2.isEmpty())
                    new AlertDialog.Builder(MainMenu.this)
                            .setTitle("Error")
                            .setMessage("Please fill all the field")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    changePassword(pOP, pNP, pNP2,"Change Password");
                                    arg0.dismiss();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    changePassword(pOP, pNP, pNP2,"Change Password");
                                    dialogInterface.dismiss();
                                }
                            }).create().show();
                else if(pNP.length()<6 || pNP.length()<6)
                    new AlertDialog.Builder(MainMenu.this)
                            .setTitle("Error")
                            .setMessage("Password must be at least 6 characters")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    changePassword(pOP, pNP, pNP2,"Change Password");
                                    arg0.dismiss();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    changePassword(pOP, pNP, pNP2,"Change Password");
                                    dialogInterface.dismiss();
                                }
                            }).create().show();
                else if(!pNP.equals(pNP2))
                    new AlertDialog.Builder(MainMenu.this)
                            .setTitle("Error")
                            .setMessage("New Password does not match")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    changePassword(pOP, pNP, pNP2,"Change Password");
                                    arg0.dismiss();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    changePassword(pOP, pNP, pNP2,"Change Password");
                                    dialogInterface.dismiss();
                                }
                            }).create().show();

                else
                    send(InetPacket.Assemble("CHP",pOP+"<|>"+pNP));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.setView(layout);
        builder.show();
    }

    /**
     * Prompts for a room password and sends it upper-cased as ROOMJ; for example "ab12c" is sent
     * as "AB12C". An empty entry sends nothing. A ROOMJOK reply starts the game.
     */
    public void joinRoom(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Input room password:");

        // Set up the input
        final EditText input = new EditText(this);
        // Specify the type of input expected;
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getText is read twice, once for the check and once for the payload; both reads
                // come from the same field before the dialog closes.
                if(!input.getText().toString().isEmpty()){
                    send(InetPacket.Assemble("ROOMJ",input.getText().toString().toUpperCase()));
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    //region Service Managements
    public void StartTCPService(){
        // The explicit component and package tie the intent to this app's own TcpClient class.
        Intent intent = new Intent(this, TcpClient.class);
        ComponentName componentName = new ComponentName("vs.shelion.elochess", "vs.shelion.elochess.TcpClient");
        intent.setComponent(componentName);
        intent.setPackage("vs.shelion.elochess");

        // startService runs only when the service is not already running, so it keeps running
        // independently of the binding. bindService runs either way, and BIND_AUTO_CREATE creates
        // the service if needed.
        if(!isMyServiceRunning(TcpClient.class))
            startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(logtag, "Service Binding Complete");
    }
    /**
     * Walks every running service reported by ActivityManager and returns true on the first whose
     * class name matches; it returns false if none does.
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
     * Maps a rating to a level label using inclusive lower bounds checked from the top. For
     * example, 2400 gives Grandmaster, 500 gives Silver, 499 gives Bronze, and any negative value
     * falls through to Bronze.
     */
    public String eloRank(int elo){
        return elo>=2500 ? "Level : Champion"
                : elo>=2400 ? "Level : Grandmaster"
                : elo>=2200 ? "Level : Master"
                : elo>=2000 ? "Level : Elite"
                : elo>=1500 ? "Level : Platinum"
                : elo>=1000 ? "Level : Gold"
                : elo>= 500 ? "Level : Silver"
                : "Level : Bronze";

    }
    /**
     * Posts the toast to the UI thread so listenThread and other background threads can call it
     * directly; LToaster does the same with a long duration.
     */
    public void Toaster(final String str){
        MainMenu.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
            }
        });
    }
    public void LToaster(final String str){
        MainMenu.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
            }
        });
    }
    //endregion

    //region Threads
    public Thread eloUpdater = new Thread(new Runnable() {
        // Sends ELOUPDATE every four seconds until a reply sets eloUpdated or an exit path clears
        // eloUpdaterRun. An interrupted sleep is only logged and the loop goes on.
        @Override
        public void run() {
            while(eloUpdaterRun && !eloUpdated){
                send(InetPacket.Assemble("ELOUPDATE",""));
                try{
                    Thread.sleep(4000);
                }
                catch (Exception ex){
                    Log.e(logtag,"eloretreiver : "+ex.toString());
                }
            }
        }
    });
    /**
     * Each call starts its own thread, so two quick calls are not ordered with respect to each
     * other by this code. The thread retries at once, with no pause, until sendMessage returns
     * normally. Before binding, tcpClient is null and the call throws NullPointerException, so
     * that retry continues until onServiceConnected stores the service.
     */
    public void send(final String s)
    {
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                boolean sent = false;
                while(!sent) {
                    try {
                        tcpClient.sendMessage(s);
                        sent = true;
                    } catch (NullPointerException e) {
                        Log.e(logtag, "SendThread: Null Pointer Exception: " + e.toString());
                    } catch (Exception ex) {
                        Log.e(logtag, "SendThread: Exception " + ex.toString());
                    }
                }
            }
        });
        sendThread.start();
    }
    /**
     * Cleared by every path that leaves the menu, and by onDestroy, so the receive loop below
     * ends.
     */
    volatile boolean listenThreadRun = true;
    /**
     * Polls the service for text messages and handles each one on this background thread. UI
     * changes are posted to the main thread, and activity switches are started directly from here.
     */
    public Thread listenThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while(listenThreadRun){
                try {
                    // While unbound or disconnected, the loop spins without sleeping until the
                    // service is ready again.
                    if(isBound && tcpClient.isConnected){
                        String inloopmsg = tcpClient.getMessage();
                        // A null message or the string "0" is treated as nothing received and
                        // skipped.
                        if(inloopmsg != null && !inloopmsg.equals("0")){
                            Log.d("TCPMenu", "Received(values):" + inloopmsg);
                            // ".hb." packets are skipped here and never reach the tag switch.
                            if(inloopmsg.equals(".hb."))
                                continue;
                            // Text starting with "ERS:" is a server error that ends this thread.
                            // The toast and log show the text from the sixth character on, and
                            // eloUpdater is stopped too.
                            if(!inloopmsg.startsWith("ERS:")){//msg received is not a server error
                                final InetPacket receivedIpck = new InetPacket(inloopmsg);
                                Log.i("TCP","Response from server:"+inloopmsg);
                                // Tags are upper-cased before matching, so "cps" and "CPS" take
                                // the same branch; unknown tags fall through with no action.
                                switch (receivedIpck.tag.toUpperCase()){
                                    case "CPS": // CURRENT PLAYERS ONLINE
                                        // A non-numeric count throws NumberFormatException, which
                                        // the outer catch logs before the loop continues.
                                        playersonline = Integer.parseInt(receivedIpck.str);
                                        break;
                                    case "ELOUPDATE":
                                        // The new rating is stored, the label is refreshed on the
                                        // UI thread, and the flag stops eloUpdater.
                                        playerData.elo = Integer.parseInt(receivedIpck.str);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String s_elo = "ELO Point: " + playerData.elo + " - " + eloRank(playerData.elo) ;
                                                pElo.setText(s_elo);
                                            }
                                        });
                                        eloUpdated = true;
                                        break;
                                    case "ROOMCOK":
                                        // Mode 1 makes the waiting dialog show this password and
                                        // send CANCELROOM if the player cancels.
                                        newroompassword = receivedIpck.str;
                                        chosengamemode = 1;
                                        waitingroom();
                                        break;
                                    case "CANCELCOMP":
                                        waitRoomState = 0;
                                        break;
                                    case "ROOMJOK":
                                        waitRoomState = 0;
                                        // The payload holds the room data, then the five-character
                                        // separator "<|||>", then the opponent data; the +5 skips
                                        // the separator. For "R<|||>O", the room gets "R" and the
                                        // opponent "O". With no separator, substring throws and
                                        // the outer catch logs the packet.
                                        room.save(receivedIpck.str.substring(0,receivedIpck.str.indexOf("<|||>")));
                                        opponentData = new ClientData();
                                        opponentData.save(receivedIpck.str.substring(receivedIpck.str.indexOf("<|||>")+5,receivedIpck.str.length()));
                                        SystemClock.sleep(1000);
                                        Intent i = new Intent(MainMenu.this, Gameplay.class);
                                        i.putExtra("playerData",playerData);
                                        i.putExtra("opponentData",opponentData);
                                        // The player's colour comes from comparing the room's
                                        // black-player username with the local username; anything
                                        // else means white.
                                        if(room.playerblack.equals(playerData.username))
                                            i.putExtra("playerColorIsBlack", true);
                                        else
                                            i.putExtra("playerColorIsBlack", false);
                                        i.putExtra("continue",false);
                                        i.putExtra("isSpectate", false);
                                        i.putExtra("room",room);
                                        startActivity(i);
                                        listenThreadRun = false;
                                        eloUpdaterRun = false;
                                        finish();
                                        break;
                                    case "COMPOK": // response of joining competitive
                                        // Mode 2 makes waitingroom show the online count and send
                                        // CANCELCOMP with room.roomid on cancel.
                                        chosengamemode = 2;
                                        waitingroom();
                                        break;
                                    // Runs on the UI thread and acts only while waitRoomState is
                                    // 1, so a COMPREADY arriving after the player cancelled, or a
                                    // second one, is ignored. Setting the state to 2 ends the
                                    // searching loop, which then closes its dialog.
                                    case "COMPREADY": //both players has been found
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(waitRoomState == 1) {
                                                    waitRoomState = 2;

                                                    // Built fresh, because opponentData may still hold
                                                    // an earlier opponent.
                                                    opponentData = new ClientData();
                                                    opponentData.save(receivedIpck.str);

                                                    //region elo status changes upon winning of losing 1 = win, 0.5 = draw, 0 = lose
                                                    int KFactorOpponent, KFactorPlayer;
                                                    if (opponentData.elo >= 2400 || opponentData.elo >= 1500)
                                                        KFactorOpponent = 10;
                                                    else
                                                        KFactorOpponent = 25;
                                                    // The player's K-factor is 10 from 2400 up, 15 from
                                                    // 1500 up and 25 below that.
                                                    if (playerData.elo >= 2400)
                                                        KFactorPlayer = 10;
                                                    else if (playerData.elo >= 1500)
                                                        KFactorPlayer = 15;
                                                    else
                                                        KFactorPlayer = 25;
                                                    // Expected score uses the Elo logistic formula 1 /
                                                    // (1 + 10^((opponent - player) / 400)). Example:
                                                    // player 1600 against opponent 1800 gives a
                                                    // difference of 200, 10^0.5 ≈ 3.162, and an expected
                                                    // score of about 0.240.
                                                    double expectedScorePlayer = 1 /
                                                            (1 +
                                                                    Math.pow(10,
                                                                            ((double) (opponentData.elo - playerData.elo) / 400)
                                                                    )
                                                            );
                                                    double expectedScoreOpponent = 1 /
                                                            (1 +
                                                                    Math.pow(10,
                                                                            ((double) (opponentData.elo - playerData.elo) / 400)
                                                                    )
                                                            );
                                                    // The stake is K times (result minus expected),
                                                    // rounded away from zero. Continuing the example
                                                    // with K = 15: a win gives 15 × 0.760 = 11.4, which
                                                    // becomes +12, and a loss gives 15 × -0.240 = -3.6,
                                                    // which becomes -4, shown as "lose 4".
                                                    int elowin = (int) rounding(KFactorPlayer * (1 - expectedScorePlayer));
                                                    int elolose = (int) rounding(KFactorPlayer * (0 - expectedScorePlayer));
                                                    final int felowin = elowin,felolose = elolose;
                                                    //endregion
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(cont);
                                                    builder.setTitle("Ready.");
                                                    builder.setMessage("Your opponent:\n"
                                                            + opponentData.name
                                                            + "\n"
                                                            + "You will gain " + Integer.toString(elowin) + " ELO Point if you win or "
                                                            + "lose " + Integer.toString(-elolose) + " ELO Point if you lose"
                                                            + "\nAccept this match?");
                                                    // Declining tells the server and sets the state to
                                                    // 0. That ends the countdown thread without the
                                                    // cancelled toast.
                                                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            send(InetPacket.Assemble("CANCELCOMP", roomid));
                                                            waitRoomState = 0;
                                                        }
                                                    });
                                                    // Not cancelable, so only Yes, No or the countdown
                                                    // can close the confirmation.
                                                    builder.setCancelable(false);
                                                    // Accepting keeps the state at 2 and shows a spinner
                                                    // until the opponent also accepts. COMPSTART sets
                                                    // the state to 0, and otherwise the countdown thread
                                                    // below ends the wait after its 20-second limit.
                                                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface arg0, int arg1) {
                                                            send(InetPacket.Assemble("COMPACCEPT", roomid));
                                                            waitRoomState = 2;

                                                            final ProgressDialog waitingDialog = new ProgressDialog(MainMenu.this);
                                                            waitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                            waitingDialog.setIndeterminate(true);
                                                            waitingDialog.setCancelable(false);
                                                            waitingDialog.setMessage("Waiting for opponent to accept...");
                                                            waitingDialog.setCancelable(false);
                                                            waitingDialog.show();
                                                            // Closes the spinner once the state leaves 2. Its
                                                            // own 25-second check uses whole seconds, so it
                                                            // fires only after 26 full seconds, later than the
                                                            // countdown's limit.
                                                            Thread acceptCount = new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    String timeremaining="";
                                                                    double elapsedSeconds;
                                                                    long tStart = System.currentTimeMillis();
                                                                    long tEnd = System.currentTimeMillis();
                                                                    long tDelta;//tend - tstart
                                                                    // elapsedSeconds comes from long division by 1000,
                                                                    // so it moves in whole steps such as 0.0, 1.0 and
                                                                    // 2.0.
                                                                    while(waitRoomState == 2)
                                                                    {
                                                                        tEnd = System.currentTimeMillis();
                                                                        tDelta = tEnd - tStart;
                                                                        elapsedSeconds = tDelta / 1000;
                                                                        if(20-elapsedSeconds<0)
                                                                            timeremaining = "0";
                                                                        else
                                                                            timeremaining = Double.toString(20-elapsedSeconds);
                                                                        if(25-elapsedSeconds<0)
                                                                            waitRoomState = 0;
                                                                        SystemClock.sleep(200);
                                                                    }
                                                                    waitingDialog.dismiss();
                                                                }
                                                            });
                                                            acceptCount.start();
                                                        }
                                                    });
                                                    // The dialog is kept in a final variable so the
                                                    // countdown thread can rewrite its message and
                                                    // dismiss it.
                                                    final AlertDialog matchingDialog = builder.create();
                                                    matchingDialog.show();

                                                    // Counts down the acceptance window while the state
                                                    // is 2 and refreshes the message every 200 ms. It
                                                    // exits when the state changes or, after 21 whole
                                                    // seconds, when it sets -1 and sends CANCELCOMP.
                                                    // Leaving with -1 shows "Competitive game
                                                    // cancelled."; leaving with 0 (declined, or
                                                    // COMPSTART) closes the dialog quietly.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            String timeremaining="";
                                                            double elapsedSeconds;
                                                            long tStart = System.currentTimeMillis();
                                                            long tEnd = System.currentTimeMillis();
                                                            long tDelta;//tend - tstart
                                                            boolean accepttimeout = false;
                                                            // At 20,999 ms elapsed, 20 - 20 is not below zero,
                                                            // so "0.0" is shown; at 21,000 ms the timeout fires.
                                                            while(waitRoomState == 2)
                                                            {
                                                                tEnd = System.currentTimeMillis();
                                                                tDelta = tEnd - tStart;
                                                                elapsedSeconds = tDelta / 1000;
                                                                if(20-elapsedSeconds<0)
                                                                    timeremaining = "0";
                                                                else
                                                                    timeremaining = Double.toString(20-elapsedSeconds);

                                                                final String s = timeremaining;
                                                                MainMenu.this.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        matchingDialog.setMessage("Your opponent:\n"
                                                                                + opponentData.name
                                                                                + " ("
                                                                                + eloRank(opponentData.elo)
                                                                                + ")"
                                                                                + "\n"
                                                                                + "You will gain " + Integer.toString(felowin) + " ELO Point if you win or "
                                                                                + "lose " + Integer.toString(-felolose) + " ELO Point if you lose."
                                                                                + "\nAccept in "+s  + " seconds");
                                                                    }
                                                                });
                                                                if(20-elapsedSeconds<0) {
                                                                    accepttimeout = true;
                                                                    waitRoomState = -1;
                                                                }
                                                                SystemClock.sleep(200);
                                                            }
                                                            // A timeout sends CANCELCOMP here, after the loop,
                                                            // so the server is told exactly once.
                                                            if(accepttimeout){
                                                                send(InetPacket.Assemble("CANCELCOMP", roomid));
                                                                waitRoomState = -1;
                                                            }
                                                            if(waitRoomState == -1){
                                                                Toaster("Competitive game cancelled.");
                                                            }
                                                            matchingDialog.dismiss();
                                                        }
                                                    }).start();
                                                }
                                            }
                                        });
                                        break;
                                    case "COMPSTART":
                                        // Same "room<|||>opponent" payload as ROOMJOK. Setting the
                                        // state to 0 ends any searching or acceptance loop so its
                                        // dialog closes.
                                        room.save(receivedIpck.str.substring(0,receivedIpck.str.indexOf("<|||>")));
                                        opponentData = new ClientData();
                                        opponentData.save(receivedIpck.str.substring(receivedIpck.str.indexOf("<|||>")+5,receivedIpck.str.length()));
                                        waitRoomState = 0;

                                        Intent i2 = new Intent(MainMenu.this, Gameplay.class);
                                        i2.putExtra("playerData",playerData);
                                        i2.putExtra("opponentData",opponentData);
                                        if(room.playerblack.equals(playerData.username)){
                                            i2.putExtra("playerColorIsBlack", true);
                                        }
                                        else
                                            i2.putExtra("playerColorIsBlack", false);
                                        i2.putExtra("continue",false);
                                        i2.putExtra("isSpectate", false);
                                        i2.putExtra("room",room);
                                        startActivity(i2);
                                        listenThreadRun = false;
                                        eloUpdaterRun = false;
                                        finish();
                                        break;
                                    case "COMPBAN": //competitive banned
                                        // The ban end is shown exactly as the server sent it.
                                        Toaster("You are banned from competitive until :"+receivedIpck.str);
                                        break;
                                    case "WPS":
                                        Toaster(receivedIpck.str);
                                        break;
                                    case "CHNOK"://name change ok
                                        // The toast is built before playerData.name changes, so it
                                        // shows both the old and the new name.
                                        Toaster("Your name has been changed from '"+playerData.name+"' to '"+changename+"' successfully!");
                                        playerData.name = changename;

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pName.setText(playerData.name);
                                            }
                                        });
                                        break;
                                    case "CHPOK"://password change ok
                                        try{
                                            Toaster("Your password has been changed successfully!");
                                            // If the login screen stored credentials ("save" is
                                            // true in these preferences), the saved password is
                                            // replaced with the new one. Any exception here is
                                            // only logged.
                                            SharedPreferences LoginPref = getSharedPreferences("EloChessLogin",Context.MODE_PRIVATE);
                                            if(LoginPref.getBoolean("save",false)){//if save = true, we need to access prefs and edit the password
                                                SharedPreferences.Editor Ed = getSharedPreferences("EloChessLogin",Context.MODE_PRIVATE).edit();
                                                Ed.putString("Psw", pNP);
                                                Ed.apply();
                                            }

                                        }catch (Exception ee){
                                            Log.e(logtag,"MainMenu: CHPOK: Error: "+ee.toString());
                                        }
                                        break;
                                    case "CHPER"://password change error
                                        // Shows the server's reason, then reopens the password
                                        // dialog on the UI thread with the previous entries.
                                        Toaster(receivedIpck.str);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                changePassword(pOP,pNP,pNP2,"Change Password");
                                            }
                                        });
                                        break;
                                    case "CONT" : //continue : Player possibly quit abruptly
                                            // The server reports an unfinished game, in the same
                                            // "room<|||>opponent" format. Yes resumes it in
                                            // Gameplay with continue set to true; No sends FORFEIT
                                            // for that room id.
                                            room.save(receivedIpck.str.substring(0,receivedIpck.str.indexOf("<|||>")));
                                            opponentData = new ClientData();
                                            opponentData.save(receivedIpck.str.substring(receivedIpck.str.indexOf("<|||>")+5,receivedIpck.str.length()));
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new AlertDialog.Builder(MainMenu.this)
                                                            .setTitle("Existing game found.")
                                                            .setMessage("Do you want to continue the game? Clicking no will forfeit the game.")
                                                            .setCancelable(false)
                                                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    send(InetPacket.Assemble("FORFEIT", room.roomid));
                                                                }
                                                            })
                                                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface arg0, int arg1)
                                                                {
                                                                    Intent i = new Intent(MainMenu.this, Gameplay.class);
                                                                    i.putExtra("playerData",playerData);
                                                                    i.putExtra("opponentData",opponentData);
                                                                    if(room.playerblack.equals(playerData.username)){
                                                                        i.putExtra("playerColorIsBlack", true);
                                                                    }
                                                                    else
                                                                        i.putExtra("playerColorIsBlack", false);
                                                                    i.putExtra("continue",true);
                                                                    i.putExtra("isSpectate", false);
                                                                    i.putExtra("room",room);
                                                                    startActivity(i);
                                                                    listenThreadRun = false;
                                                                    eloUpdaterRun = false;
                                                                    finish();
                                                                }
                                                            }).create().show();
                                                }
                                            });

                                        break;
                                    case "LOGOUT" :
                                        // The server's LOGOUT reply sends the player back to the
                                        // login screen and ends both loops.
                                        Intent i3 = new Intent(MainMenu.this, Login.class);
                                        startActivity(i3);
                                        listenThreadRun = false;
                                        eloUpdaterRun = false;
                                        finish();
                                        break;
                                    case "ERS": //error handling
                                        // This is the tag form of an error and leaves the thread
                                        // running, unlike messages with the "ERS:" prefix.
                                        Toaster("Server Error. Please try again later. Err: " + receivedIpck.str);
                                        break;
                                }
                            }
                            else{
                                Toaster("Server Error. Please try again later. Err: " + inloopmsg.substring(5));
                                Log.e("TCP","Server Error : " + inloopmsg.substring(5));
                                eloUpdaterRun = false;
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception in one pass, such as a parse or substring failure, is logged
                    // and the loop carries on with the next message.
                    Log.e(logtag,"ListenThread: "+e.toString());
                }
            }
        }
    });
    //endregion

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flags end both loops, and unbinding releases this activity's connection to the
        // service. The service itself was started separately and is not stopped here.
        listenThreadRun = false;
        eloUpdaterRun = false;
        unbindService(serviceConnection);
    }
    @Override
    public void onBackPressed() {
        // Quitting needs confirmation; Yes queues LOGOUT, then closes the menu and stops both
        // loops.
        new AlertDialog.Builder(this)
                .setTitle("Really quit?")
                .setMessage("Are you sure you want to quit?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        send(InetPacket.Assemble("LOGOUT",""));
                        MainMenu.super.onBackPressed();
                        listenThreadRun = false;
                        eloUpdaterRun = false;
                        finish();
                    }
                }).create().show();
    }
    /**
     * Called from listenThread, so all dialog work is posted to the UI thread. The state is set to
     * 1 first, which lets the timer loop run. A spinner dialog is built whose text and Cancel
     * action depend on chosengamemode, and the loop refreshes the text every 50 ms. It closes once
     * anything changes waitRoomState: Cancel, COMPREADY, ROOMJOK, COMPSTART or CANCELCOMP.
     */
    public void waitingroom()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set on the UI thread before the timer thread starts, so its loop condition is
                // already true on its first check.
                waitRoomState = 1;

                final ProgressDialog myDialog = new ProgressDialog(MainMenu.this);
                myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                myDialog.setIndeterminate(true);
                myDialog.setCancelable(false);
                if(chosengamemode == 1){
                    myDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            send(InetPacket.Assemble("CANCELROOM", newroompassword));
                            waitRoomState = 0;
                            dialog.dismiss();
                        }});
                }
                else if(chosengamemode == 2){
                    myDialog.setMessage("Searching for player...");
                    myDialog.setCancelable(false);
                    myDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Competitive cancel sends the id currently held in the shared room,
                            // which may come from an earlier game.
                            send(InetPacket.Assemble("CANCELCOMP", room.roomid));
                            waitRoomState = 0;
                            dialog.dismiss();
                        }});
                }
                myDialog.show();
                // Measures wait time from when the dialog is shown and pushes the updated message
                // to the UI thread on each pass.
                Thread waitingroomthread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long tStart = System.currentTimeMillis();
                        long tEnd = System.currentTimeMillis();
                        long tDelta;//tend - tstart
                        while(waitRoomState == 1)
                        {
                            tEnd = System.currentTimeMillis();
                            tDelta = tEnd - tStart;
                            // Unlike the acceptance countdown, this divides by 1000.0, so the
                            // shown wait time is fractional; 1234 ms shows as 1.234.
                            final double elapsedSeconds = tDelta / 1000.0;
                            MainMenu.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    if(chosengamemode == 2)
                                        myDialog.setMessage("Searching for players...\nPlayers online : "+Integer.toString(playersonline)+"\nWait Time: '"+Double.toString(elapsedSeconds)+"'");
                                    else
                                        myDialog.setMessage("Give this password to your friend to join your room: '"+newroompassword+"'"
                                                +"\nWait Time: "+Double.toString(elapsedSeconds)+" seconds");
                                }
                            });
                            try{SystemClock.sleep(50);}catch(Exception ex){Log.e(logtag,ex.toString());}
                        }
                        // The online count is cleared so the next search starts from 0 until a new
                        // CPS packet arrives.
                        playersonline =0;
                        myDialog.dismiss();

                    }
                });
                waitingroomthread.start();
            }
        });
    }
    /**
     * Rounds away from zero: 11.4 gives 12, -3.6 gives -4, and 0 stays 0 through floor. A non-zero
     * rating change therefore always moves by at least one point.
     */
    public double rounding(double val)
    {
        return ((val)>0 ? Math.ceil(val):Math.floor(val));
    }
}
