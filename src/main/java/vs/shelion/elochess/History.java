/*
 * Shows up to ten of the player's finished games in a list and opens a chosen one in
 * HistoryViewer. onCreate fills ten empty FinishedMatch slots and starts or binds the TcpClient
 * service. Once the service connects, an "RETHST" request is sent and a background thread begins
 * polling for replies. Each "HST" reply is parsed into the first empty slot, and the list is
 * refreshed on the UI thread; the polling thread, the adapter and the click handler all share the
 * slot array. Leaving by the back button or a row click clears listenThreadRun, which ends the
 * polling loop.
 */
package vs.shelion.elochess;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

public class History extends AppCompatActivity implements AdapterView.OnItemClickListener{

HistoryAdapter historyAdapter;
ListView lvHistory;
TcpClient tcpClient;
/**
 * The polling thread reads both flags while the main thread writes them, hence volatile. isBound
 * becomes true only after the service connects.
 */
volatile boolean isBound = false, listenThreadRun = true;
String logtag = "History";
Button btnBack;
/**
 * Ten fixed slots. An empty roomid marks a slot not yet filled, and the adapter draws all ten
 * rows, filled or not.
 */
FinishedMatch[] fm = new FinishedMatch[10];
ClientData playerData = new ClientData();
public Context cont = this;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                        // On a crash, a LOGOUT packet is queued on a separate send thread before
                        // the earlier handler, if any, runs. With no earlier handler the process
                        // exits with status 2.
                        send(InetPacket.Assemble("LOGOUT", ""));
                        if (oldHandler != null) {
                            oldHandler.uncaughtException(paramThread, paramThrowable);
                        } else {
                            System.exit(2);
                        }
                    }
                });
        for (int i=0; i<=9;i++) {
            fm[i] = new FinishedMatch();
            fm[i].roomid = "";
        }


        setContentView(R.layout.activity_history);
        StartTCPService();
        // Expects the launching intent to carry a ClientData under "playerData"; it is passed on
        // to whichever screen opens next.
        playerData = getIntent().getExtras().getParcelable("playerData");

        btnBack = (Button) findViewById(R.id.btnBackHistory);

        lvHistory= (ListView) findViewById(R.id.lvHistory);
        lvHistory.setOnItemClickListener(this);
        // The adapter is built over the same fm array the polling thread fills. It is attached to
        // the list only when the first HST record arrives, so the list stays empty until then.
        historyAdapter = new HistoryAdapter(cont, fm);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(History.this,MainMenu.class);
                intent.putExtra("playerData",playerData);
                startActivity(intent);
                listenThreadRun = false;
                finish();
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(logtag, "Item Clicked!");
        Intent intent = new Intent(this,HistoryViewer.class);
        intent.putExtra("playerData",playerData);
        // The row position is used directly as the fm index, since the adapter shows fm in array
        // order.
        intent.putExtra("fm",fm[position]);
        startActivity(intent);
        listenThreadRun = false;
        finish();
    }


    public Thread listenThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (listenThreadRun) {
                try {
                    // While unbound or disconnected, the loop just checks these flags again.
                    if (isBound && tcpClient.isConnected) {
                        String str;
                        str = tcpClient.getMessage();
                        // null and "0" mean there is nothing to handle, and ".hb." is skipped too,
                        // so only real packets reach the parsing below.
                        if (str != null && !str.equals("0")) {
                            Log.d("TCPMenu", "Received(values):" + str);
                            if(str.equals(".hb.")){
                                continue;
                            }
                            if (str.startsWith("ERS:")) {
                                // substring(5) skips the four-character "ERS:" prefix plus one
                                // more character, so "ERS: timeout" shows "timeout".
                                Toaster("Server Error. Please try again later. Err: " + str.substring(5));
                                Log.e("TCP", "Server Error : " + str.substring(5));
                            } else {
                                // Directing packet
                                // If the tags do not match, tag stays null; the switch below
                                // then throws, and the outer catch logs it.
                                InetPacket receivedIpck = new InetPacket(str);
                                Log.i("TCP", "Response from server:" + str);
                                // Only HST is handled; other tags fall through the switch and are
                                // dropped.
                                switch (receivedIpck.tag.toUpperCase()) {
                                    case "HST":
                                        // store the record in the first empty slot
                                        int i = 0;
                                        boolean searching = true;
                                        try {
                                            while (searching) {
                                                // Stops at the first slot with an empty roomid,
                                                // or past the last slot when all ten are full.
                                                if (i > 9 || fm[i].roomid.equals("")) {
                                                    searching = false;
                                                }
                                                else
                                                i++;
                                            }
                                            // i is 10 here only when all ten slots already hold a
                                            // record.
                                            if (i <=9) {
                                                Log.d(logtag, "FM Saving...("+Integer.toString(i)+")");
                                                // The full received text is passed to save, which
                                                // finds each field by its label.
                                                fm[i].save(str);
                                                Log.d(logtag,"FM Save Completed(" +Integer.toString(i) +") : " + str);
                                                runOnUiThread(new Runnable(){
                                                    @Override
                                                    public void run(){
                                                        historyAdapter.notifyDataSetChanged();
                                                        // Setting the adapter again on each record is what
                                                        // first attaches it to the list.
                                                        lvHistory.setAdapter(historyAdapter);
                                                        Log.d(logtag, "FM Show Completed");
                                                    }
                                                });

                                            } else {
                                                Log.d(logtag, "History full");
                                            }
                                        } catch (Exception e) {
                                            Log.e(logtag,"FM Error : " + e.toString());

                                        }
                                        break;


                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.e(logtag, "ListenThread: " + e.toString());
                }
            }
        }
    });

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops the polling loop and releases the binding. A service started with startService
        // keeps running after the unbind.
        listenThreadRun = false;
        unbindService(serviceConnection);

    }
    /**
     * Sends on a new thread each call, so the caller never blocks. A NullPointerException, as when
     * tcpClient is still null before binding, is retried once a second. Other exceptions are
     * logged and retried at once, with no pause.
     */
    public void send(final String str){
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                while(!sent) {
                    try {
                        tcpClient.sendMessage(str);
                        sent = true;
                    } catch (NullPointerException e) {
                        Log.e(logtag, "SendThread: Null Pointer Exception: " + e.toString());
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                            Log.e(logtag, "SendThread: Sleep Error: " + ex.toString());
                        }
                    } catch (Exception ex) {
                        Log.e(logtag, "SendThread: Exception " + ex.toString());
                    }
                }
            }
        });

        sendThread.start();
    }

    public void Toaster(final String str){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),str,Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void LToaster(final String str){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),str,Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Compares the class name against each running service the system reports.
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
     * The service is started explicitly only when it is not already running, so it keeps running
     * apart from this binding. The bind always follows, and BIND_AUTO_CREATE also creates the
     * service if needed.
     */
    public void StartTCPService(){
        Intent intent = new Intent(this, TcpClient.class);
        ComponentName componentName = new ComponentName("vs.shelion.elochess", "vs.shelion.elochess.TcpClient");
        intent.setComponent(componentName);
        intent.setPackage("vs.shelion.elochess");
        if(!isMyServiceRunning(TcpClient.class)){
            startService(intent);
        }
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(logtag,"Service Binding Complete");
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iService) {
            // The order matters: the history request is queued first, then the poller starts, and
            // isBound is set last. The poller does nothing until isBound is true.
            TcpClient.LocalBinder binder = (TcpClient.LocalBinder) iService;
            tcpClient = binder.getService();
            Log.e(logtag, "Service has been connected!");
            send(InetPacket.Assemble("RETHST",""));
            listenThread.start();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            isBound = false;
        }
    };
}
