/*
 * Keeps one device's MQTT session to the server over TLS. inIt builds a fresh async client through
 * connectMqtt, waits for the connect, and then subscribes to the device's get topic. Uninit waits
 * for a disconnect. Connect results, lost connections and incoming messages are passed on as
 * ScreenMsg events to ScreenMsgHandler, while publishConent sends text to the device's update
 * topic. Topics, server address and login all come from the device server link in
 * ScreenIoTClientSDK's device config, so that config must be set before inIt. The volatile
 * m_bConnected is shared between the caller and Paho's callback threads.
 */
package com.example.screensdk;

import com.example.util.ALiyunIotX509TrustManager;
import com.example.util.SignUtil;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Owns one Paho async client. m_bConnected gates subScribe and publishConent, so neither runs
 * until the connect has succeeded.
 */
class MqttWrapper {

    public MqttWrapper() {
    }

    /**
     * Returns true at once when already connected, so repeated calls neither reconnect nor
     * resubscribe. Any exception from the connect ends in false, including the one Paho throws
     * when waiting on a failed connect token. The result of subScribe does not change the return
     * value.
     */
    public boolean inIt() {

        if (null == ScreenIoTClientSDK.getDeviceConfig()) {
            System.err.println("NULL Configuration!\n");
            return false;
        }

        if (m_bConnected)
            return true;

        try {
            if (false == connectMqtt()) {
                System.err.println("Connect To MQTT Server Failed!\n");
                return false;
            }

            // The flag must be set before subScribe, which returns false while it is clear.
            m_bConnected = true;
            // 订阅获得消息
            subScribe();
            return true;

        } catch (Exception e) {
            System.err.println("Connect To MQTT Server Exception!\n Exception: " + e.getMessage());
            return false;
        }
    }


