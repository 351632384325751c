package com.pelviza.websocket;

/**
 * One JSON-RPC request; params is any bean and is written with its own fields.
 */
public class WebsocketSendMsgBean {
    private String id;
    private String jsonrpc;
    private String method;
    private Object params;

    public void setId(String id) {
        this.id = id;
    }

    public void setJsonrpc(String jsonrpc) {
        this.jsonrpc = jsonrpc;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setParams(Object params) {
        this.params = params;
    }
}
