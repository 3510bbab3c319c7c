package backend;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The push broker behind the backend stand-in: Debian's mosquitto, started here with a websockets
 * listener (the app's MqttAndroidClient) and a plain MQTT listener (the stand-in's publisher),
 * both on 127.0.0.1.
 */
public class Broker {
    private final Process process;
    private final MqttClient publisher;

    private Broker(Process process, MqttClient publisher) {
        this.process = process;
        this.publisher = publisher;
    }

    static Broker start(int wsPort) throws IOException {
        int tcpPort;
        try (ServerSocket probe = new ServerSocket(0)) {
            tcpPort = probe.getLocalPort();
        }
        try (ServerSocket probe = new ServerSocket(wsPort)) {
            probe.setReuseAddress(true);
        }
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        String text = "listener " + tcpPort + " 127.0.0.1\nprotocol mqtt\n"
                + "listener " + wsPort + " 127.0.0.1\nprotocol websockets\n"
                + "allow_anonymous true\npersistence false\n";
        Files.write(conf.toPath(), text.getBytes(StandardCharsets.UTF_8));
        String exe = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        Process process = new ProcessBuilder(exe, "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", tcpPort)) {
                break;
            } catch (IOException notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    process.destroy();
                    throw new IOException("mosquitto did not start on " + wsPort + "/" + tcpPort);
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        try {
            MqttClient client = new MqttClient("tcp://127.0.0.1:" + tcpPort, "backend-stand-in", new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            client.connect(options);
            return new Broker(process, client);
        } catch (MqttException e) {
            process.destroy();
            throw new IOException(e);
        }
    }

    /** Publishes a message; push is best effort, as on a real broker. */
    public void publish(String topic, String payload) {
        try {
            publisher.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            System.err.println("push failed: " + e);
        }
    }

    void stop() {
        try {
            publisher.disconnect();
        } catch (MqttException ignored) {
            // the broker goes away next anyway
        }
        process.destroy();
    }
}
