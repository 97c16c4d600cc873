/*
 * Answers license questions for the app through the plugin license manager. A license counts as
 * valid only when one is present and reports no error, and the evaluation check builds on that
 * test.
 */
package com.norrenix.jira.wdmi.license;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

@JiraComponent
public class LicenseService {
    private final PluginLicenseManager pluginLicenseManager;
    private static final String URL_FOR_UNLICENSED_USER = "https://marketplace.atlassian.com/apps/1219171/who-deleted-my-issues";

    public LicenseService(@JiraImport PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * Reads the license twice, first to test presence, then to read it. Returns false when there
     * is no license or when it carries an error.
     */
    public boolean isAddonLicensed() {
        if (pluginLicenseManager.getLicense().isDefined()) {
            final PluginLicense license = pluginLicenseManager.getLicense().get();
            return !license.getError().isDefined();
        } else {
            return false;
        }
    }

    /**
     * Calling isAddonLicensed first means get() runs only on a license known to exist. An
     * evaluation license that has an error yields false.
     */
    public boolean isEvaluationLicense() {
        if (isAddonLicensed()) {
            final PluginLicense license = pluginLicenseManager.getLicense().get();
            return license.isEvaluation();
        } else {
            return false;
        }
    }

    public String getURLForUnlicensedUser(){
        return URL_FOR_UNLICENSED_USER;
    }
}
