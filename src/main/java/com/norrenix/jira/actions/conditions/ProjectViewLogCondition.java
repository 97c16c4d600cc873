/*
 * Shows or hides a web UI element based on a stored plugin setting: the constructor binds a
 * settings store for one plugin key, and each display check reads the project-log flag from it.
 */
package com.norrenix.jira.actions.conditions;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;

public class ProjectViewLogCondition implements Condition {
    private final PluginSettings pluginSettings;

    public ProjectViewLogCondition(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettings = pluginSettingsFactory.createSettingsForKey("com.norrenix.addons.who-deleted-my-issues");
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {

    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        String enableLogConstant = (String) pluginSettings.get("enableProjectLog");
        // Displays only when the stored value is exactly "on"; an unset setting (null) or any
        // other value, such as "off", hides the element.
        return enableLogConstant != null && "on".equals(enableLogConstant);
    }
}
