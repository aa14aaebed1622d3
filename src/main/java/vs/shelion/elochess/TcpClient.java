package vs.shelion.elochess;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Bound service holding one TCP connection to SERVER_IP:SERVER_PORT. runClient reads and queues
 * server text, and heartbeat sends heartbeatString about every 8 s.
 */
public class TcpClient extends Service {

    private final IBinder iBinder = new LocalBinder();
    /**
     * Gives in-process clients the service instance itself.
     */
    public class LocalBinder extends Binder {
        TcpClient getService() {
            return TcpClient.this;
        }
    }

    // message sent to the server to keep the connection alive
    private static String heartbeatString = ".hb.";
    private static String logtag = "TcpClient";
    public boolean OfflineMode;
    private boolean heartbeatstarted;
    private static boolean handlerSet;

    // while this is true, the client will continue running
    public volatile boolean mRun;

    // used to send message to the server
    private PrintWriter mBufferOut;
    // used to read messages from the server
    private BufferedReader mBufferIn;
    private String mServerMessage;
    public static final String SERVER_IP = "chess-server.example";
    public static final int SERVER_PORT = 3511;
    Socket socket = new Socket();
    // messages received from the server, waiting to be fetched
    volatile Queue<String> qMessageReceived;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return iBinder;
    }
    /**
     * Constructor of the class.
     */
    public TcpClient() {
        super();
        OfflineMode = false;
        heartbeatstarted = true;
        mRun = false;
        qMessageReceived = new ConcurrentLinkedQueue<String>();

        // The default handler is process-wide. The first instance wraps the handler already set,
        // and with none set the process exits with code 2.
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!handlerSet) Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if(oldHandler!=null)
                    oldHandler.uncaughtException(t,e); //Keep original behavior
                else
                    System.exit(2); //Exit with some predetermined exit code.
            }

        });
        handlerSet = true;
        Log.d(logtag, "Constructor completed");
    };
    /**
     * Sends the message entered by client to the server
     *
     * @param message text entered by client
     */
    public void sendMessage(final String message) {
        if(!OfflineMode) {
            // Blocks the caller until a connection exists, with no limit on attempts; each attempt
            // can take up to the 5000 ms connect timeout plus the name lookup.
            while(!isConnected) {
                connect();
            }
            boolean PendingMessage = true;
            // Repeats without sleeping until runClient has created mBufferOut and its error flag
            // is clear.
            while (PendingMessage) {

                if (socket.isConnected() && socket.isBound()) {
                    if (mBufferOut != null && !mBufferOut.checkError()) {
                        try {
                            mBufferOut.println(message);
                            mBufferOut.flush();
                            PendingMessage = false;
                            Log.d(logtag, "Sent: " + message);
                        } catch (Exception e) {
                            Log.e(logtag, "Send: Error", e);
                            PendingMessage = false;
                        }
                    }
                } else {
                    Log.d(logtag, "Send: Disconnected: Reconnecting...");
                    if (connect()) {
                        Log.d(logtag, "Send: Disconnected: Reconnected.");
                    } else {
                        Log.d(logtag, "Send: Disconnected: Reconnect failed");
                    }
                }
            }
        }
    }
    public volatile Boolean isConnected = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logtag,"onStartCommand completed. Offline mode : " + Boolean.toString(getOfflineMode()));
        // The system will not recreate this service after killing it.
        return START_NOT_STICKY;
    }
    @Override
    public void onCreate() {
        // Replaces the queue made in the constructor. The reader thread offers while the screens'
        // threads poll, so the queue is a concurrent one.
        qMessageReceived = new ConcurrentLinkedQueue<String>();
        // Each Thread object can be started only once.
        runClient.start();
        Log.d(logtag, "onCreate completed");
        heartbeat.start();
        super.onCreate();
    };
    @Override
    public void onDestroy() {
        Log.e(logtag, "onDestroy completed");
        // Closing the socket makes the blocked read in runClient throw, and with mRun false its
        // outer loop then ends. The heartbeat loop ends once the queue is gone.
        stopClient();
        qMessageReceived = null;
        heartbeat.interrupt();
        super.onDestroy();
    }
    public Thread heartbeat = new Thread(new Runnable() {
        @Override
        public void run() {
            Log.d(logtag, "Heartbeat thread started.");
            while(qMessageReceived != null) {
                Log.d(logtag, "Heartbeat trying");
                try {
                    if(getOfflineMode()) {
                        Log.d(logtag, "Heartbeat: Offline mode, exiting");
                        return;
                    }
                    // getInetAddress() is null until the socket connects, so this throws and the
                    // catch below waits 1 s before the next try. The reachability result is
                    // ignored.
                    socket.getInetAddress().isReachable(5);
                    sendMessage(heartbeatString);
                    Log.i(logtag, "Heartbeat: sent.");
                    Thread.sleep(8000);
                } catch(InterruptedException i) {
                    Log.d(logtag, "Heartbeat: stopped: Interrupted");
                    try {
                        Thread.sleep(1000);
                    } catch(Exception a) {
                        Log.e(logtag, "Heartbeat: Error2: " + a.toString());
                    }
                } catch(Exception e) {
                    Log.e(logtag, "Heartbeat: Error: " + e.toString());
                    try {
                        Thread.sleep(1000);
                    } catch(Exception a) {
                        Log.e(logtag, "Heartbeat: Error2: " + a.toString());
                    }
                }
            }
        }
    });
    /**
     * Returns the next received message, "0" if none is queued, or null once the service is destroyed
     */
    public String getMessage() {
        if(qMessageReceived == null)
            return null;
        if(qMessageReceived.isEmpty())
            return "0";
        return qMessageReceived.poll();
    }
    /**
     * Close the connection and release the members
     */
    public void stopClient() {
        try {
            mRun = false;
            socket.close();
            isConnected = false;
            if (mBufferOut != null) {
                mBufferOut.flush();
                mBufferOut.close();
            }
            mBufferIn = null;
            mBufferOut = null;
            mServerMessage = null;
        } catch(Exception e) {
            Log.e(logtag, "Stop: Error", e);
        }
    }
    public boolean getOfflineMode() {
        return OfflineMode;
    }
    public synchronized boolean connect() {
        if(!OfflineMode) {
            if(!isConnected) {
                // A fresh Socket is needed on each attempt because a closed or failed Socket
                // cannot be connected again. The old socket's writer goes with it, so sendMessage
                // waits for runClient to build the new one. Synchronized, so that the heartbeat's
                // send and runClient do not each replace the socket.
                socket = new Socket();
                mBufferOut = null;
                try {
                    InetAddress serverAdd = InetAddress.getByName(SERVER_IP);
                    socket.connect(new InetSocketAddress(serverAdd, SERVER_PORT), 5000);
                    if (socket.isConnected() && socket.isBound()) {
                        System.out.println(Arrays.toString(serverAdd.getAddress()));
                        Log.i(logtag, "Connect: Connected to " + Arrays.toString(serverAdd.getAddress()) + " or " + serverAdd.getHostAddress());
                        mRun = true;
                        isConnected = true;
                        return true;
                    }
                } catch(SecurityException s) {
                    Log.e(logtag, "Connect: Error: " + s.toString());
                    isConnected = false;
                    return false;
                } catch (Exception e) {
                    try {
                        socket.close();
                    } catch(Exception f) {
                        Log.e(logtag, "Connect2: Error:" + e.toString());
                    }
                    Log.e(logtag, "Connect: Error: " + e.toString());
                    isConnected = false;
                    return false;
                }
                // Reached only when connect() returned without an exception but the socket reports
                // not connected; the method then returns false.
                Log.wtf(logtag, "Reached outside of if");
            } else {
                return true;
            }
        }
        return false;
    }
    public Thread runClient = new Thread(new Runnable() {
        @Override
        public void run() {
            mRun = true;
            // The read loop does not start until the first connection succeeds.
            while (!isConnected) {
                connect();
            }
            try {
                while (mRun && !OfflineMode) {
                    Log.d(logtag, "Run0: running...");
                    if (isConnected) {
                        try {
                            // Writer and reader are rebuilt for each connection, and sendMessage
                            // cannot write before this line has run.
                            mBufferOut = new PrintWriter((socket.getOutputStream()));
                            mBufferIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                            char[] buffer = new char[1024];
                            int numberOfBytesRead;
                            Log.d(logtag, "TCPRun1: Starting listen...");
                            while (isConnected && !OfflineMode) {
                                heartbeatstarted = true;
                                // Only the first numberOfBytesRead chars are new, as the rest of
                                // the buffer keeps text from earlier reads; a 5-char read keeps
                                // buffer[0..4]. One read can hold part of a server line or several
                                // lines, and each chunk is queued as it arrived.
                                if ((numberOfBytesRead = mBufferIn.read(buffer)) != -1) {
                                    mServerMessage = new String(buffer);// will read and store the incoming massage
                                    mServerMessage = mServerMessage.substring(0, numberOfBytesRead);
                                } else break; // the server closed the connection: reconnect
                                // Only a chunk that is exactly the heartbeat string is dropped; a
                                // heartbeat that arrives joined to other text is queued with it.
                                if (mServerMessage != null && !mServerMessage.equals(heartbeatString)) {
                                    Log.d(logtag, "TCPRun1: Received Message: '" + mServerMessage + "'");
                                    if (qMessageReceived.offer(mServerMessage))
                                        Log.d(logtag, "TCPRun1: Added to queue; Message: '" + mServerMessage + "'");
                                    else
                                        Log.d(logtag, "TCPRun1: failed to add queue; Message: '" + mServerMessage + "'");
                                }
                                // Cleared so that each chunk is queued once.
                                mServerMessage = null;
                            }
                        } catch (SocketException s) {
                            Log.e(logtag, "TCPRun1: Socket Error ", s);
                            heartbeatstarted = false;
                        } catch (Exception e) {
                            Log.e(logtag, "TCPRun1: Error", e);
                            heartbeatstarted = false;
                        } finally {
                            if (socket != null) {
                                socket.close();
                            }
                            // Marking the connection lost sends the outer loop to its reconnect
                            // branch on the next pass.
                            isConnected = false;
                        }
                    } else {
                        Log.e(logtag, "TCPRun0: Not Connected/Connect Failed.");
                        while (!isConnected) {
                            if (connect()) {
                                break;
                            }
                        }
                    }
                }
            } catch(Exception e) {
                isConnected = false;
                Log.e(logtag, "TCPRunThread: ERROR: ", e);
            }
        }
    });
}
