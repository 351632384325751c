/*
 * Builds a client.register message with CldauthProtocol.register, parses it as JSON and checks the
 * JSON-RPC 2.0 envelope. It also checks that params carry the given ip and version, plus a fixed
 * location "0,0".
 */
package com.pelviza;

import static org.junit.Assert.*;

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
        JSONObject msg = new JSONObject(CldauthProtocol.register("127.0.0.3", "1.0.0"));
        assertEquals("client.register", msg.getString("method"));
        assertEquals("2.0", msg.getString("jsonrpc"));
        JSONObject p = msg.getJSONObject("params");
        // The mac field is expected to hold the stored user uuid, not a hardware address.
        assertEquals(uuid, p.getString("mac"));
        assertEquals("127.0.0.3", p.getString("ip"));
        assertEquals("1.0.0", p.getString("version"));
        assertEquals("0,0", p.getString("location"));
    }
}
