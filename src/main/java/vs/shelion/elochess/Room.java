/*
 * Holds one chess room's state and moves it between screens as a Parcelable. The fields are
 * written and read as a 13-string array in a fixed order, and toArray uses the same order. save()
 * fills the fields from a server string of "label:value" pairs separated by "<|>" and derives the
 * move count from the move list. The first instance also installs a process-wide uncaught
 * exception handler.
 */
package vs.shelion.elochess;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Room implements Parcelable{

    private static String logtag = "ROOM";

    //Room Data
    public String roomid;
    public String playerwhite;
    public String playerblack;
    public String movements;
    public String roompassword;
    /**
     * Counters read from the server; the time-left fields start at 300 for each side in a new
     * room.
     */
    public int timeelapsed;
    public int movesn;
    public int whiteelo;
    public int blackelo;
    public int timeleftwhite;
    public int timeleftblack;
    public int gametype;
    public boolean timed;

    /**
     * Static, so the handler is installed by the first Room constructed with the no-argument
     * constructor and skipped by every later one.
     */
    private static boolean handlerSet;

    /**
     * Creates an empty timed room: id "0", no players or moves, 300 on each clock, and game type
     * 0.
     */
    public Room()
    {
        // Only the first Room wraps the default handler, so the chain does not grow per room.
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

        if (!handlerSet) Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                        // Passes the crash to the handler that was the default before, or exits
                        // with status 2 if there was none.
                        if (oldHandler != null) {
                            oldHandler.uncaughtException(paramThread, paramThrowable);
                        } else {
                            System.exit(2);
                        }
                    }
                });
        handlerSet = true;
        roomid = "0";
        playerwhite = "";
        playerblack = "";
        movements = "";
        roompassword = "";
        movesn = 0;
        whiteelo = 0;
        blackelo = 0;
        timeelapsed = 0;
        timeleftblack = 300;
        timeleftwhite = 300;
        gametype = 0;
        timed = true;
    }

    /**
     * Rebuilds a room from the 13 strings written by writeToParcel and parses the numbers back;
     * this constructor does not touch the exception handler.
     */
    public Room(Parcel in){
        String[] data = new String[13];

        in.readStringArray(data);
        // the order needs to be the same as in writeToParcel() method
        roomid = data[0];
        playerwhite = data[1];
        playerblack = data[2];
        movements = data[3];
        roompassword = data[4];
        timeelapsed = Integer.parseInt(data[5]);
        movesn = Integer.parseInt(data[6]);
        whiteelo = Integer.parseInt(data[7]);
        blackelo = Integer.parseInt(data[8]);
        timeleftwhite = Integer.parseInt(data[9]);
        timeleftblack = Integer.parseInt(data[10]);
        gametype = Integer.parseInt(data[11]);
        timed = Boolean.parseBoolean(data[12]);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Numbers are written as decimal strings and timed as "true" or "false", which the Parcel
     * constructor parses back.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[] {roomid, playerwhite, playerblack, movements, roompassword, Integer.toString(timeelapsed),Integer.toString(movesn),
                Integer.toString(whiteelo), Integer.toString(blackelo), Integer.toString(timeleftwhite), Integer.toString(timeleftblack), Integer.toString(gametype), Boolean.toString(timed)});
    }

    /**
     * Same 13-field order as writeToParcel.
     */
    public String[] toArray(){
        return new String[] {roomid, playerwhite, playerblack, movements, roompassword, Integer.toString(timeelapsed),Integer.toString(movesn),
                Integer.toString(whiteelo), Integer.toString(blackelo), Integer.toString(timeleftwhite), Integer.toString(timeleftblack),Integer.toString(gametype),Boolean.toString(timed)};
    }


    /**
     * Used by Android to recreate Room objects from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Room createFromParcel(Parcel in) {
            return new Room(in);
        }

        public Room[] newArray(int size) {
            return new Room[size];
        }
    };

    /**
     * Each value starts right after its label and ends at the next "<|>" after it, so
     * "roomid:12<|>playerwhite:..." gives roomid "12". Every label except timeelapsed needs a
     * "<|>" after its value.
     */
    public void save(String info){
        String label = "roomid:";
        roomid = info.substring(info.indexOf(label)+ label.length(), info.indexOf("<|>", info.indexOf(label)+ label.length()));

        label = "playerwhite:";
        playerwhite = info.substring(info.indexOf(label)+ label.length(), info.indexOf("<|>", info.indexOf(label)+ label.length()));

        label = "playerblack:";
        playerblack = info.substring(info.indexOf(label)+ label.length(), info.indexOf("<|>", info.indexOf(label)+ label.length()));

        label = "gametype:";
        gametype = Integer.parseInt(info.substring(info.indexOf(label)+ label.length(), info.indexOf("<|>", info.indexOf(label)+ label.length())));


        label = "moves:";
        movements = info.substring(info.indexOf(label)+ label.length(), info.indexOf("<|>", info.indexOf(label)+ label.length()));

        label = "timeleftwhite:";
        timeleftwhite = Integer.parseInt(info.substring(info.indexOf(label)+ label.length(), info.indexOf("<|>", info.indexOf(label)+ label.length())));

        label = "timeleftblack:";
        timeleftblack = Integer.parseInt(info.substring(info.indexOf(label)+ label.length(), info.indexOf("<|>", info.indexOf(label)+ label.length())));

        label = "timed:";
        // Only the value "1" means timed; any other value turns the clock off.
        if(info.substring(info.indexOf(label)+ label.length(), info.indexOf("<|>", info.indexOf(label)+ label.length())).equals("1")) timed=true;
            else timed = false;

        label = "timeelapsed:";
        // timeelapsed runs to the end of the string, so it must be the last field.
        String timeaelap = info.substring(info.indexOf(label)+ label.length(), info.length());
        timeelapsed = Integer.parseInt(timeaelap);

        String original = movements;
        // Counts the commas in the move list; for example "e4,e5,Nf3" has two commas and gives
        // movesn 3, and an empty list gives 0.
        int count =  original.length() - original.replace(",", "").length();

        if(count == 0 && !original.isEmpty()) movesn = 1;
        else if (count == 0 && original.isEmpty()) movesn = 0;
        else movesn = count + 1;

        Log.d(logtag, "Saved Room data: " + toString());
    }
}
