/*
 * Builds a ConfigurationItem from seven boolean flags held in plugin settings and the excluded
 * project ids held by ExceptProjectService. isLoggableProject rebuilds that whole item on every
 * call and checks one project id against the excluded list.
 */
package com.norrenix.jira.services;

import com.norrenix.jira.ao.ExceptProjectAO;
import com.norrenix.jira.dto.ConfigurationItem;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@JiraComponent
public class ConfigurationService {

	private static final String ON = "on";
	private final PluginSettings pluginSettings;
	private final ExceptProjectService exceptProjectService;
	
	@Inject
	public ConfigurationService(@JiraImport PluginSettingsFactory pluginSettingsFactory, @JiraComponent ExceptProjectService exceptProjectService) {
		// Every key read below lives under this settings namespace, so changing the string
		// separates the code from values already stored.
		this.pluginSettings = pluginSettingsFactory.createSettingsForKey("com.norrenix.addons.who-deleted-my-issues");
		this.exceptProjectService = exceptProjectService;
	}

	public ConfigurationItem getWDMIConfiguration() {
		return ConfigurationItem.builder()
				.saveAssignee(getBooleanValueFromConfig("saveAssignee"))
				.saveComments(getBooleanValueFromConfig("saveComments"))
				.saveCsv(getBooleanValueFromConfig("saveCsv"))
				.saveDesc(getBooleanValueFromConfig("saveDescription"))
				.saveReporter(getBooleanValueFromConfig("saveReporter"))
				.saveResolution(getBooleanValueFromConfig("saveResolution"))
				.saveStatus(getBooleanValueFromConfig("saveStatus"))
				.nologProjects(getExceptProjectIds())
				.build();
	}

	private List<Long> getExceptProjectIds() {
		// Each exception record contributes its project id, and duplicates are kept.
		return Arrays.stream(exceptProjectService.findAll()).map(ExceptProjectAO::getProject).collect(Collectors.toList());
	}

	private boolean getBooleanValueFromConfig(String key) {
		String value = (String) pluginSettings.get(key);
		// Only the exact string "on" counts as true, so a missing key or a value like "true" reads
		// as false; the cast fails if a stored value is not a String.
		return value != null && ON.equals(value);
	}

	public boolean isLoggableProject(Long projectId) {
		// A null id is reported as not loggable without building the configuration.
		if (projectId != null) {
			return !getWDMIConfiguration().getNologProjects().contains(projectId);
		}
		return false;
	}
}
