/*
 * Queries a game server's status over the server list protocol. It opens a TCP socket, sends a
 * handshake and a status request, reads one length-prefixed JSON reply, and pulls the player
 * counts and message out of it by text search. ping returns a PingResult in every case; on failure
 * online is false and the error message is set, so callers never handle exceptions. The VarInt and
 * string helpers provide the length encoding used for both writing and reading.
 */
package com.selberen.launcher;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ServerPinger {

    /**
     * Immutable result. When online is false, latencyMs is -1 and error holds the reason.
     */
    public static class PingResult {
        public final boolean online;
        public final String motd;
        public final int playersOnline;
        public final int playersMax;
        public final long latencyMs;
        public final String error;

        public PingResult(boolean online, String motd, int playersOnline, int playersMax, long latencyMs, String error) {
            this.online = online;
            this.motd = motd;
            this.playersOnline = playersOnline;
            this.playersMax = playersMax;
            this.latencyMs = latencyMs;
            this.error = error;
        }
    }

    /**
     * timeoutMs bounds the connect and each blocking read separately. Latency runs from before the
     * connect until the reply is read, so it includes connection setup.
     */
    public static PingResult ping(String host, int port, int timeoutMs) {
        long startTime = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            socket.setSoTimeout(timeoutMs);
            // Для хоста сервера подключаемся напрямую по IP
            String targetHost = host;
            // For two listed host names the socket connects to a fixed address, while the
            // handshake below still sends the original host name.
            if ("game-server.example".equalsIgnoreCase(host) || "play.game-server.example".equalsIgnoreCase(host)) {
                targetHost = "203.0.113.10";
            }

            socket.connect(new InetSocketAddress(targetHost, port), timeoutMs);

            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());

            // 1. Handshake Packet
            ByteArrayOutputStream hsByteOut = new ByteArrayOutputStream();
            DataOutputStream hsOut = new DataOutputStream(hsByteOut);
            writeVarInt(hsOut, 0x00); // Packet ID Handshake
            writeVarInt(hsOut, 769); // Protocol Version
            writeString(hsOut, host);
            hsOut.writeShort(port);
            writeVarInt(hsOut, 1); // Following state: Status

            // The handshake is built in a buffer first because every packet must be prefixed with
            // its length as a VarInt.
            writeVarInt(out, hsByteOut.size());
            out.write(hsByteOut.toByteArray());

            // 2. Status Request Packet
            writeVarInt(out, 1); // Packet length
            out.writeByte(0x00); // Packet ID Status Request
            out.flush();

            // 3. Parse Status Response
            int packetLength = readVarInt(in);
            int packetId = readVarInt(in);
            if (packetId != 0x00) {
                return new PingResult(false, "", 0, 0, -1, "Неверный ответ сервера");
            }
            int stringLength = readVarInt(in);
            // The string must fit inside the packet, so a negative length or one larger than the
            // packet is rejected as a malformed reply.
            if (stringLength < 0 || stringLength > packetLength) {
                return new PingResult(false, "", 0, 0, -1, "Неверный ответ сервера");
            }
            byte[] stringBytes = in.readNBytes(stringLength);
            // readNBytes returns fewer bytes only at end of stream. That becomes an EOFException,
            // which is reported as offline.
            if (stringBytes.length != stringLength) {
                throw new java.io.EOFException();
            }
            String jsonResponse = new String(stringBytes, StandardCharsets.UTF_8);

            long latency = System.currentTimeMillis() - startTime;

            // Парсим JSON очень просто через substring
            int onlineCount = extractInt(jsonResponse, "\"online\":");
            int maxCount = extractInt(jsonResponse, "\"max\":");
            String motd = extractMotd(jsonResponse);

            return new PingResult(true, motd, onlineCount, maxCount, latency, null);
        } catch (Exception e) {
            return new PingResult(false, "Оффлайн", 0, 0, -1, e.getMessage());
        }
    }

    /**
     * Finds the first occurrence of key, skips whitespace, then parses the run of digits and minus
     * signs, e.g. "\"online\": 5," gives 5. A missing key or an unparsable run gives 0.
     */
    private static int extractInt(String json, String key) {
        int idx = json.indexOf(key);
        if (idx == -1) return 0;
        int startVal = idx + key.length();
        while (startVal < json.length() && Character.isWhitespace(json.charAt(startVal))) {
            startVal++;
        }
        int endVal = startVal;
        while (endVal < json.length() && (Character.isDigit(json.charAt(endVal)) || json.charAt(endVal) == '-')) {
            endVal++;
        }
        try {
            return Integer.parseInt(json.substring(startVal, endVal));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Takes the first "text" string value and turns each literal \n escape into a space. Replies
     * with no text key get the fixed default name.
     */
    private static String extractMotd(String json) {
        int idx = json.indexOf("\"text\":");
        if (idx != -1) {
            int startVal = json.indexOf("\"", idx + 7);
            if (startVal != -1) {
                int endVal = json.indexOf("\"", startVal + 1);
                if (endVal != -1) {
                    return json.substring(startVal + 1, endVal).replace("\\n", " ");
                }
            }
        }
        return "SelbeRen Server";
    }

    /**
     * Writes 7 bits per byte, low bits first, setting the high bit on every byte except the last,
     * e.g. 300 becomes 0xAC 0x02. The unsigned shift makes negative values end after five bytes.
     */
    private static void writeVarInt(DataOutputStream out, int value) throws Exception {
        while ((value & -128) != 0) {
            out.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        out.writeByte(value & 127);
    }

    /**
     * Reverses writeVarInt. A fifth byte with its continuation bit set pushes position to 35, so
     * anything longer than five bytes throws.
     */
    private static int readVarInt(DataInputStream in) throws Exception {
        int value = 0;
        int position = 0;
        byte currentByte;
        while (true) {
            currentByte = in.readByte();
            value |= (currentByte & 127) << position;
            if ((currentByte & 128) == 0) break;
            position += 7;
            if (position >= 32) throw new RuntimeException("VarInt too big");
        }
        return value;
    }

    /**
     * Strings are sent as UTF-8 bytes prefixed by their byte count, not their character count.
     */
    private static void writeString(DataOutputStream out, String s) throws Exception {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, bytes.length);
        out.write(bytes);
    }
}
