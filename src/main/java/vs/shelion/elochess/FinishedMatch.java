/*
 * Holds one finished game as fourteen text fields and carries it between components as a
 * Parcelable string array. The fields are room, game type, dates, both players, ratings and rating
 * changes, remaining times, the move list and the result reason. save fills it from a server
 * record of "label:value" pairs ended by "<|>". Every field stays a string, including the numeric
 * ones.
 */
package vs.shelion.elochess;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class FinishedMatch implements Parcelable {


    public String roomid, gametype, startdate, enddate,
            playerwhite, playerblack,
            elowhite, eloblack, elowhitechange, eloblackchange,
            timeleftwhite, timeleftblack,moves,winreason;

    private static String logtag = "FM";

    /**
     * All fields start as empty strings, not null. History treats an empty roomid as an unused
     * slot, and HistoryAdapter can read every field without a null check.
     */
    public FinishedMatch(){
        roomid = "";
        gametype = "";
        startdate = "";
        enddate = "";
        playerwhite = "";
        playerblack = "";
        elowhite = "";
        eloblack = "";
        elowhitechange = "";
        eloblackchange = "";
        timeleftwhite = "";
        timeleftblack = "";
        moves = "";
        winreason = "";
    }


    /**
     * Fields are read back in the same order writeToParcel writes them. The two lists must stay in
     * step, or values land in the wrong fields.
     */
    public FinishedMatch (Parcel in){
        String[] data = new String[14];
        in.readStringArray(data);
        roomid = data[0];
        gametype = data[1];
        startdate = data[2];
        enddate = data[3];
        playerwhite = data[4];
        playerblack = data[5];
        elowhite = data[6];
        eloblack = data[7];
        elowhitechange = data[8];
        eloblackchange = data[9];
        timeleftwhite = data[10];
        timeleftblack = data[11];
        moves = data[12];
        winreason = data[13];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{
                this.roomid,
                this.gametype,
                this.startdate,
                this.enddate,
                this.playerwhite,
                this.playerblack,
                this.elowhite,
                this.eloblack,
                this.elowhitechange,
                this.eloblackchange,
                this.timeleftwhite,
                this.timeleftblack,
                this.moves,
                this.winreason
        });
    }


    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public FinishedMatch createFromParcel(Parcel in) {
            return new FinishedMatch(in);
        }

        public FinishedMatch[] newArray(int size) {
            return new FinishedMatch[size];
        }
    };

    public void save (String str){
        String s;
        s = "roomid:";
        // Each field is the text after its label up to the next "<|>"; e.g.
        // "...elowhite:1500<|>..." gives "1500". Labels are found by first occurrence, and
        // "elowhite:" does not match inside "elowhitechange:" because the colon follows "white". A
        // missing label makes substring throw.
        roomid = str.substring(str.indexOf(s)+s.length(),str.indexOf("<|>",str.indexOf(s)+s.length()));
        s = "gametype:";
        gametype = str.substring(str.indexOf(s)+s.length(),str.indexOf("<|>",str.indexOf(s)+s.length()));
        s = "startdate:";
        startdate = str.substring(str.indexOf(s)+s.length(),str.indexOf("<|>",str.indexOf(s)+s.length()));
        s = "enddate:";
        enddate = str.substring(str.indexOf(s)+s.length(),str.indexOf("<|>",str.indexOf(s)+s.length()));
        s = "playerwhite:";
        playerwhite = str.substring(str.indexOf(s)+s.length(),str.indexOf("<|>",str.indexOf(s)+s.length()));
        s = "playerblack:";
        playerblack = str.substring(str.indexOf(s)+s.length(),str.indexOf("<|>",str.indexOf(s)+s.length()));
        s = "elowhite:";
        elowhite = str.substring(str.indexOf(s)+s.length(),str.indexOf("<|>",str.indexOf(s)+s.length()));
        s = "eloblack:";
        eloblack = str.substring(str.indexOf(s)+s.length(),str.indexOf("<|>",str.indexOf(s)+s.length()));
        s = "elowhitechange:";
        elowhitechange = str.substring(str.indexOf(s)+s.length(),str.indexOf("<|>",str.indexOf(s)+s.length()));
        s = "eloblackchange:";
        eloblackchange = str.substring(str.indexOf(s)+s.length(),str.indexOf("<|>",str.indexOf(s)+s.length()));
        s = "timeleftwhite:";
        timeleftwhite = str.substring(str.indexOf(s)+s.length(),str.indexOf("<|>",str.indexOf(s)+s.length()));
        s = "timeleftblack:";
        timeleftblack = str.substring(str.indexOf(s)+s.length(),str.indexOf("<|>",str.indexOf(s)+s.length()));
        s = "moves:";
        moves = str.substring(str.indexOf(s)+s.length(),str.indexOf("<|>",str.indexOf(s)+s.length()));
        s = "winreason:";
        // winreason has no separator after it, so it takes everything to the end of the record.
        // HistoryAdapter reads only its first character.
        winreason = str.substring(str.indexOf(s)+s.length(),str.length());

        Log.d(logtag,"Saved FM data: " + str);


    }

}
