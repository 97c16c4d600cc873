// Stand-in for Jira's Options: a field's list of options.
package com.atlassian.jira.issue.customfields.option;

import java.util.ArrayList;

public class Options extends ArrayList<Option> {
}
