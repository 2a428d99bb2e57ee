/*
 * Wraps an Apache Commons Net TelnetClient for one fixed host and port; the client is created in
 * the constructor but not opened until connect(). sendCommand writes upper-cased lines and signals
 * failure by returning false, as does disconnect. Replies are read through getReader or the raw
 * client.
 */
package org.velvaLin.smartphone.ezconfigure.lib;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Locale;

import org.velvaLin.smartphone.common.utils.Logger;

public class TelnetConnection {

    private final String SERVER_IP;
    private final int SERVERPORT;
    private org.apache.commons.net.telnet.TelnetClient client = null;

    public TelnetConnection(String serverIp, int serverPort) throws IOException {
        SERVER_IP = serverIp;
        SERVERPORT = serverPort;

        client = new org.apache.commons.net.telnet.TelnetClient();
    }

    public void  connect() throws IOException {
        try {
            client.connect(SERVER_IP,SERVERPORT);
        } catch (SocketException e) {
            Logger.log("Unable to connect: %s", e.getMessage());
            // Logs the cause's message, then throws a fresh SocketException with generic text.
            throw new SocketException("Connection error...");
        }
    }

    /**
     * Wraps the input stream anew on each call, so bytes buffered by one reader are lost to the
     * next.
     */
    public BufferedInputStream getReader() { return new BufferedInputStream(client.getInputStream()); }

    public OutputStream getOutput() { return client.getOutputStream(); }

    public boolean isConnected() { return client.isConnected(); }


    public boolean sendCommand(String command) {
        // Returns false without writing when not connected.
        if (client == null || !client.isConnected()) {
            return false;
        }

        // The English locale keeps upper-casing the same whatever the device locale; e.g. "ping"
        // becomes PING followed by a newline, then a carriage return.
        byte[] toSend = (command.toUpperCase(Locale.ENGLISH)+"\n\r").getBytes();

        OutputStream outputStream = client.getOutputStream();

        Logger.log("command: %s", new String(toSend, 0, toSend.length));
        try {
            outputStream.write(toSend, 0 ,toSend.length);
            outputStream.flush();

            Logger.log("--------------> output stream-> %s", client.getOutputStream());
        } catch (Exception e) {
            Logger.log("Error writing to output %s", e.getMessage());
            return false;
        }

        return true;
    }

    public boolean disconnect() {
        try {
            if (client != null)
                client.disconnect();
        } catch (IOException e) {
            Logger.log("Couldn't disconnect %s", e.getMessage());
            return false;
        }

        return true;
    }

    public org.apache.commons.net.telnet.TelnetClient getConnection() {
        return client;
    }
}
