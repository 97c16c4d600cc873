// Stand-in for UPM's PluginLicense: whether it is an evaluation, and its error if any.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PluginLicense {
    private final boolean evaluation;
    private final Option<LicenseError> error;
}
