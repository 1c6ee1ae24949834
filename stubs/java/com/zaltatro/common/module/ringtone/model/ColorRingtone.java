// Stand-in for the host music app: an ordered colour ring-back tone, or the result of asking for it.
package com.zaltatro.common.module.ringtone.model;

import android.text.TextUtils;

import java.io.Serializable;

public class ColorRingtone implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ringId;
    private String name;
    private String singerName;
    private String validity;
    private String code;
    private String resCode;
    private String resMsg;
    /** 1 for the user's current default tone. */
    private int status;
    private int type;

    public String getRingId() { return ringId; }
    public void setRingId(String ringId) { this.ringId = ringId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public void setSingerName(String singerName) { this.singerName = singerName; }

    public void setValidity(String validity) { this.validity = validity; }

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }

    public void setResCode(String resCode) { this.resCode = resCode; }
    public void setResMsg(String resMsg) { this.resMsg = resMsg; }

    public boolean isSuccess() { return "000000".equals(resCode); }

    /** The query succeeded and named a tone. */
    public boolean isValid() { return isSuccess() && !TextUtils.isEmpty(ringId); }

    public void setStatus(int status) { this.status = status; }

    public void setType(int type) { this.type = type; }
}
