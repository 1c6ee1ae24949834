// Stand-in for the host music app: a pack of three ringtones (call, SMS, alarm).
package com.zaltatro.common.module.ringtone.model;

import java.io.Serializable;

public class PackRingtone implements Serializable {

    private static final long serialVersionUID = 1L;

    private int suiteId;
    private String title;
    private String memo;
    private long playTimes;
    /** 0 none, 1 hottest, 2 latest. */
    private int tagType;
    private int seq;
    private int categoryId;
    /** When this set of ringtones was recorded, for the ringtone history. */
    private long lastModified;
    private Ringtone callRingtone;
    private Ringtone smsRingtone;
    private Ringtone alarmRingtone;

    public void setSuiteId(int suiteId) { this.suiteId = suiteId; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getMemo() { return memo; }
    public void setMemo(String memo) { this.memo = memo; }

    public long getPlayTimes() { return playTimes; }
    public void setPlayTimes(long playTimes) { this.playTimes = playTimes; }

    public int getTagType() { return tagType; }
    public void setTagType(int tagType) { this.tagType = tagType; }

    public void setSeq(int seq) { this.seq = seq; }

    public void setCategoryId(int categoryId) { this.categoryId = categoryId; }

    public long getLastModified() { return lastModified; }
    public void setLastModified(long lastModified) { this.lastModified = lastModified; }

    public Ringtone getCallRingtone() { return callRingtone; }
    public void setCallRingtone(Ringtone callRingtone) { this.callRingtone = callRingtone; }

    public Ringtone getSmsRingtone() { return smsRingtone; }
    public void setSmsRingtone(Ringtone smsRingtone) { this.smsRingtone = smsRingtone; }

    public Ringtone getAlarmRingtone() { return alarmRingtone; }
    public void setAlarmRingtone(Ringtone alarmRingtone) { this.alarmRingtone = alarmRingtone; }
}
