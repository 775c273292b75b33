/*
 * Holds one candidate application's identifier bytes, name bytes and priority byte behind plain
 * accessors; the arrays start null and the setters keep the caller's reference.
 */
package com.zalmevik.pos.emv;

public class CandidateAppInfo {

    private byte []aid;
    private byte[] appName;
    private byte priority;

    public byte[] getAid() {
        return aid;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    public byte[] getAppName() {
        return appName;
    }

    public void setAppName(byte[] appName) {
        this.appName = appName;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }
}
