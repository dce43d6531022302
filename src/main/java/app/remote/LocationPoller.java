package app.remote;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import app.auth.WifiLocationProvider;
import app.json.LogHelper;
import app.traffic.TrafficProto;

/**
 * Follows the network location feed: connects to the tcp:// endpoint, asks for the path (one
 * line), then hands every record line it receives to the Wi-Fi location provider. A lost
 * connection is tried again after 5 s.
 */
public class LocationPoller implements Runnable {

    private final String endpoint;
    private final String path;

    public LocationPoller(String endpoint, String path) {
        this.endpoint = endpoint;
        this.path = path;
    }

    @Override
    public void run() {
        URI uri = URI.create(endpoint.trim());
        while (!Thread.currentThread().isInterrupted()) {
            try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                out.write(path + "\n");
                out.flush();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        WifiLocationProvider.getInstance().onWifiLocation(TrafficProto.DataRecord.parseFrom(line));
                    }
                }
            } catch (Exception e) {
                LogHelper.logWarning(LocationPoller.class.getName(), "location feed: " + e);
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
