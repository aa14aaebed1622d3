package vs.shelion.elochess;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** The other player: a plain socket speaking the protocol to the game-server stand-in. */
public class ScriptedPlayer implements Closeable {
    final Socket socket;
    final BufferedReader in;
    final PrintWriter out;

    public ScriptedPlayer() throws IOException {
        socket = new Socket(TcpClient.SERVER_IP, TcpClient.SERVER_PORT);
        socket.setSoTimeout(25000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out = new PrintWriter(socket.getOutputStream(), true);
    }

    /** Registers (or logs in, if the name is taken by an earlier call) and returns the profile. */
    public static ScriptedPlayer register(String user) throws IOException {
        ScriptedPlayer p = new ScriptedPlayer();
        p.send("REG", user + "<|>secret1");
        p.expect("PIN");
        return p;
    }

    public void send(String tag, String body) {
        out.println(InetPacket.Assemble(tag, body));
    }

    /** Reads packets until one has this tag and returns its body; fails after 25 s. */
    public String expect(String tag) throws IOException {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                InetPacket p = new InetPacket();
                p.Disassemble(line);
                if (p.tag.equals(tag)) return p.str;
            }
        } catch (SocketTimeoutException | InetPacket.InvalidTag e) {
            throw new AssertionError("no " + tag + ": " + e);
        }
        throw new AssertionError("no " + tag + ": connection closed");
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
