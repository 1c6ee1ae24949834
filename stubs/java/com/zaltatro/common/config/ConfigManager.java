// Stand-in for the host music app: its server configuration, read from the app's settings file.
package com.zaltatro.common.config;

import com.zaltatro.common.app.KGCommonApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The URL of each config key comes from assets/ringtone_server.properties: the server's base
 * URL ("server") followed by the key's path.
 */
public class ConfigManager {

    public static final String SETTINGS_FILE = "ringtone_server.properties";

    private static ConfigManager instance;

    private final Properties settings = new Properties();

    private ConfigManager() {
        try (InputStream in = KGCommonApplication.getContext().getAssets().open(SETTINGS_FILE)) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SETTINGS_FILE, e);
        }
    }

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /** The full URL of a key, or null for a key the settings file does not hold. */
    public String getUrl(ConfigKey key) {
        String path = settings.getProperty(key.getKey());
        return path == null ? null : settings.getProperty("server") + path;
    }
}
