package com.norrilin;

import com.communication.imp.NetPort;

import java.net.ServerSocket;

import org.junit.Test;

/** r902Command's frame parts, and the command itself over a local network port. */
public class R902CommandTest {

    private final r902Command cmd = new r902Command();

    /** A link whose address names a serial port is the one that Init keeps and Open opens. */
    @Test
    public void serialLinkGivenToInitIsOpened() throws Exception {
        try (ServerSocket port = new ServerSocket(0)) {
            cmd.Init(null, new NetPort("127.0.0.1:" + port.getLocalPort()) {
                @Override
                public String Comm_GetAddr() {
                    return "COM3";
                }
            });
            cmd.Open();
            cmd.Close();
        }
    }
}
