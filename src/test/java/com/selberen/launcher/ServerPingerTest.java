/*
 * Checks ServerPinger.ping against StatusServer, which answers with 3 of 20 players and the MOTD
 * "Stub MOTD", and against two failures. In the first failure nothing listens on the port. In the
 * second, a socket replies with a well-formed packet whose id is wrong, which must give the error
 * text "Неверный ответ сервера".
 */
package com.selberen.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class ServerPingerTest {

    @Test
    void pingReadsCountsMotdAndLatencyFromTheServer() throws Exception {
        int port = Stubs.freePort();
        Process server = Stubs.statusServer(port);
        try {
            ServerPinger.PingResult result = ServerPinger.ping("127.0.0.1", port, 3000);
            // result.error becomes the assertion message, so a failed ping shows why.
            assertTrue(result.online, result.error);
            assertEquals(3, result.playersOnline);
            assertEquals(20, result.playersMax);
            assertEquals("Stub MOTD", result.motd);
            // Only a non-negative value is required, since a local round trip can measure 0 ms.
            assertTrue(result.latencyMs >= 0);
        } finally {
            server.destroyForcibly();
        }
    }

    @Test
    void pingIsOfflineOnAClosedPortAndOnAWrongPacketId() throws Exception {
        // No listener on a freshly freed port, so the connection is refused and the result is
        // offline.
        assertFalse(ServerPinger.ping("127.0.0.1", Stubs.freePort(), 3000).online);

        try (ServerSocket fake = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = fake.accept()) {
                    socket.getOutputStream().write(new byte[] {2, 1, 0}); // длина 2, id пакета 1 вместо 0
                    // Reading until end of stream keeps the socket open after the reply, so the
                    // ping must fail on the packet id and not on a closed connection.
                    socket.getInputStream().readAllBytes();
                } catch (IOException ignored) {}
            }).start();
            ServerPinger.PingResult result = ServerPinger.ping("127.0.0.1", fake.getLocalPort(), 3000);
            assertFalse(result.online);
            assertEquals("Неверный ответ сервера", result.error);
        }
    }
}
