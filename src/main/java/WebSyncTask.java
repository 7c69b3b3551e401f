/*
 * Sends the player's score data to a score server over HTTP on its own thread and turns the reply
 * into either updated score tables or an error message. startSync sets waitingSync and starts run.
 * run posts a form body built from the canvas size and the encoded state, reads the whole reply,
 * decodes it and checks that it ends in #. The outcome is applied only while the high score screen
 * is still showing and waitingSync is still set, so leaving or cancelling that screen discards it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class WebSyncTask implements Runnable {

    private final Main app;
    public Thread thread;

    WebSyncTask(Main owner, String id) {
        app = owner;
    }

    public final void startSync() {
        // waitingSync is set before the thread starts, so run's final check can't miss it; Select
        // on screen 1 clears it to cancel.
        app.renderer.waitingSync = true;
        thread = new Thread(this);
        thread.start();
    }

    private byte[] buildRequestData() {
        // For a 176x208 canvas, the body begins "&function=sync&device=generic-176-208&data="
        // followed by the encoded state.
        String requestData = new StringBuffer().append("&function=sync")
                .append("&device=").append("generic")
                .append("-").append(app.gameCanvas.getWidth())
                .append("-").append(app.gameCanvas.getHeight()).toString();

        requestData = new StringBuffer().append(requestData).append("&data=")
                .append(app.data.encodeState()).toString();
        // Content-Length is taken from this array, whose length can differ from the string's if
        // encodeState yields non-ASCII characters.
        return requestData.getBytes();
    }


    public final void run() {

        StringBuffer buffer = new StringBuffer();
        boolean requestOk = true;
        HttpConnection connection = null;
        DataOutputStream outputStream = null;
        DataInputStream inputStream = null;
        String responseData = "";

        try {
            // The MIDlet property Sync-URL, where set, names another score server.
            String url = app.getAppProperty("Sync-URL");
            if (url == null) {
                url = "http://www.scores.example/gladstock/gateway.php";
            }
            byte[] requestData = buildRequestData();
            int character;

            // Open HTTP connection
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length",
                    Integer.toString(requestData.length));
            connection.setRequestProperty("Connection", "close");

            // Send request data
            outputStream = connection.openDataOutputStream();
            // This path shows the error at once, whatever screen is current, and ends the task.
            if (outputStream == null) {
                app.showMessage("error % % there was a problem with the connection. please contact your network provider how to set up your phone correctly.", 8);
                thread = null;
                return;
            }

            outputStream.write(requestData);
            outputStream.close();

            // Check HTTP response
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                requestOk = false;
            }

            // Read response
            if (requestOk) {
                inputStream = new DataInputStream(connection.openInputStream());
                // Each byte is widened to a char, one per character. The bytes are then recovered
                // by getBytes in ISO-8859-1, which maps each char back to its byte, before they are
                // decoded.
                while ((character = inputStream.read()) != -1) {
                    buffer.append((char) character);
                }
                responseData = GameState.decodeBytes(buffer.toString().getBytes("ISO-8859-1"));

                // Verify response ends with #
                if (responseData.substring(responseData.length() - 1, responseData.length()).equals("#")) {
                    // A reply without a trailing # counts as failed; an empty reply makes
                    // substring throw, and the catch below counts that as failed too.
                    requestOk = true;
                } else {
                    requestOk = false;
                }
            }
        } catch (Exception e) {
            logMessage("connerror: " + e);
            requestOk = false;
        }

        // Update game state if still on high score screen
        if (app.renderer.screenId == 1 && app.renderer.waitingSync) {
            // waitingSync is cleared first so the result is applied only once; applyResponse then
            // updates data, and the table reopens at the slot that was showing.
            app.renderer.waitingSync = false;
            if (requestOk) {
                app.data.applyResponse(responseData);
                app.showScoreResult(app.data.selectedLevel);
            } else {
                app.showMessage("error % % there was a problem with the connection. please contact your network provider how to set up your phone correctly.", 8);
            }
        }

        // Clean up connection
        try {
            if (inputStream != null) inputStream.close();
            if (connection != null) connection.close();
        } catch (Exception e) {
            logMessage("failed closing connection");
        }
        thread = null;
    }

    private void logMessage(String message) {
        Main.log(message);
    }
}
