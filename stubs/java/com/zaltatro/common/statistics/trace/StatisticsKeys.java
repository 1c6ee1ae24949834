// Stand-in for the host music app: the keys of its click statistics.
package com.zaltatro.common.statistics.trace;

public class StatisticsKeys {

    public static final StatisticsKeys RING_SELECT_MUSIC_CLICK = new StatisticsKeys("ring_select_music_click", null);
    public static final StatisticsKeys RING_SEARCH_CLICK = new StatisticsKeys("ring_search_click", null);
    public static final StatisticsKeys RINGTONE_CATEGORY_CLICK = new StatisticsKeys("ringtone_category_click", null);
    public static final StatisticsKeys RING_MANAGE_COLOR_RINGTONE = new StatisticsKeys("ring_manage_color_ringtone", null);
    public static final StatisticsKeys BANNER_CLICK = new StatisticsKeys("banner_click", null);

    private final String name;
    private final String label;

    private StatisticsKeys(String name, String label) {
        this.name = name;
        this.label = label;
    }

    /** The same key with a label, e.g. the name of the category clicked. */
    public StatisticsKeys withLabel(String label) {
        return new StatisticsKeys(name, label);
    }

    @Override
    public String toString() {
        return label == null ? name : name + "/" + label;
    }
}
