/*
 * Drives Socket's netConnect, netSend, netRecv and netClose against a one-shot echo server on a
 * loopback port chosen by the system (port 0), checking each return: a send before connecting
 * fails, a receive that times out gives 0, a peer that closed gives a negative value, and
 * connecting after the server is closed is refused.
 */
package com.bw.help.appfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.DeviceRunner;

@RunWith(DeviceRunner.class)
public class SocketTest {

    @Test
    public void echoesThroughLoopbackServerAndReportsTimeoutCloseAndRefusal() throws Exception {
        // Backlog 1 is enough because the echo thread accepts exactly one client.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread echo = new Thread() {
            @Override
            public void run() {
                try (java.net.Socket c = server.accept()) {
                    byte[] b = new byte[5];
                    // readFully blocks until all five bytes arrive, so the echo is written only
                    // after the whole "hello" is in.
                    new DataInputStream(c.getInputStream()).readFully(b);
                    c.getOutputStream().write(b);
                } catch (Exception e) {
                    // the test fails on the missing echo
                }
            }
        };
        echo.start();
        Socket net = new Socket();
        String port = "" + server.getLocalPort();
        byte[] buf = new byte[16];
        // No connection yet, so the send must come back negative.
        assertTrue(net.netSend(buf, 1) < 0);
        assertEquals(0, net.netConnect("127.0.0.1", port));
        // nothing sent yet: the timeout gives 0
        assertEquals(0, net.netRecv(buf, 16, 50));
        assertEquals(5, net.netSend("hello".getBytes(), 5));
        assertEquals(5, net.netRecv(buf, 16, 10000));
        assertEquals("hello", new String(buf, 0, 5));
        // the server has closed its end
        assertTrue(net.netRecv(buf, 16, 10000) < 0);
        assertEquals(0, net.netClose());
        echo.join();
        server.close();
        assertTrue(net.netConnect("127.0.0.1", port) < 0);
    }
}