    /**
     * Blocks until the disconnect finishes, and clears m_bConnected before it returns. Both listener
     * outcomes clear it too, so a later inIt connects again even after a failed disconnect.
     */
    public boolean Uninit() {

        if (false == m_bConnected)
            return true;

        // If disconnect throws, false is returned and the flag is not cleared by this method.
        try {

            IMqttToken token = m_asyncClient.disconnect(new Object(), new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    m_bConnected = false;
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    m_bConnected = false;
                    System.err.println("Disconnect From MQTT Server Failed!\n");
                }
            });
            // Blocks until the disconnect is done; on a failed disconnect Paho throws here, which
            // leads to the catch.
            token.waitForCompletion();
            m_bConnected = false;
            return true;

        } catch (Exception e) {
            System.err.println("Disconnect From MQTT Server Exception!\n Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Subscribes with QoS 2 to /<productKey>/<deviceName>/get and blocks until the subscription is
     * acknowledged; for example, productKey pk and deviceName dev give /pk/dev/get. Messages on
     * that topic go to the listener below rather than to the client callback set in connectMqtt.
     */
    public boolean subScribe() {
        if (false == m_bConnected)
            return false;

        try {
            String strSubTopic = "/" +
                    ScreenIoTClientSDK.getDeviceConfig().getDeviceServerLink().getProductKey() +
                    "/" +
                    ScreenIoTClientSDK.getDeviceConfig().getDeviceServerLink().getDeviceName() +
                    "/get";

            IMqttToken subToken = m_asyncClient.subscribe(strSubTopic, 2, new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    // The payload is turned into text with MqttMessage.toString before ScreenMsg
                    // builds a message from it.
                    ScreenMsgHandler.HandleServerMessage(ScreenMsgHandler.ScreenMsgType.MESSAGE_ARRIAVIED,
                            ScreenMsg.GenerateScreenMessageFromServerMsg(message.toString()));
                }
            });
            subToken.waitForCompletion();

            return true;

        } catch (Exception e) {
            System.err.println("subScribe From MQTT Server Exception!\n Exception: " + e.getMessage());
            return false;
        }
    }


    /**
     * Publishes the UTF-8 bytes of content to /<productKey>/<deviceName>/update with MqttMessage's
     * default QoS and no retain flag. It returns true once the message is handed to the client,
     * not when it is delivered; delivery is reported later through deliveryComplete. A null
     * content throws inside the try and returns false.
     */
    public boolean publishConent(String content) {

        if (false == m_bConnected)
            return false;

        try {

            MqttMessage message = new MqttMessage(content.getBytes("utf-8"));

            String strPubTopic = "/" +
                    ScreenIoTClientSDK.getDeviceConfig().getDeviceServerLink().getProductKey() +
                    "/" +
                    ScreenIoTClientSDK.getDeviceConfig().getDeviceServerLink().getDeviceName() +
                    "/update";
            m_asyncClient.publish(strPubTopic, message);

            return true;

        } catch (Exception e) {
            System.err.println("publishConent From MQTT Server Exception!\n Exception: " + e.getMessage());
            System.err.println("\n content: " + content);
            return false;
        }
    }


    private boolean connectMqtt() throws Exception {
        MemoryPersistence memoryPersistence = new MemoryPersistence();
        SSLSocketFactory sslSocketFactory = createSSLSocket();
        String strTargetServer = ScreenIoTClientSDK.getDeviceConfig().getDeviceServerLink().getTargetserverlink() +
                "://" +
                ScreenIoTClientSDK.getDeviceConfig().getDeviceServerLink().getProductKey();

        strTargetServer += "." +
                ScreenIoTClientSDK.getDeviceConfig().getDeviceServerLink().getTargetserveraddr() +
                ":" +
                ScreenIoTClientSDK.getDeviceConfig().getDeviceServerLink().getTargetserverport();

        String t = System.currentTimeMillis() + "";
        // Example: clientId c1 with t 12345 gives
        // c1|securemode=2,signmethod=hmacsha1,timestamp=12345|.
        String strClientID = ScreenIoTClientSDK.getDeviceConfig().getDeviceServerLink().getClientId() +
                "|securemode=2,signmethod=hmacsha1,timestamp=" +
                t + "|";
        // The client of an earlier connect, failed or disconnected, is released first.
        if (m_asyncClient != null) {
            try {
                m_asyncClient.close();
            } catch (Exception e) {
                System.err.println("Close MQTT Client Exception!\n Exception: " + e.getMessage());
            }
        }
        // MemoryPersistence keeps in-flight QoS 1 and 2 state only in memory, so that state is
        // lost when the process ends.
        m_asyncClient = new MqttAsyncClient(strTargetServer, strClientID, memoryPersistence);

        MqttConnectOptions connOpts = new MqttConnectOptions();
        connOpts.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        connOpts.setSocketFactory(sslSocketFactory);
        // Paho reconnects by itself after a lost connection. With clean session off, the broker
        // keeps the session, including subscriptions, across those reconnects, so inIt's
        // subscription need not be redone.
        connOpts.setAutomaticReconnect(true);
        connOpts.setCleanSession(false);

        // The password is SignUtil's signature of these four values with the device secret and
        // method hmacsha1; the username is deviceName&productKey, e.g. dev&pk.
        Map<String, String> params = new HashMap<>();
        params.put("productKey", ScreenIoTClientSDK.getDeviceConfig().getDeviceServerLink().getProductKey());
        params.put("deviceName", ScreenIoTClientSDK.getDeviceConfig().getDeviceServerLink().getDeviceName());
        params.put("clientId", ScreenIoTClientSDK.getDeviceConfig().getDeviceServerLink().getClientId());
        params.put("timestamp", t);
        String strMqttUserName = ScreenIoTClientSDK.getDeviceConfig().getDeviceServerLink().getDeviceName()
                + "&" + ScreenIoTClientSDK.getDeviceConfig().getDeviceServerLink().getProductKey();

        String strMqttPassword = SignUtil.sign(params,
                ScreenIoTClientSDK.getDeviceConfig().getDeviceServerLink().getDevicesecret(),
                "hmacsha1");
        connOpts.setUserName(strMqttUserName);
        connOpts.setPassword(strMqttPassword.toCharArray());


        // Paho pings the broker when no traffic has passed for 65 seconds.
        int keepAliveSec = 65;
        connOpts.setKeepAliveInterval(keepAliveSec);

        // connect returns at once and the listener reports the outcome as an event.
        // waitForCompletion below blocks until the outcome is known and throws if the connect
        // failed, so connectMqtt only returns true after success.
        IMqttToken token = m_asyncClient.connect(connOpts, new Object(), new IMqttActionListener() {

            @Override
            public void onSuccess(IMqttToken iMqttToken) {
                // This listener may run before inIt sets the flag, so it sets it for the register.
                m_bConnected = true;
                ScreenMsgHandler.HandleServerMessage(ScreenMsgHandler.ScreenMsgType.CONNECT_TO_SERVER_SUCCESS,
                        ScreenMsg.GenerateScreenMessageFromClient("iotevent.config.register"));
            }

            @Override
            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                ScreenMsgHandler.HandleServerMessage(ScreenMsgHandler.ScreenMsgType.CONNECT_TO_SERVER_FAILED, null);
            }
        });
        // Set after the connect has started; it handles lost connections, messages on topics
        // without a per-subscription listener, and publish completions.
        m_asyncClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable throwable) {
                ScreenMsgHandler.HandleServerMessage(ScreenMsgHandler.ScreenMsgType.CONNECTION_LOST, null);
            }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                ScreenMsgHandler.HandleServerMessage(ScreenMsgHandler.ScreenMsgType.MESSAGE_ARRIAVIED,
                        ScreenMsg.GenerateScreenMessageFromServerMsg(new String(mqttMessage.getPayload(), "utf-8")));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                System.out.println("Message Send Successfully! " + ((iMqttDeliveryToken != null && iMqttDeliveryToken.getResponse() != null) ? iMqttDeliveryToken.getResponse().getKey() : "null"));
            }
        });
        token.waitForCompletion();

        return true;
    }


    /**
     * A TLS 1.2 context with no key managers, so no client certificate is sent; the trust manager
     * from the util package decides which server certificates are accepted.
     */
    private static SSLSocketFactory createSSLSocket() throws Exception {
        SSLContext context = SSLContext.getInstance("TLSV1.2");
        context.init(null, new TrustManager[]{new ALiyunIotX509TrustManager()}, null);

        SSLSocketFactory socketFactory = context.getSocketFactory();
        return socketFactory;
    }

    /**
     * volatile because Paho's callback threads write it while callers read it.
     */
    volatile boolean m_bConnected = false;
    /**
     * Replaced on each connectMqtt; null until the first connect.
     */
    MqttAsyncClient m_asyncClient;
}
