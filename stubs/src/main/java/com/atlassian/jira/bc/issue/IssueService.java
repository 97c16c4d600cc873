// Stand-in for Jira's IssueService: create and update validation, creation and update, as this plug-in calls them.
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.event.type.EventDispatchOption;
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

    IssueResult update(ApplicationUser user, UpdateValidationResult result, EventDispatchOption option, boolean sendMail);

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

    @Getter
    class UpdateValidationResult extends ValidationResult {
        private final MutableIssue issue;

        public UpdateValidationResult(IssueInputParameters parameters, ErrorCollection errors, MutableIssue issue) {
            super(parameters, errors);
            this.issue = issue;
        }
    }

    /**
     * Carries only the issue; Jira's IssueResult also carries an error collection and isValid.
     */
    @Getter
    @AllArgsConstructor
    class IssueResult {
        private final MutableIssue issue;
    }
}
