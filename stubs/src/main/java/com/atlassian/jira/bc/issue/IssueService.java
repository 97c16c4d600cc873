// Stand-in for Jira's IssueService: create and update validation, and creation, as this plug-in calls them.
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

public interface IssueService {
    IssueInputParameters newIssueInputParameters(Map<String, String[]> actionParameters);

    CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters parameters);

    CreateValidationResult validateSubTaskCreate(ApplicationUser user, Long parentId, IssueInputParameters parameters);

    IssueResult create(ApplicationUser user, CreateValidationResult result);

    UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters parameters);

    @Getter
    @AllArgsConstructor
    class ValidationResult {
        private final IssueInputParameters parameters;
        private final ErrorCollection errorCollection;

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }
    }

    class CreateValidationResult extends ValidationResult {
        public CreateValidationResult(IssueInputParameters parameters, ErrorCollection errors) {
            super(parameters, errors);
        }
    }

    class UpdateValidationResult extends ValidationResult {
        public UpdateValidationResult(IssueInputParameters parameters, ErrorCollection errors) {
            super(parameters, errors);
        }
    }

    @Getter
    @AllArgsConstructor
    class IssueResult {
        private final MutableIssue issue;
    }
}
