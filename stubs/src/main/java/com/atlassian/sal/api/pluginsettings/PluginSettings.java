// Stand-in for SAL's PluginSettings: the settings stored under one key.
package com.atlassian.sal.api.pluginsettings;

import java.util.HashMap;
import java.util.Map;

public class PluginSettings {
    private final Map<String, Object> values = new HashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    /**
     * SAL rejects values other than String, List, Map or Properties; this stub accepts any object.
     */
    public Object put(String key, Object value) {
        return values.put(key, value);
    }
}
