/*
 * Wraps a list of deleted-issue records together with a separate count for a REST response.
 */
package com.norrenix.jira.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@RequiredArgsConstructor
@AllArgsConstructor
@Builder
public class DeletedIssueRestResponseModel {
	/**
	 * Set independently of the list; nothing here keeps it equal to the list's length.
	 */
	private int size;
	private List<DeletedIssueRestModel> deletedIssues;
}
