/*
 * Pairs Jira issue input parameters with an IssueService create-validation result, using a
 * Lombok-generated builder and accessors.
 */
package com.norrenix.jira.dto;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueInputParameters;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class IssueValidationDTO {
    private IssueInputParameters issueInputParameters;
    private IssueService.CreateValidationResult issueResult;
}
