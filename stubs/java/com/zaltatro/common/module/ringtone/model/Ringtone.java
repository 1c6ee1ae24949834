// Stand-in for the host music app: its ringtone model, shared with the ringtone module.
package com.zaltatro.common.module.ringtone.model;

import java.io.Serializable;

/**
 * One ringtone: an online ringtone (keyed by the server's ring id), a downloaded or made one
 * (keyed the same way, or by its media store id) or the device's own.
 */
public class Ringtone implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String singerName;
    /** List row state: 0 idle, 1 playing, 2 loading, 4, 5 no network, 6 paused. */
    private int playState;
    /** 1 when the file is downloaded or cached. */
    private int downloadStatus;
    /** State of the last download or setting reported for it (12 caching failed). */
    private int downloadState;
    private boolean call;
    private boolean sms;
    private boolean alarm;
    /** Set by the user rather than by a recommendation. */
    private boolean userTriggered;
    /** 9 while the ringtone is being prepared for a setting. */
    private int settingState;
    /** 1 hottest, 2 latest. */
    private int markType;
    private long playTimes;
    /** Orderable colour ring-back tone: 1 China Mobile, 2 China Unicom, 0 none or expired. */
    private int rbtType;
    private String url;
    private String filePath;
    private String playPath;
    private String validity;
    private String price;
    private String code;
    private String memo;
    private int duration;
    private Integer position;
    private boolean selected;
    /** 11 for a ringtone made with the ringtone maker. */
    private int makeStatus;
    private boolean fromPush;
    private String bannerTitle;
    private int setCount;
    private long lastSetTime;
    private String ext;
    private long sourceType;
    private int quality;
    private int packType;
    private String album;
    private long size;
    private String format;

    public static ColorRingtone toColorRingtone(Ringtone ring) {
        ColorRingtone color = new ColorRingtone();
        color.setRingId(ring.getId());
        color.setName(ring.getTitle());
        color.setSingerName(ring.getSingerName());
        color.setValidity(ring.getValidity());
        color.setCode(ring.getCode());
        return color;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getSingerName() { return singerName; }
    public void setSingerName(String singerName) { this.singerName = singerName; }

    public int getPlayState() { return playState; }
    public void setPlayState(int playState) { this.playState = playState; }

    public int getDownloadStatus() { return downloadStatus; }
    public void setDownloadStatus(int downloadStatus) { this.downloadStatus = downloadStatus; }

    public int getDownloadState() { return downloadState; }
    public void setDownloadState(int downloadState) { this.downloadState = downloadState; }

    public boolean isCall() { return call; }
    public void setCall(boolean call) { this.call = call; }

    public boolean isSms() { return sms; }
    public void setSms(boolean sms) { this.sms = sms; }

    public boolean isAlarm() { return alarm; }
    public void setAlarm(boolean alarm) { this.alarm = alarm; }

    public boolean isUserTriggered() { return userTriggered; }
    public void setUserTriggered(boolean userTriggered) { this.userTriggered = userTriggered; }

    public int getSettingState() { return settingState; }
    public void setSettingState(int settingState) { this.settingState = settingState; }

    public int getMarkType() { return markType; }
    public void setMarkType(int markType) { this.markType = markType; }

    public long getPlayTimes() { return playTimes; }
    public void setPlayTimes(long playTimes) { this.playTimes = playTimes; }

    public int getRbtType() { return rbtType; }
    public void setRbtType(int rbtType) { this.rbtType = rbtType; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }

    public String getPlayPath() { return playPath; }
    public void setPlayPath(String playPath) { this.playPath = playPath; }

    public String getValidity() { return validity; }
    public void setValidity(String validity) { this.validity = validity; }

    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }

    public String getCode() { return code; }

    public String getMemo() { return memo; }

    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }

    public Integer getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }

    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }

    public int getMakeStatus() { return makeStatus; }
    public void setMakeStatus(int makeStatus) { this.makeStatus = makeStatus; }

    public void setFromPush(boolean fromPush) { this.fromPush = fromPush; }

    public void setBannerTitle(String bannerTitle) { this.bannerTitle = bannerTitle; }

    /** Whether this ringtone was set as a system ringtone before. */
    public boolean hasSetRecord() { return setCount > 0; }
    public void addSetRecord() { setCount = 1; lastSetTime = System.currentTimeMillis(); }
    public void updateSetRecord() { setCount++; lastSetTime = System.currentTimeMillis(); }

    public String getExt() { return ext; }
    public void setExt(String ext) { this.ext = ext; }

    public void setSourceType(long sourceType) { this.sourceType = sourceType; }

    public void setQuality(int quality) { this.quality = quality; }

    public void setPackType(int packType) { this.packType = packType; }

    public void setAlbum(String album) { this.album = album; }

    public void setSize(long size) { this.size = size; }

    public void setFormat(String format) { this.format = format; }
}
