package com.norvofen.union.util;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the SDK's settings from assets/norvofen_config.properties.
 */
public class PropertyUtil {
    public static final String CONFIG_FILE = "norvofen_config.properties";

    /**
     * The value of key in the config file, or defaultValue when the file or the key is missing.
     */
    public static String getConfig(Context context, String key, String defaultValue) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            properties.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties.getProperty(key, defaultValue);
    }
}
