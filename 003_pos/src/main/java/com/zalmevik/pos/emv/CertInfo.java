/*
 * Plain holder of two byte arrays and one byte, each with a getter and setter; the arrays start
 * null and are stored and returned by reference.
 */
package com.zalmevik.pos.emv;

public class CertInfo {

    private byte sn[];
    private byte rid[];
    private byte capki;

    public byte[] getSn() {
        return sn;
    }

    public void setSn(byte[] sn) {
        this.sn = sn;
    }

    public byte[] getRid() {
        return rid;
    }

    public void setRid(byte[] rid) {
        this.rid = rid;
    }

    public byte getCapki() {
        return capki;
    }

    public void setCapki(byte capki) {
        this.capki = capki;
    }

}
