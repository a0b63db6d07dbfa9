/*
 * Serves a line-based query protocol on an already bound server socket, one client at a time,
 * until that socket is closed. Each client may send any number of newline-ended commands.
 * getAccount is answered with the signed-in user's Adobe ID, getDeviceName with the name given at
 * construction, and anything else is only logged. Closing the server socket elsewhere makes the
 * pending accept fail, and this is what ends the outer loop.
 */
package com.adobe.dpspubs.inspire.proofing;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class MDnsSocketListenerRunnable implements Runnable {
    /**
     * Taken once, when the runnable is constructed, and asked for the user profile on every
     * getAccount.
     */
    private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();

    private final ServerSocket _socket;
    private final String _deviceName;

    public MDnsSocketListenerRunnable(ServerSocket socket, String deviceName) {
        _socket = socket;
        _deviceName = deviceName;
    }

    @Override
    public void run() {
        // Checked only between clients, because a client being served keeps control in the inner
        // loop until its connection ends.
        while (!_socket.isClosed()) {
            DpsLog.d(DpsLogCategory.PROOFING, "Listening for client connections on port %d", _socket.getLocalPort());
            Socket clientSocket;
            BufferedReader in = null;
            PrintWriter out = null;
            try {
                clientSocket = _socket.accept();
                DpsLog.d(DpsLogCategory.PROOFING, "Connected to client %s", clientSocket);
                in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                // Auto-flush makes each println reach the client at once, with no separate flush
                // call.
                out = new PrintWriter(clientSocket.getOutputStream(), true);
                // After close, isConnected still reports true for a socket that was once
                // connected, so it is the isClosed test that ends this loop.
                while (clientSocket.isConnected() && !clientSocket.isClosed()) {
                    try {
                        String command = in.readLine();

                        // A null line means the client ended its stream. Closing here makes the
                        // loop condition false, so continue leaves the loop.
                        if (command == null) {
                            DpsLog.d(DpsLogCategory.PROOFING, "No more client commands. Closing client connection.");
                            clientSocket.close();
                            continue;
                        }

                        switch (command) {
                            case "getAccount":
                                String accountName = _uxAuthManager.getUserProfile().getAdobeID();
                                DpsLog.d(DpsLogCategory.PROOFING, "getAccount: %s", accountName);
                                out.println(accountName);
                                break;
                            case "getDeviceName":
                                DpsLog.d(DpsLogCategory.PROOFING, "getDeviceName: %s", _deviceName);
                                out.println(_deviceName);
                                break;
                            // Unknown commands get no reply line at all.
                            default:
                                DpsLog.w(DpsLogCategory.PROOFING, "Unrecognized command %s", command);
                                break;
                        }
                    } catch (IOException e) {
                        // The connection stays open for the client's next command unless reading
                        // failed.
                        DpsLog.e(DpsLogCategory.PROOFING, e);
                        // If this close itself throws, the outer catch logs it and the finally
                        // block still runs.
                        clientSocket.close();
                    }
                }
            } catch (IOException e) {
                // Reached when accept fails, for example after the server socket was closed, or
                // when a client's streams can't be opened. The while condition then decides
                // whether to wait for another client.
                DpsLog.e(DpsLogCategory.PROOFING, e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PROOFING, e);
                    }
                }
                if (out != null) {
                    out.close();
                }
            }
        }
        DpsLog.d(DpsLogCategory.PROOFING, "Socket connection closed on port %d", _socket.getLocalPort());
    }
}
