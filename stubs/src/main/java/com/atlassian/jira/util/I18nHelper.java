// Stand-in for Jira's I18nHelper: texts by key, with one parameter.
package com.atlassian.jira.util;

import java.text.MessageFormat;
import java.util.Map;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class I18nHelper {
    private final Map<String, String> texts;

    public String getText(String key, Object parameter) {
        return MessageFormat.format(texts.getOrDefault(key, key), parameter);
    }
}
