/*
 * Builds JSON-RPC 2.0 request strings for a websocket server and parses two kinds of list reply.
 * Each request method fills a fresh WebsocketSendMsgBean with a fixed literal id, the "2.0"
 * version tag and a method name, attaches one parameter bean and serializes it through
 * StringUtils.toJson; nothing is sent from here. The two response parsers take an already parsed
 * JSONObject reply and map its "result" array into Gson beans. All methods are static and share
 * nothing but the log tag, so they can be called in any order.
 */
package com.pelviza.cldauth;

import android.os.Build;
import android.util.Log;

import com.pelviza.bean.DeskReportBean;
import com.pelviza.utils.MyApplication;
import com.pelviza.utils.StringUtils;
import com.pelviza.websocket.GetParams;
import com.pelviza.websocket.InputBean;
import com.pelviza.websocket.LogUploadParams;
import com.pelviza.websocket.OpenDeskParam;
import com.pelviza.websocket.SortLableNameBean;
import com.pelviza.websocket.TVSendMsgBean;
import com.pelviza.websocket.WebsocketDeskListResult;
import com.pelviza.websocket.WebsocketRegisterParam;
import com.pelviza.websocket.WebsocketSendMsgBean;
import com.pelviza.websocket.WxCodeParam;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CldauthProtocol {

    /**
     * Used by every log call here; it is not final, so reassigning it changes the tag for all
     * later calls.
     */
    private static String TAG = "Cldauth";

    /**
     * Does nothing; every method is static and is called on the class.
     */
    public CldauthProtocol() {
    }

    /**
     * The mac field is filled from the stored user uuid rather than a hardware address. The os
     * field carries the device model, edition carries the Android release string, and location is
     * always the literal "0,0". The caller supplies the local IP and the app version name.
     */
    public static String register(String localMachineIpAddresse, String versionName) {
        Log.i(TAG, "send Register uuid " + MyApplication.getInstance().getUserInfo().getUuid());
        Log.i(TAG, "android.os.Build.VERSION.RELEASE " + android.os.Build.VERSION.RELEASE);
        WebsocketSendMsgBean websocketSendMsgBean = new WebsocketSendMsgBean();
        websocketSendMsgBean.setId("100200");
        websocketSendMsgBean.setJsonrpc("2.0");
        websocketSendMsgBean.setMethod("client.register");
        WebsocketRegisterParam websocketRegisterParam = new WebsocketRegisterParam();
        websocketRegisterParam.setLabel("VEGArenaM-TV");
        websocketRegisterParam.setMac(MyApplication.getInstance().getUserInfo().getUuid());
        websocketRegisterParam.setIp(localMachineIpAddresse);
        websocketRegisterParam.setOs(android.os.Build.MODEL);
        websocketRegisterParam.setPlatform("android");
        // os.arch comes from the runtime's system properties, so it reports that runtime's CPU
        // architecture string.
        websocketRegisterParam.setArch(System.getProperty("os.arch"));
        websocketRegisterParam.setEdition(android.os.Build.VERSION.RELEASE);
        websocketRegisterParam.setVersion(versionName);
        websocketRegisterParam.setLocation("0,0");
        websocketSendMsgBean.setParams(websocketRegisterParam);
        return StringUtils.toJson(websocketSendMsgBean);
    }

    /**
     * Username and password are placed unchanged into GetParams and so become part of the returned
     * JSON text.
     */
    public static String login(String username,String pass) {
        Log.i(TAG, "send Login");

        WebsocketSendMsgBean websocketSendMsgBean = new WebsocketSendMsgBean();
        websocketSendMsgBean.setId("100300");
        websocketSendMsgBean.setJsonrpc("2.0");
        websocketSendMsgBean.setMethod("user.login");
        GetParams websocketLoginParam = new GetParams();
        websocketLoginParam.username = username;
        websocketLoginParam.password = pass;
        websocketSendMsgBean.setParams(websocketLoginParam);
        return StringUtils.toJson(websocketSendMsgBean);
    }

    /**
     * No params object is set, so this request carries only id, version and method.
     */
    public static String logout() {
        Log.i(TAG, "send Logout");
        WebsocketSendMsgBean websocketSendMsgBean = new WebsocketSendMsgBean();
        websocketSendMsgBean.setId("100500");
        websocketSendMsgBean.setJsonrpc("2.0");
        websocketSendMsgBean.setMethod("user.logout");
        return StringUtils.toJson(websocketSendMsgBean);
    }

    /**
     * userId is always set, even when null; feature is set only when featureName is non-null.
     */
    public static String vmListRequest(String userId,String featureName) {
        Log.e(TAG, "send vmList "+featureName);
        WebsocketSendMsgBean websocketSendMsgBean = new WebsocketSendMsgBean();
        websocketSendMsgBean.setId("100400");
        websocketSendMsgBean.setJsonrpc("2.0");
        websocketSendMsgBean.setMethod("desktop.list");
        GetParams websocketDeskListParam = new GetParams();
        websocketDeskListParam.userId = userId;
        if(featureName!=null){
            websocketDeskListParam.feature = featureName;
        }
        websocketSendMsgBean.setParams(websocketDeskListParam);
        return StringUtils.toJson(websocketSendMsgBean);
    }

    /**
     * Maps the reply's "result" array to WebsocketDeskListResult beans in array order. The
     * org.json array is turned back into text and re-parsed by Gson's JsonParser so each element
     * can go through gson.fromJson. An empty array gives an empty list. A missing or non-array
     * "result", or an element Gson cannot map, prints the stack trace and returns null, so callers
     * must test for null as well as for an empty list.
     */
    public static ArrayList<WebsocketDeskListResult> vmListResponse(JSONObject jsonData) {
        try {
            ArrayList<WebsocketDeskListResult> deskList = new ArrayList<>();
            JSONArray result = jsonData.getJSONArray("result");
            //解析数组
            JsonParser jsonParser = new JsonParser();
            JsonArray jsonElements = jsonParser.parse(result.toString()).getAsJsonArray();
            Gson gson = new Gson();
            for (JsonElement jsonElement : jsonElements) {
                WebsocketDeskListResult desk = gson.fromJson(jsonElement, WebsocketDeskListResult.class);
                deskList.add(desk);
            }
            return deskList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    //应用列表

    public static String appListRequest() {
        Log.e(TAG, "send appList");
        WebsocketSendMsgBean websocketSendMsgBean = new WebsocketSendMsgBean();
        websocketSendMsgBean.setId("103200");
        websocketSendMsgBean.setJsonrpc("2.0");
        websocketSendMsgBean.setMethod("app.list");
        OpenDeskParam vmOpenParam = new OpenDeskParam();
        // app.list targets no desktop, so the uuid of the reused OpenDeskParam is set to null
        // explicitly.
        vmOpenParam.uuid = null;
        websocketSendMsgBean.setParams(vmOpenParam);
        return StringUtils.toJson(websocketSendMsgBean);
    }

    /**
     * Same parsing path as vmListResponse, producing SortLableNameBean items; it also returns null
     * on any exception and an empty list for an empty array.
     */
    public static ArrayList<SortLableNameBean> appListResponse(JSONObject jsonData) {
        try {
            ArrayList<SortLableNameBean> appList = new ArrayList<>();
            JSONArray result = jsonData.getJSONArray("result");
            //解析数组
            JsonParser jsonParser = new JsonParser();
            JsonArray jsonElements = jsonParser.parse(result.toString()).getAsJsonArray();
            Gson gson = new Gson();
            for (JsonElement jsonElement : jsonElements) {
                SortLableNameBean app = gson.fromJson(jsonElement, SortLableNameBean.class);
                appList.add(app);
            }
            return appList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds one of seven desktop control requests chosen by state: 0 connect, 1 disconnect, 2
     * start, 3 stop, 4 reboot, 5 hardStop, 6 hardReboot, each with its own fixed id. For example,
     * state 3 with vmId "a1" yields method desktop.stop and params uuid "a1". A state outside 0 to
     * 6 leaves id and method unset, while jsonrpc and params are still filled.
     */
    public static String vmFunction(int state, String vmId) {
        WebsocketSendMsgBean websocketSendMsgBean = new WebsocketSendMsgBean();
        switch (state) {
            case 0: //连接桌面
                Log.i(TAG, "send vmConnect " + vmId);
                websocketSendMsgBean.setId("100900");
                websocketSendMsgBean.setMethod("desktop.connect");
                break;
            case 1://断开桌面
                Log.i(TAG, "send vmDisconnect " + vmId);
                websocketSendMsgBean.setId("101000");
                websocketSendMsgBean.setMethod("desktop.disconnect");
                break;
            case 2: //开启桌面
                Log.i(TAG, "send vmOpen " + vmId);
                websocketSendMsgBean.setId("100600");
                websocketSendMsgBean.setMethod("desktop.start");
                break;
            case 3: //关闭桌面
                Log.i(TAG, "send vmClose " + vmId);
                websocketSendMsgBean.setId("100700");
                websocketSendMsgBean.setMethod("desktop.stop");
                break;
            case 4: //重启桌面
                Log.i(TAG, "send vmReboot " + vmId);
                websocketSendMsgBean.setId("100800");
                websocketSendMsgBean.setMethod("desktop.reboot");
                break;
            case 5: //强制关闭桌面
                Log.i(TAG, "send vmCloseRorce " + vmId);
                websocketSendMsgBean.setId("1101300");
                websocketSendMsgBean.setMethod("desktop.hardStop");
                break;
            case 6: //强制重启桌面
                Log.i(TAG, "send vmRebootRorce " + vmId);
                websocketSendMsgBean.setId("1101400");
                websocketSendMsgBean.setMethod("desktop.hardReboot");
                break;
            default:
                break;
        }
        // Done after the switch so every branch, default included, gets the version tag and the
        // target uuid.
        websocketSendMsgBean.setJsonrpc("2.0");
        OpenDeskParam vmOpenParam = new OpenDeskParam();
        vmOpenParam.uuid = vmId;
        websocketSendMsgBean.setParams(vmOpenParam);
        return StringUtils.toJson(websocketSendMsgBean);
    }

    /**
     * Carries the uuid in GetParams, unlike vmFunction, which uses OpenDeskParam for the same kind
     * of target.
     */
    public static String deskTopConnected(String uuid) {
        Log.i(TAG, "deskTopConnected");
        WebsocketSendMsgBean websocketSendMsgBean = new WebsocketSendMsgBean();
        websocketSendMsgBean.setId("103700");
        websocketSendMsgBean.setJsonrpc("2.0");
        websocketSendMsgBean.setMethod("desktop.connected");
        GetParams getUserParam = new GetParams();
        getUserParam.uuid = uuid;
        websocketSendMsgBean.setParams(getUserParam);
        return StringUtils.toJson(websocketSendMsgBean);
    }
    public static String wxCode(String code) {
        Log.i(TAG, "wxCode");
        WebsocketSendMsgBean websocketSendMsgBean = new WebsocketSendMsgBean();
        websocketSendMsgBean.setId("1101800");
        websocketSendMsgBean.setJsonrpc("2.0");
        websocketSendMsgBean.setMethod("");
        // The given code is wrapped in WxCodeParam under its own fixed id.
        WxCodeParam wxCodeParam = new WxCodeParam();
        wxCodeParam.code = code;
        websocketSendMsgBean.setParams(wxCodeParam);
        return StringUtils.toJson(websocketSendMsgBean);

    }

    /**
     * The file field is bck_ulr followed directly by StringUtils.getFileName(). No separator is
     * inserted, so the prefix must already end with one if the path needs it.
     */
    public static String getUploadBean(String bck_ulr){
        WebsocketSendMsgBean websocketSendMsgBean = new WebsocketSendMsgBean();
        websocketSendMsgBean.setId("1101900");
        websocketSendMsgBean.setJsonrpc("2.0");
        websocketSendMsgBean.setMethod("client.log");
        LogUploadParams logUploadParams = new LogUploadParams();
        logUploadParams.file =  bck_ulr+ StringUtils.getFileName();
        websocketSendMsgBean.setParams(logUploadParams);
        return StringUtils.toJson(websocketSendMsgBean);
    }

    /**
     * Addresses another client: uuid becomes targetId, and msg is passed through unchanged as the
     * message text.
     */
    public static String sendMsgToTV(String uuid, String msg) {
        Log.i(TAG, "sendMsgToTV");
        WebsocketSendMsgBean websocketSendMsgBean = new WebsocketSendMsgBean();
        websocketSendMsgBean.setId("1102000");
        websocketSendMsgBean.setJsonrpc("2.0");
        websocketSendMsgBean.setMethod("client.message");
        TVSendMsgBean tvMsgParam = new TVSendMsgBean();
        tvMsgParam.targetId = uuid;
        tvMsgParam.message = msg;
        websocketSendMsgBean.setParams(tvMsgParam);
        return StringUtils.toJson(websocketSendMsgBean);
    }

    /**
     * Both codes go into an InputBean; only the machine code is written to the log.
     */
    public static String input(String machineCode, String verificationCode) {
        Log.i(TAG, "send input 机器码="+machineCode);
        WebsocketSendMsgBean websocketSendMsgBean = new WebsocketSendMsgBean();
        websocketSendMsgBean.setId("1102300");
        websocketSendMsgBean.setJsonrpc("2.0");
        websocketSendMsgBean.setMethod("desktop.input");
        InputBean inputBean = new InputBean();
        inputBean.machineCode = machineCode;
        inputBean.verificationCode = verificationCode;
        websocketSendMsgBean.setParams(inputBean);
        return StringUtils.toJson(websocketSendMsgBean);
    }

    /**
     * The machine code is placed in the uuid field of GetParams.
     */
    public static String updateVersification(String machineCode) {
        Log.i(TAG, "send 更新验证码 uuid="+ machineCode);
        WebsocketSendMsgBean websocketSendMsgBean = new WebsocketSendMsgBean();
        websocketSendMsgBean.setId("1102400");
        websocketSendMsgBean.setJsonrpc("2.0");
        websocketSendMsgBean.setMethod("desktop.verification");
        GetParams verificationParam = new GetParams();
        verificationParam.uuid = machineCode;
        websocketSendMsgBean.setParams(verificationParam);
        return StringUtils.toJson(websocketSendMsgBean);
    }

    public static String deskReport(DeskReportBean deskReportBean) {
        Log.i(TAG, "终端上报消息 ");
        WebsocketSendMsgBean websocketSendMsgBean = new WebsocketSendMsgBean();
        // The id is the current time in milliseconds as text rather than a fixed literal, so two
        // reports built in the same millisecond share an id. The caller's DeskReportBean is
        // attached directly as params.
        websocketSendMsgBean.setId(System.currentTimeMillis()+"");
        websocketSendMsgBean.setJsonrpc("2.0");
        websocketSendMsgBean.setMethod("client.report");
        websocketSendMsgBean.setParams(deskReportBean);
        return StringUtils.toJson(websocketSendMsgBean);
    }

}
