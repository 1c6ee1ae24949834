// Stand-in for the host music app: the data of one request-timing statistic.
package com.zaltatro.common.statistics.entity;

public class StatisData {

    private long dns;
    private long connect;
    private long receive;
    private long send;
    private int type;
    private int result;

    public void setTiming(long dns, long connect, long receive, long send) {
        this.dns = dns;
        this.connect = connect;
        this.receive = receive;
        this.send = send;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setResult(int result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "type=" + type + " result=" + result + " dns=" + dns + " connect=" + connect
                + " recv=" + receive + " send=" + send;
    }
}
