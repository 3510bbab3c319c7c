package com.m5173.android.zxl.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.m5173.android.zxl.application.MyApplication;
import com.m5173.android.zxl.model.Task;
import com.m5173.android.zxl.util.CommonConstants;
import com.m5173.android.zxl.util.GsonUtils;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Task changes pushed over MQTT.
 * <p>
 * Contract: after connecting, the client subscribes (QoS 1) to the topic {@code task/{userId}},
 * userId being the logged-in user's id ({@link MyApplication#getCurrentUserId()}). Each message payload
 * is the UTF-8 JSON of one {@link Task} (keys = Task field names, times in ms). Every task parsed
 * is sent as the app broadcast {@link CommonConstants#BD_TASK_CHANGE} with the Task as Serializable
 * extra "task" (heard by TaskService, MainActivity, HomeFragment and ReportFragment).
 */
public class MQTTService {

    private static final String TAG = "tag_mqtt";

    private Context context;
    private MqttAndroidClient client;

    public MQTTService(Context context, MqttAndroidClient client) {
        this.context = context;
        this.client = client;
    }

    /**
     * Connects with automatic reconnect and a clean session; nothing happens without a user.
     * Failures are only logged.
     */
    public void connect(String clientId) {
        Long userId = MyApplication.getCurrentUserId();
        if (userId == null) {
            Log.e(TAG, "未登录，不连接MQTT: " + clientId);
            return;
        }
        final String topic = "task/" + userId;

        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);

        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // A clean session loses its subscriptions, so a reconnect subscribes again.
                if (reconnect) {
                    subscribe(topic);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                Log.e(TAG, "MQTT连接断开", cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                String payload = new String(message.getPayload(), "UTF-8");
                Task task = GsonUtils.fromJson(payload, Task.class);
                if (task == null) {
                    Log.e(TAG, "MQTT消息无法解析: " + payload);
                    return;
                }
                context.sendBroadcast(new Intent(CommonConstants.BD_TASK_CHANGE).putExtra("task", task));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });

        try {
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.e(TAG, "MQTT连接成功: " + clientId);
                    subscribe(topic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "MQTT连接失败: " + clientId, exception);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "MQTT连接异常: " + clientId, e);
        }
    }

    private void subscribe(String topic) {
        try {
            client.subscribe(topic, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.e(TAG, "MQTT订阅成功: " + topic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "MQTT订阅失败: " + topic, exception);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "MQTT订阅异常: " + topic, e);
        }
    }
}
