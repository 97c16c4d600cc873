// Stand-in for Jira's EventDispatchOption.
package com.atlassian.jira.event.type;

public enum EventDispatchOption {
    DO_NOT_DISPATCH
}
