// Stand-in for UPM's LicenseError.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED
}
