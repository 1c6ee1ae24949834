// Stand-in for the host music app: the timings of one HTTP request, in milliseconds.
package com.zaltatro.common.network;

public class RequestTiming {

    private final long dns;
    private final long netConnect;
    private final long dataSend;
    private final long dataRecv;

    public RequestTiming(long dns, long netConnect, long dataSend, long dataRecv) {
        this.dns = dns;
        this.netConnect = netConnect;
        this.dataSend = dataSend;
        this.dataRecv = dataRecv;
    }

    public long getDns() {
        return dns;
    }

    public long getNetConnect() {
        return netConnect;
    }

    public long getDataSend() {
        return dataSend;
    }

    public long getDataRecv() {
        return dataRecv;
    }

    @Override
    public String toString() {
        return "dns=" + dns + " connect=" + netConnect + " send=" + dataSend + " recv=" + dataRecv;
    }
}
