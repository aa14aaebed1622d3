/*
 * Holds one player's profile (login name, display name, rating, win/loss/draw counts and a ban
 * flag) and passes it between Android components as a Parcelable, packed as seven strings in a
 * fixed order. save fills the fields from a server text record made of "label:value" pairs, each
 * ended by "<|>". The no-argument constructor also installs a default crash handler, once per
 * process, that passes crashes on to any earlier handler.
 */
package vs.shelion.elochess;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class ClientData implements Parcelable {
    private final String logtag = "ClientData";
    public int elo,win, lose, draw;
    public String username;
    public String name;
    public boolean ban;
    /**
     * Static, so only the first instance installs the crash handler; later instances read the
     * current default but never replace it.
     */
    private static boolean handlerSet;

    public ClientData(){
        // The first instance wraps whatever default handler is already set, so a crash still
        // reaches it; if there is none, the process exits with status 2.
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!handlerSet) Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                        if (oldHandler != null) {
                            oldHandler.uncaughtException(paramThread, paramThrowable);
                        } else {
                            System.exit(2);
                        }
                    }
                });
        handlerSet = true;
        username = "Player";
        name = "Player";
        elo = 0;
        win = 0;
        lose = 0;
        draw = 0;
        ban = false;
    }

    /**
     * Reads the seven strings in exactly the order writeToParcel writes them. The array length
     * must match the written count, and the four numbers must be decimal text or parseInt throws.
     */
    public ClientData (Parcel in){
        String[] data = new String[7];

        in.readStringArray(data);
        username = data[0];
        name = data[1];
        elo = Integer.parseInt(data[2]);
        win = Integer.parseInt(data[3]);
        lose = Integer.parseInt(data[4]);
        draw = Integer.parseInt(data[5]);
        ban = Boolean.parseBoolean(data[6]);
    }

    @Override
    public String toString() {
        return "username:" + username +",name:" + name + ",elo:" + elo + ",win:" + win + ",lose:" + lose + ",draw:" + draw +",banned:" + ban + ".";
    }

    /**
     * Returns the login name with its label, e.g. "username:p1", not the bare value.
     */
    public String getUsername(){
        return "username:" + username;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[] {this.username,
                                            this.name,
                                            Integer.toString(this.elo),
                                            Integer.toString(this.win),
                                            Integer.toString(this.lose),
                                            Integer.toString(this.draw),
                                            Boolean.toString(this.ban)});
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ClientData createFromParcel(Parcel in) {
            return new ClientData(in);
        }

        public ClientData[] newArray(int size) {
            return new ClientData[size];
        }
    };

    public void save (String str){
        String s;

        s = "username:";
        // Each field takes the text after its label up to the next "<|>". For
        // "username:p1<|>name:One<|>elo:1200<|>..." this gives "p1", and elo becomes 1200. A
        // missing label or separator gives bad indices, and substring throws.
        username = str.substring(str.indexOf(s)+s.length(),str.indexOf("<|>",str.indexOf(s)+s.length()));
        s = "name:";
        // Searching from index 9, the length of "username:", skips the "name:" inside that label,
        // so this relies on the record starting with "username:".
        name = str.substring(str.indexOf(s,9)+s.length(),str.indexOf("<|>",str.indexOf(s,9)+s.length()));
        s = "elo:";
        elo = Integer.parseInt(str.substring(str.indexOf(s)+s.length(),str.indexOf("<|>",str.indexOf(s)+s.length())));
        s = "win:";
        win = Integer.parseInt(str.substring(str.indexOf(s)+s.length(),str.indexOf("<|>",str.indexOf(s)+s.length())));
        s = "lose:";
        lose = Integer.parseInt(str.substring(str.indexOf(s)+s.length(),str.indexOf("<|>",str.indexOf(s)+s.length())));
        s = "draw:";
        draw = Integer.parseInt(str.substring(str.indexOf(s)+s.length(),str.indexOf("<|>",str.indexOf(s)+s.length())));
        s = "ban:";
        // The last character of the record is dropped instead of cutting at a separator.
        // parseBoolean gives true only for "true" in any letter case; anything else gives false.
        ban = Boolean.parseBoolean(str.substring(str.indexOf(s)+s.length(),str.length()-1));
        Log.i(logtag,"Saved data: " + toString());
    }



}
