package com.pelviza;

import static org.junit.Assert.*;

import com.pelviza.bean.DeskReportBean;
import com.pelviza.cldauth.CldauthProtocol;
import com.pelviza.utils.MyApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CldauthProtocolTest {

    @Test
    public void registerCarriesTheStoredUserUuid() throws Exception {
        String uuid = MyApplication.getInstance().getUserInfo().getUuid();
        assertEquals(uuid, MyApplication.getInstance().getUserInfo().getUuid());
        JSONObject msg = new JSONObject(CldauthProtocol.register("127.0.0.3", "1.0.0"));
        assertEquals("client.register", msg.getString("method"));
        assertEquals("2.0", msg.getString("jsonrpc"));
        JSONObject p = msg.getJSONObject("params");
        assertEquals(uuid, p.getString("mac"));
        assertEquals("127.0.0.3", p.getString("ip"));
        assertEquals("1.0.0", p.getString("version"));
        assertEquals("0,0", p.getString("location"));
    }

    @Test
    public void vmFunctionNamesTheStateAndLeavesAnUnknownOneBare() throws Exception {
        String[] methods = {"desktop.connect", "desktop.disconnect", "desktop.start", "desktop.stop",
                "desktop.reboot", "desktop.hardStop", "desktop.hardReboot"};
        for (int state = 0; state < methods.length; state++) {
            JSONObject msg = new JSONObject(CldauthProtocol.vmFunction(state, "vm-" + state));
            assertEquals(methods[state], msg.getString("method"));
            assertTrue(msg.has("id"));
            assertEquals("vm-" + state, msg.getJSONObject("params").getString("uuid"));
        }
        JSONObject unknown = new JSONObject(CldauthProtocol.vmFunction(9, "vm"));
        assertFalse(unknown.has("method"));
        assertFalse(unknown.has("id"));
        assertEquals("vm", unknown.getJSONObject("params").getString("uuid"));
    }

    @Test
    public void deskReportSendsTheStreamFigures() throws Exception {
        DeskReportBean bean = new DeskReportBean();
        bean.b = "4000";
        bean.f = "60";
        bean.s = "1600*900";
        bean.l = "12";
        bean.m = "H264";
        JSONObject msg = new JSONObject(CldauthProtocol.deskReport(bean));
        assertEquals("client.report", msg.getString("method"));
        JSONObject p = msg.getJSONObject("params");
        assertEquals("4000", p.getString("b"));
        assertEquals("1600*900", p.getString("s"));
        assertEquals("H264", p.getString("m"));
    }

    @Test
    public void listRepliesParseOrGiveNull() throws Exception {
        assertEquals(2, CldauthProtocol.vmListResponse(new JSONObject("{\"result\":[{\"a\":1},{\"b\":2}]}")).size());
        assertEquals(0, CldauthProtocol.appListResponse(new JSONObject("{\"result\":[]}")).size());
        assertNull(CldauthProtocol.vmListResponse(new JSONObject("{\"error\":\"x\"}")));
        assertNull(CldauthProtocol.appListResponse(new JSONObject("{\"result\":[1]}")));
    }
}
