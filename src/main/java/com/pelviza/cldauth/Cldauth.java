package com.pelviza.cldauth;

import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelviza.bean.DeskReportBean;
import com.pelviza.maxviewer.MaxviewerCommunicator;
import com.pelviza.utils.MyApplication;
import com.pelviza.utils.StringUtils;
import com.pelviza.utils.constants;
import com.pelviza.websocket.GetParams;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * The link to the cloud-auth server (JSON-RPC over a websocket). It registers this client when
 * the link opens and keeps the uuid the server gives it; messages sent while it is not open are
 * dropped.
 */
public class Cldauth {
    private static final String TAG = "Cldauth";

    /** 0 desktop, 2 secondary desktop: the type of the next session. */
    public static int connectType = MaxviewerCommunicator.CONNECT_TYPE_DESKTOP;

    public volatile GetParams registerParameter = new GetParams();

    private volatile WebSocketClient client;
    private volatile Handler activityHandler;

    /** Opens the link unless one to the configured server is open; a link elsewhere is closed. */
    public synchronized void connect() {
        if (client != null && !client.isClosed()) {
            if (client.getURI().toString().equals(constants.Cldauth_Server_Url)) {
                return;
            }
            client.close();
        }
        Log.i(TAG, "connect " + constants.Cldauth_Server_Url);
        client = new WebSocketClient(URI.create(constants.Cldauth_Server_Url)) {
            private boolean opened = false;

            @Override
            public void onOpen(ServerHandshake handshake) {
                opened = true;
                Log.i(TAG, "open");
                String ip = getLocalSocketAddress().getAddress().getHostAddress();
                send(CldauthProtocol.register(ip, StringUtils.getVerName(MyApplication.getInstance())));
            }

            @Override
            public void onMessage(String message) {
                Log.i(TAG, "recv " + message);
                JsonObject json = JsonParser.parseString(message).getAsJsonObject();
                JsonElement id = json.get("id");
                JsonElement result = json.get("result");
                // The reply to register (id 100200) carries this client's uuid.
                if (id != null && "100200".equals(id.getAsString()) && result != null && result.isJsonObject()) {
                    registerParameter = new Gson().fromJson(result, GetParams.class);
                    Log.i(TAG, "registered uuid " + registerParameter.uuid);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i(TAG, "close " + code + " " + reason);
                Handler handler = activityHandler;
                if (opened && handler != null && client == this) {
                    handler.sendEmptyMessage(205);
                }
            }

            @Override
            public void onError(Exception ex) {
                Log.e(TAG, "error " + ex);
            }
        };
        client.connect();
    }

    /** The screen that is told (message 205) when an open link closes. */
    public void activityRegister(Handler handler) {
        activityHandler = handler;
    }

    public void deskTopConnected(String uuid) {
        send(CldauthProtocol.deskTopConnected(uuid));
    }

    public void vmFunction(int state, String uuid) {
        send(CldauthProtocol.vmFunction(state, uuid));
    }

    public void deskReportInfo(DeskReportBean bean) {
        send(CldauthProtocol.deskReport(bean));
    }

    private synchronized void send(String text) {
        if (client == null) return;
        try {
            client.send(text);
        } catch (WebsocketNotConnectedException e) {
            Log.w(TAG, "not connected, dropped " + text);
        }
    }
}
