// Stand-in for the host music app: a key of its server configuration.
package com.zaltatro.common.config;

public class ConfigKey {

    private final String key;

    public ConfigKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
