package com.pelviza.bean;

/**
 * Session stats for client.report: bit rate (b), frame rate (f), size (s), latency (l) and codec
 * (m).
 */
public class DeskReportBean {
    public String b;
    public String f;
    public String s;
    public String l;
    public String m;
}
