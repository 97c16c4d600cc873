// Stand-in for Jira's RendererManager.
package com.atlassian.jira.issue;

public interface RendererManager {
    String getRenderedContent(String rendererType, String value, Object renderContext);
}
