/*
 * Checks the client's parsers without any screens. InetPacket frames and unframes tagged packets
 * and refuses malformed ones. The save methods of ClientData, Room and FinishedMatch read records
 * of key:value pairs separated by <|>. Room and ClientData turn numbers and flags into typed
 * fields, and FinishedMatch keeps every field as text.
 */
package vs.shelion.elochess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The client's own parsing of what the server sends. */
@RunWith(RobolectricTestRunner.class)
public class ParsingTest {
    @Test
    public void inetPacketFramesAndUnframes() throws Exception {
        // A packet is framed as <*<TAG|<|payload|>|TAG>*>, and an empty payload still gives the
        // inner <||>.
        assertEquals("<*<RETHST|<||>|RETHST>*>", InetPacket.Assemble("RETHST", ""));
        InetPacket p = new InetPacket();
        // Disassemble fills the packet it is called on and returns one holding the same payload;
        // the trailing newline is dropped and the <|> inside the payload stays whole.
        InetPacket copy = p.Disassemble("<*<CHPER|<|Wrong<|>old|>|CHPER>*>\n");
        assertEquals("CHPER", p.tag);
        assertEquals("Wrong<|>old", p.str);
        assertEquals("Wrong<|>old", copy.str);
        // The String constructor parses in the same way in one step.
        InetPacket received = new InetPacket("<*<PIN|<|x|>|PIN>*>");
        assertEquals("PIN", received.tag);
        assertEquals("x", received.str);
    }

    @Test
    public void inetPacketRefusesMismatchedTags() {
        InetPacket p = new InetPacket();
        try {
            // When the opening and closing tags differ, the InvalidTag message starts with the
            // opening tag and tag stays unset.
            p.Disassemble("<*<PIN|<|x|>|INL>*>");
            fail("tags differ");
        } catch (InetPacket.InvalidTag e) {
            assertTrue(e.getMessage().startsWith("PIN"));
        }
        assertNull(p.tag);
        try {
            // Text without any framing markers is refused the same way.
            p.Disassemble("ERS: no framing");
            fail("no markers");
        } catch (InetPacket.InvalidTag e) {
            assertNull(p.tag);
        }
    }

    @Test
    public void dataObjectsWrapTheCrashHandlerOnce() {
        // The first constructions may install the default crash handler; after each type is
        // constructed again, the handler must be the same object.
        new ClientData();
        new Room();
        new ChessBoard();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        new ClientData();
        new Room();
        new ChessBoard();
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void clientDataReadsAProfile() {
        ClientData d = new ClientData();
        // The ban value ends with a period and still reads as true; elo and the counts come out as
        // ints.
        d.save("username:ann<|>name:Ann Lee<|>elo:1510<|>win:3<|>lose:2<|>draw:1<|>ban:true.");
        assertEquals("ann", d.username);
        assertEquals("Ann Lee", d.name);
        assertEquals(1510, d.elo);
        assertEquals(3, d.win);
        assertEquals(2, d.lose);
        assertEquals(1, d.draw);
        assertTrue(d.ban);
        // A second save overwrites the values from the first, here ban and elo.
        d.save("username:bob<|>name:bob<|>elo:900<|>win:0<|>lose:0<|>draw:0<|>ban:false.");
        assertFalse(d.ban);
        assertEquals(900, d.elo);
    }

    @Test
    public void roomReadsARoom() {
        Room r = new Room();
        // movesn is counted from the three comma-separated moves; timed 0 reads as false and 1 as
        // true.
        r.save("roomid:R7<|>playerwhite:ann<|>playerblack:bob<|>gametype:2<|>moves:e2e4,e7e5,e1e2"
                + "<|>timeleftwhite:250<|>timeleftblack:301<|>timed:0<|>timeelapsed:42");
        assertEquals("R7", r.roomid);
        assertEquals("ann", r.playerwhite);
        assertEquals("bob", r.playerblack);
        assertEquals(2, r.gametype);
        assertEquals("e2e4,e7e5,e1e2", r.movements);
        assertEquals(3, r.movesn);
        assertEquals(250, r.timeleftwhite);
        assertEquals(301, r.timeleftblack);
        assertFalse(r.timed);
        assertEquals(42, r.timeelapsed);
        r.save("roomid:R8<|>playerwhite:a<|>playerblack:b<|>gametype:1<|>moves:e2e4<|>timeleftwhite:300"
                + "<|>timeleftblack:300<|>timed:1<|>timeelapsed:0");
        assertTrue(r.timed);
    }

    @Test
    public void finishedMatchReadsARecord() {
        FinishedMatch fm = new FinishedMatch();
        // Every field stays a String, including the Elo changes and clock values, and startdate
        // and enddate are kept exactly as sent.
        fm.save("roomid:R3<|>gametype:2<|>startdate:01/02/2026 10:00:00<|>enddate:01/02/2026 11:02:05"
                + "<|>playerwhite:ann<|>playerblack:bob<|>elowhite:1000<|>eloblack:1100<|>elowhitechange:16"
                + "<|>eloblackchange:-16<|>timeleftwhite:125<|>timeleftblack:3<|>moves:e2e4,e7e5<|>winreason:wt");
        assertEquals("R3", fm.roomid);
        assertEquals("2", fm.gametype);
        assertEquals("01/02/2026 10:00:00", fm.startdate);
        assertEquals("01/02/2026 11:02:05", fm.enddate);
        assertEquals("ann", fm.playerwhite);
        assertEquals("bob", fm.playerblack);
        assertEquals("1000", fm.elowhite);
        assertEquals("1100", fm.eloblack);
        assertEquals("16", fm.elowhitechange);
        assertEquals("-16", fm.eloblackchange);
        assertEquals("125", fm.timeleftwhite);
        assertEquals("3", fm.timeleftblack);
        assertEquals("e2e4,e7e5", fm.moves);
        assertEquals("wt", fm.winreason);
    }
}
