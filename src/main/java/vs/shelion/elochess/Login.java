/*
 * Runs the login and registration screen: it binds to the TcpClient service, lets the user log in
 * or register, and reacts to the server's replies. Two background threads share volatile flags.
 * loginThread waits for the login button to set logininprog, checks the fields, sends an LGN or
 * REG packet, then waits up to about four seconds. listenThread starts once the service connects,
 * reads each incoming message, clears logininprog on any reply, and on a PIN reply passes the
 * parsed player data to MainMenu. Clearing listenThreadRun stops both threads.
 */
package vs.shelion.elochess;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class Login extends AppCompatActivity {

    //Global Variables

    public Button btnLogin;
    public Button btnRegisterSwitch;
    public EditText edUsername;
    public EditText edPassword;
    public EditText edPassword2;
    public TextView loginText;
    public View progCircle;
    public CheckBox saveCredential;
    /**
     * Assigned only in onServiceConnected, so it stays null until the service binds; send() keeps
     * retrying until it can use this.
     */
    TcpClient tcpClient;
    /**
     * Shared stop flag for loginThread and listenThread; cleared on a successful login and in
     * onDestroy.
     */
    volatile boolean listenThreadRun = true;

    /**
     * Replaced with the parsed player data when a PIN reply arrives, and handed to MainMenu as an
     * extra.
     */
    public static ClientData clientData = null;

    /**
     * Set by the login button and read by loginThread, which runs one attempt while it is true;
     * listenThread clears it on any reply, which ends the attempt's wait early.
     */
    public volatile boolean logininprog;

    public static String logtag = "Login";

    /**
     * Toggled by the register switch; picks REG or LGN and decides whether the second password
     * field is required.
     */
    public volatile boolean isRegister =false;

    /**
     * listenThread does nothing until this is true, so it never touches tcpClient before the
     * service is connected.
     */
    volatile boolean isBound = false;

    volatile boolean firstRunLoginFinished = false;

    /**
     * Cleared when the reply wait ends and set back to true at the end of each loop pass.
     */
    volatile boolean loginwait = true;

    //Threads
    public Thread firstLoginThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (!firstRunLoginFinished) {if(isBound){logininprog=true;firstRunLoginFinished=true;}}

        }
    });

    /**
     * Polls every 100 ms and performs one login or register attempt each time logininprog is found
     * set; it reads the input fields directly on this worker thread.
     */
    public Thread loginThread = new Thread(new Runnable() {
        @Override
        public void run() {


            while (listenThreadRun){ // ends with the screen, like the listen thread
                try{
                    Thread.sleep(100);
                }catch (Exception er){
                    Log.d(logtag, "Login Thread: " + er.toString());
                }
                // The spinner is shown on the UI thread, because views can only be changed from
                // there.
                if (logininprog){

                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progCircle.setVisibility(View.VISIBLE);
                            }
                        });
                        Log.d("Login", "loginThread started,");

                    // Username and password are always required, and the second password only in
                    // register mode; a failure clears logininprog, so none of the branches below
                    // sends anything.
                    if(edPassword.getText().toString().isEmpty() || edUsername.getText().toString().isEmpty() || ((edPassword2.getText().toString().isEmpty()) && isRegister)) { LToaster("Please fill out username and password.");
                        logininprog = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progCircle.setVisibility(View.INVISIBLE);

                            }
                        });
                    }



                    String LoginPckt;
                    //assemble the packet

                    if(!isRegister && logininprog) {
                        // The payload is the lowercased username, "<|>", then the password, so
                        // "User1" and "pw1234" give "user1<|>pw1234".
                        LoginPckt = InetPacket.Assemble("LGN", edUsername.getText().toString().toLowerCase() + "<|>" +edPassword.getText().toString());
                        send(LoginPckt);
                    }
                    else if(logininprog) {
                        String password = edPassword.getText().toString();
                        String password2 = edPassword2.getText().toString();
                        // Both checks run independently, so a short password that also does not
                        // match, such as "abc" against "abd", shows two toasts.
                        if(password.length() < 6) {
                            Toaster("Password must be at least 6 characters long ");
                            logininprog = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progCircle.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                        if(password.equals(password2)==false) {
                            Toaster("Password does not match!");
                            logininprog = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progCircle.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                        // Sends only if both checks above left the attempt active.
                        if(logininprog) {
                            String regiData = edUsername.getText().toString().toLowerCase() + "<|>" + edPassword.getText().toString();
                            LoginPckt = InetPacket.Assemble("REG", regiData);
                            send(LoginPckt);
                        }


                    }


                    // Waits in 100 ms steps until a reply clears logininprog or the time passes
                    // 4000 ms. With no reply, timespent reaches 4100 after the 41st sleep,
                    // loginwait becomes false and the loop ends.
                    int timespent=0;
                    loginwait = true;
                    try {
                        while(loginwait && logininprog){
                            Thread.sleep(100);
                            timespent+=100;

                            if(timespent>4000) loginwait = false;
                        }
                    }catch (Exception err){
                        Log.e(logtag, "loginWaitThread: " + err.toString());
                    }finally {
                        loginwait = false;
                    }
                }catch (Exception err){
                        Log.e("TCP Login", "Login Error: "+err.toString());
                    }finally {
                        // Whatever happened, the attempt ends here and the spinner is hidden, so
                        // the next button press can start a new attempt.
                        logininprog = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progCircle.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
                // Every pass ends with no attempt pending and loginwait reset for the next wait.
                logininprog = false;
                loginwait = true;
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The service is started and bound before the views are looked up. loginThread is started
        // only after the views are assigned, because it reads them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        StartTCPService();

        Log.d(logtag, "Starting Activity Creation");

        //Bind GUI objects
        btnLogin = (Button) findViewById(R.id.buttonLogin);
        btnRegisterSwitch = (Button)findViewById(R.id.btnRegisterSwitch);
        edUsername = (EditText) findViewById(R.id.username);
        edPassword = (EditText) findViewById(R.id.password);
        edPassword2 = (EditText) findViewById(R.id.password2);
        loginText = (TextView) findViewById(R.id.loginText);
        saveCredential = (CheckBox) findViewById(R.id.checkbox_remember);
        progCircle = findViewById(R.id.loadingPanel);
        // The spinner stays hidden until loginThread shows it for an attempt.
        progCircle.setVisibility(View.GONE);
        edPassword2.setVisibility(View.GONE);

        //Init client data
        clientData = new ClientData();


        //start the login thread
        loginThread.start();

        //check for saved credentials
        SharedPreferences sp1= getSharedPreferences("EloChessLogin",MODE_PRIVATE);
        // These preferences are written by listenThread on a PIN reply. When "save" was stored as
        // true, the remembered username and password are filled in.
        boolean save=sp1.getBoolean("save",false);
        if(save){

            String unm = sp1.getString("Unm", "");
            String pass = sp1.getString("Psw", "");
            saveCredential.setChecked(save);
            edUsername.setText(unm);
            edPassword.setText(pass);
        }

                /*
        Do Something if the login button clicked
         */
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click only raises the flag and loginThread does the work; clicks during an
                // attempt change nothing.
                if(!logininprog) logininprog = true;
            }
        });




        //Register Switch

        btnRegisterSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The mode cannot change while an attempt is running, because loginThread reads
                // isRegister in the middle of it.
                if(!logininprog) {
                    try {
                        if (!isRegister) {
                            isRegister = true;
                            edPassword2.setVisibility(View.VISIBLE);
                            // The remember option is hidden in register mode.
                            saveCredential.setVisibility(View.GONE);
                            btnLogin.setText("Submit");
                            loginText.setText("Register");
                            btnRegisterSwitch.setText("Cancel and Login");
                        } else {
                            isRegister = false;
                            edPassword2.setVisibility(View.GONE);
                            saveCredential.setVisibility(View.VISIBLE);
                            btnLogin.setText("Login");
                            loginText.setText("Login");
                            btnRegisterSwitch.setText("Register");
                        }

                    } catch (Exception er) {
                        LToaster("Error Register Switch: " + er.toString());
                        Log.e("Er", er.toString());
                    }
                }
            }
        });


    }

    /**
     * Starts the service only if no instance is running, so it keeps running on its own, and
     * always binds to it with BIND_AUTO_CREATE. The binding result arrives later in
     * serviceConnection.
     */
    public void StartTCPService(){
        //get and bind the service

        Intent loginService = new Intent(this, TcpClient.class);
        ComponentName cn = new ComponentName("vs.shelion.elochess", "vs.shelion.elochess.TcpClient");
        loginService.setComponent(cn);
        loginService.setPackage("vs.shelion.elochess");
        if(!isMyServiceRunning(TcpClient.class)) startService(loginService);
        bindService(loginService, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(logtag,"Service Binding Complete");
    }

    /**
     * listenThread is started only on connect because it calls tcpClient. isBound is set after the
     * thread starts, and the thread idles until it sees the flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TcpClient.LocalBinder binder = (TcpClient.LocalBinder) service;
            tcpClient = binder.getService();
            Log.e(logtag, "Service has been connected!");
            listenThread.start();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // listenThread keeps looping but skips all work while the flag is false.
            isBound = false;
        }
    };

    /**
     * Matches running services by fully qualified class name; Integer.MAX_VALUE asks for every
     * running service.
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
     * Reads the service's messages in a loop. While the service reports it is disconnected, it
     * retries every 2 s. It skips empty messages, "0" and heartbeats, and dispatches the rest by
     * packet tag.
     */
    private Thread listenThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while(listenThreadRun){
                if(isBound){
                    if(!tcpClient.isConnected){
                        Log.d("TCPLogin", "ListenThread: Disconnected: Waiting for service to reconnect...");
                        try {
                            Thread.sleep(2000);
                        } catch(InterruptedException ar){
                            Log.d("TCPLogin", "ListenThread: Disconnected: Thread sleep interrupted");
                        }
                        continue;
                    }
                    try {
                        //Receive packet
                        String enc = tcpClient.getMessage();
                        // A null message or "0" means nothing was received, and ".hb." is a
                        // heartbeat, so none of these reaches the parser.
                        if(enc == null || enc.equals("0")) continue;
                        Log.d("TCPLogin", "ListenThread: Received Message:" + enc);
                        if(enc.equals(".hb.")) continue;
                        // Server errors carrying the "ERS:" prefix are handled before parsing;
                        // substring(5) drops the four prefix characters plus one more, so "ERS:
                        // timeout" shows "timeout".
                        if (enc.startsWith("ERS:")) { Toaster("Server Error. Please try again later. Err: " + enc.substring(5)); Log.e("TCP", "ListenThread: Server Error : " + enc.substring(5)); continue; }
                        //start new InetPacket and process the received message
                        InetPacket enPck = new InetPacket(enc);
                        Log.i("TCP", "ListenThread: Processing packet: " + enc);
                        //compare tags
                        switch(enPck.tag.toUpperCase())
                        {
                            // Successful login: stores the credentials or wipes them according to
                            // the checkbox, parses the player data, opens MainMenu, stops both
                            // threads and closes this screen.
                            case "PIN":

                                if(logininprog) logininprog = false;
                                if(saveCredential.isChecked()   ) {
                                    SharedPreferences.Editor Ed = getSharedPreferences("EloChessLogin", MODE_PRIVATE).edit();
                                    Ed.putBoolean("save", true);
                                    Ed.putString("Unm", edUsername.getText().toString());
                                    Ed.putString("Psw", edPassword.getText().toString());
                                    Ed.apply();
                                } else
                                {
                                    SharedPreferences.Editor Ed = getSharedPreferences("EloChessLogin", MODE_PRIVATE).edit();
                                    Ed.putBoolean("save", false);
                                    Ed.putString("Unm", "");
                                    Ed.putString("Psw", "");
                                    Ed.apply();
                                }
                                clientData = new ClientData();
                                clientData.save(enPck.str);
                                Intent nxtintent = new Intent(Login.this, MainMenu.class);
                                nxtintent.putExtra("playerData", clientData);
                                startActivity(nxtintent);
                                // Clearing this ends the loops of both listenThread and
                                // loginThread.
                                listenThreadRun = false;
                                Login.this.finish();

                                break;
                            // Each rejection below clears logininprog, which ends loginThread's
                            // wait early and hides the spinner.
                            case "INL"://Invalid Login

                                Toaster("Wrong Password/Username");
                                if(logininprog) logininprog = false;
                                break;
                            case "INU":

                                Toaster("Username doesn't exist!");
                                if(logininprog) logininprog = false;
                                break;

                            case "REX":

                                LToaster("Username already exist! Please choose other username");
                                if(logininprog) logininprog = false;
                                break;
                            case "ALR":
                                LToaster("User is already logged in!");
                                if(logininprog) logininprog = false;
                                break;


                            case "ERS":
                            // Unknown tags are treated the same as a server error and show the
                            // packet's body.
                            default:

                                Toaster("Server Error. Please try again later. Err: " + enPck.str);
                                if(logininprog) logininprog = false;
                                break;


                        }

                    }catch(Exception err){
                        Log.e(logtag, "ListenThread: " + err.toString());
                    }

                } //if isbound

            }
        }

    });


    //Toaster. Toast method safe for calling from thread
    public void Toaster(final String msg){
        // Toasts must be shown on the UI thread, and the worker threads call this, so the toast is
        // posted with runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Login.this,msg,Toast.LENGTH_SHORT).show();
            }
        });


    }
    /**
     * Same as Toaster but with the long toast duration.
     */
    public void LToaster(final String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Login.this,msg,Toast.LENGTH_LONG).show();
            }
        });


    }


    /**
     * Each call starts its own thread. The thread retries at once, with no delay, until
     * sendMessage returns without throwing, which includes the period before tcpClient is
     * assigned.
     */
    public void send(final String s) {


        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                while(!sent)
                try{
                    tcpClient.sendMessage(s);
                    sent=true;
                }catch (NullPointerException ar){
                    Log.e(logtag, "SendThread: Null Pointer Exception: " + ar.toString());
                }catch (Exception ar){
                    Log.e(logtag, "SendThread: Exception " + ar.toString());
                }
            }
        });
        sendThread.start();
    }


    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
     * super.onBackPressed() runs first. If an attempt is running, back only cancels it; otherwise
     * the whole process is killed.
     */
    public void onBackPressed(){
        super.onBackPressed();
        if(logininprog) logininprog = false;
        else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops both threads and unbinds. A service that was started with startService keeps
        // running after the unbind.
        listenThreadRun = false;
        unbindService(serviceConnection);
    }
}
