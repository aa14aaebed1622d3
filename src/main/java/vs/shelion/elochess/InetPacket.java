package vs.shelion.elochess;

import android.util.Log;

/**
 * Frames a message as "<*<TAG|<|BODY|>|TAG>*>". Every marker is three characters long.
 */
public class InetPacket {
public String str, tag;

    public InetPacket(String t , String s){
        str = s;
        tag = t;
    }

    /**
     * Parses s into this packet's tag and str; they stay null if s is not a well-framed packet.
     */
    public InetPacket(String s) {
       try{
            Disassemble(s);
        }
        catch (InvalidTag e){
            Log.e("TCPInetPacket","Error: " + e.toString());
        }
    }

    public InetPacket (){
    }

    public String Assemble(InetPacket ipck){
        String op1 = "<*<";
        String op2 = "|<|";
        String cl1 = "|>|";
        String cl2 = ">*>";
        String finalPacket = op1+ipck.tag+op2+ipck.str+cl1+ipck.tag+cl2;
        return finalPacket;
    }

    /**
     * Example: Assemble("RETHST", "") gives "<*<RETHST|<||>|RETHST>*>".
     */
    public static String Assemble(String tg, String s){
        String op1 = "<*<";
        String op2 = "|<|";
        String cl1 = "|>|";
        String cl2 = ">*>";
        String finalPacket = op1+tg+op2+s+cl1+tg+cl2;
        return finalPacket;
    }

    /**
     * Uses the first occurrence of each marker, so the body must not contain "|<|" or "|>|". Sets
     * tag and str on this object and also returns a new packet with the same values. A string
     * missing a marker, or with them out of order, throws InvalidTag.
     */
    public InetPacket Disassemble(String mystr) throws InvalidTag{
        String op1 = "<*<";
        String op2 = "|<|";
        String cl1 = "|>|";
        String cl2 = ">*>";
        String fTag,fStr, pTag1, pTag2;
        int op1index = mystr.indexOf(op1);
        int op2index = mystr.indexOf(op2);
        int cl1index = mystr.indexOf(cl1);
        int cl2index = mystr.indexOf(cl2);
        if (op1index < 0 || op2index < op1index + 3 || cl1index < op2index + 3 || cl2index < cl1index + 3)
            throw new InvalidTag(mystr + ":Markers missing");

        pTag1 = mystr.substring(op1index+3,op2index);
        pTag2 = mystr.substring(cl1index+3,cl2index);
        if (pTag1.equals(pTag2)){
            fTag = pTag1;
            tag = fTag;
            fStr = mystr.substring(op2index+3, cl1index);
            str = fStr;

            return new InetPacket(fTag,fStr);
        } else {
            Log.wtf("IPCKTAG", mystr + " - tag doesn't match");
            throw new InvalidTag(pTag1+":Tag doesn't match");
        }
    }

    class InvalidTag  extends Exception
    {
        InvalidTag(String message) {
            super(message);
        }
    }
}
