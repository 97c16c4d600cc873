// Stand-in for SAL's plug-in settings: settings by key, from the seed's "settings".
package standin;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

public class StandInPluginSettings implements PluginSettingsFactory {
    private final Map<String, PluginSettings> settings = new HashMap<>();

    public StandInPluginSettings(JsonNode seed) {
        seed.path("settings").properties().forEach(key -> key.getValue().properties()
                .forEach(setting -> createSettingsForKey(key.getKey()).put(setting.getKey(), setting.getValue().asText())));
    }

    @Override
    public PluginSettings createSettingsForKey(String key) {
        // Kept only in memory here, unlike SAL, whose plug-in settings persist.
        return settings.computeIfAbsent(key, k -> new PluginSettings());
    }
}
