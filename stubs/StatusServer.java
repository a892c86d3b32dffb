// Stand-in for the game server: answers the status ping the way ServerPinger.ping writes and reads it.
// Run: java stubs/StatusServer.java PORT ONLINE MAX MOTD; listens on 127.0.0.1 until stopped.
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class StatusServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String motd = args[3].replace("\\", "\\\\").replace("\"", "\\\"");
        // The reply carries only players and description; a real server's status JSON also has a
        // version object.
        String json = "{\"players\":{\"max\":" + Integer.parseInt(args[2]) + ",\"online\":" + Integer.parseInt(args[1])
                + "},\"description\":{\"text\":\"" + motd + "\"}}";
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(3000);
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    in.readNBytes(readVarInt(in)); // handshake packet
                    in.readNBytes(readVarInt(in)); // status request packet

                    ByteArrayOutputStream packet = new ByteArrayOutputStream();
                    writeVarInt(packet, 0x00); // status response packet id
                    writeVarInt(packet, text.length);
                    packet.write(text);
                    OutputStream out = socket.getOutputStream();
                    writeVarInt(out, packet.size());
                    packet.writeTo(out);
                    // The socket closes after this response, whereas a real server keeps the
                    // connection open to answer a following ping packet with a pong.
                    out.flush();
                } catch (IOException e) {
                    System.err.println("[StatusServer] " + e);
                }
            }
        }
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 32; shift += 7) {
            byte b = in.readByte();
            value |= (b & 127) << shift;
            if ((b & 128) == 0) return value;
        }
        throw new IOException("VarInt too big");
    }

    private static void writeVarInt(OutputStream out, int value) throws IOException {
        while ((value & -128) != 0) {
            out.write(value & 127 | 128);
            value >>>= 7;
        }
        out.write(value);
    }
}
