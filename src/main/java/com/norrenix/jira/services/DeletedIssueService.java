/*
 * Stores, queries and removes deleted-issue records and their comments through Active Objects. The
 * listener feeds it through create and logComments; the comment rows carry both the issue key and
 * the issue id, and removal goes by id. Bulk removal pages through records, deleting them and
 * their comments and counting them in a shared field, and every removal made by the logged-in user
 * is written to the deletion log. Filtered listing parses a filter string into LIKE clauses plus a
 * millisecond date range, adds an optional project-key clause, then pages, sorts newest first and
 * renders each description as wiki markup.
 */
package com.norrenix.jira.services;

import com.norrenix.jira.ao.CommentAO;
import com.norrenix.jira.ao.DeletedIssueAO;
import com.norrenix.jira.dto.DeletedIssueInfo;
import com.norrenix.jira.dto.DeletedIssueRestModel;
import com.norrenix.jira.dto.PaginationResponseDTO;
import com.norrenix.jira.dto.QueryAndParameters;
import com.norrenix.jira.utils.ConverterUtils;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.google.common.base.Joiner;

import jakarta.inject.Inject;
import jakarta.validation.ValidationException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.norrenix.jira.utils.Constants.FIRST_PAGE;
import static com.norrenix.jira.utils.Constants.ISSUES_PER_PAGE;

@JiraComponent
public class DeletedIssueService {

	public static final int PAGE_SIZE = 200;
	private static final String DATE_DEL_DESC = "DATE_DEL desc";
	private static final String AND = " AND ";
	private static final Logger log = LoggerFactory.getLogger(DeletedIssueService.class);
    private final ActiveObjects ao;
    private final RendererManager rendererManager;
	private final JiraAuthenticationContext jiraAuthenticationContext;
    private final DeletedLogService deletedLogService;
	/**
	 * Running total for deleteAll; reset there and increased by deleteIssuesBatch, so concurrent
	 * calls share it.
	 */
	private int deletedIssues = 0;
	
    @Inject
    public DeletedIssueService(@ComponentImport ActiveObjects ao, RendererManager rendererManager, @JiraImport JiraAuthenticationContext jiraAuthenticationContext, @JiraComponent DeletedLogService deletedLogService) {
        this.ao = ao;
        this.rendererManager = rendererManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.deletedLogService = deletedLogService;
    }

	public int getDeletedIssuesCount() {
		return ao.count(DeletedIssueAO.class);
	}

    public DeletedIssueAO findById(long id) {
        // When several rows share an issue id, the first returned row wins.
        DeletedIssueAO[] aos = ao.find(DeletedIssueAO.class, "ISSUE_ID = ?", id);
        if (aos != null && aos.length > 0) {
            return aos[0];
        }
        return null;
    }

    public DeletedIssueAO[] findAll(int page, int limit) {
        // The offset always steps by PAGE_SIZE whatever limit is, so page 2 starts at row 400.
        int offset = page * PAGE_SIZE;
        return ao.find(DeletedIssueAO.class, Query.select().limit(limit).offset(offset).order(DATE_DEL_DESC));
    }

    public void deleteAll() {
        deletedIssues = 0;
        int deletedLoggedIssues = deleteIssuesBatch();
        if (deletedLoggedIssues > 0) {
            // Nothing is logged when no rows were removed; a logged-in user is required to
            // attribute the entry.
            deletedLogService.create(jiraAuthenticationContext.getLoggedInUser().getUsername(), new Date(), (long) deletedLoggedIssues);
        }
    }

	protected int deleteIssuesBatch() {
        int totalIssues = getDeletedIssuesCount();
        // A float keeps the partial last page, so 450 records give 2.25 and the loop runs three
        // times for i = 0, 1, 2.
        float totalPages = (totalIssues / (float) PAGE_SIZE);
        int pageSkip = 0;
		// No offset is set at first, because each pass deletes the rows it fetched and the next
		// find returns the following ones from the start.
		Query query = Query.select().limit(PAGE_SIZE);
        
		for (int i = 0; i < totalPages; i++) {

			try {
				DeletedIssueAO[] elements = ao.find(DeletedIssueAO.class, query);
				List<Long> ids = Arrays.stream(elements).map(DeletedIssueAO::getIssueId).collect(Collectors.toList());
                ao.delete(elements);
                deleteCommentsFromIssue(ids);
                deletedIssues += elements.length;
			} catch (ValidationException e) {
				log.error("Error Deleting issues : ", e);
				// After a failed pass the offset moves forward one page, so later passes skip past
				// the rows that could not be deleted.
				pageSkip = pageSkip + PAGE_SIZE;
				query.offset(pageSkip); //Avoid deleting a issue that generates a deletion exception
			}
		}

        return deletedIssues;
    }

    public void deleteIssue(Long issueId) {
        DeletedIssueAO[] deletedIssueAOS = ao.find(DeletedIssueAO.class, "ISSUE_ID = ?", issueId);
        if (deletedIssueAOS.length > 0) {
            // Comments go before the record, both keyed by the stored issue id; the log entry
            // counts one removal.
            ao.deleteWithSQL(CommentAO.class, "ISSUE_ID = ?", deletedIssueAOS[0].getIssueId());
            ao.delete(deletedIssueAOS);
            deletedLogService.create(jiraAuthenticationContext.getLoggedInUser().getUsername(), new Date(), 1L);
        }
    }

    private void deleteCommentsFromIssue(List<Long> issueIds) {
	    for (Long id : issueIds) {
	    	try {
	    		// Each issue's comments are removed on their own, so one failure is logged and the
	    		// rest still run.
	    		ao.deleteWithSQL(CommentAO.class, "ISSUE_ID = ?", id);
			} catch (Exception e) {
				log.error("Error removing comments from issue {}", id, e);
			}
		}
	}

    public DeletedIssueAO create(DeletedIssueInfo deletedIssueInfo) {
        try {
            DeletedIssueAO element = ao.create(DeletedIssueAO.class);
            element.setKey(deletedIssueInfo.getIssueKey());
			element.setIssueId(deletedIssueInfo.getIssueId());
            element.setUsername(deletedIssueInfo.getIssueUsername());
            element.setDateDel(deletedIssueInfo.getIssueDeletionDate());
            element.setSummary(deletedIssueInfo.getIssueSummary());
            element.setIssueType(deletedIssueInfo.getIssueType());
            element.setAssignee(deletedIssueInfo.getIssueAssignee());
            element.setReporter(deletedIssueInfo.getIssueReporter());
            element.setResolution(deletedIssueInfo.getIssueResolution());
            element.setDescription(deletedIssueInfo.getIssueDescription());
            element.setStatus(deletedIssueInfo.getIssueStatus());
            element.setCSV(deletedIssueInfo.getIssueCsv());
            element.setBulk(deletedIssueInfo.isIssueBulk());
            // The millisecond column is derived from the deletion date, so that date must be
            // non-null; the date filters compare against this column.
            element.setDateDelMiliseconds(deletedIssueInfo.getIssueDeletionDate().getTime());
			// Any runtime failure here is logged and turns into a null result.
			element.save();
            return element;
        } catch (RuntimeException e) {
            log.error("Cannot create element", e);
			return null;
        }
    }

	public void logComments(List<Comment> comments, DeletedIssueInfo deletedIssueInfo) {
	    for (Comment c : comments) {
	    	try {
				// Each comment is saved in its own try, so a bad comment is logged and skipped
				// while the others are kept.
				CommentAO entity = ao.create(CommentAO.class);
				entity.setComment(c.getBody());
				entity.setDate(c.getUpdated());
				entity.setUser(c.getAuthorApplicationUser().getUsername());
				// Both the key and the id are stored, because lookup is by key while removal is by
				// id.
				entity.setDeletedIssue(deletedIssueInfo.getIssueKey());
				entity.setIssueId(deletedIssueInfo.getIssueId());
				entity.save();
			} catch (Exception e) {
	    		log.error("Error logging comment {}", c, e);
			}
		}
	}

	public CommentAO[] findCommentsByIssueKey(String issueKey) {
		// A blank key or a validation failure gives an empty array rather than null.
		if (StringUtils.isNotBlank(issueKey)) {
			try {
				return ao.find(CommentAO.class, "DELETED_ISSUE = ?", issueKey);
			} catch (ValidationException e) {
				log.error("Error retrieving comment for key {}", issueKey);
			}
		}
		return new CommentAO[0];
	}

	public List<DeletedIssueAO> findByIds(List<String> idList) {
        // Builds one placeholder per id, so three ids give "?, ?, ?" in the IN clause.
        String placeholders = Joiner.on(", ").join(Collections.nCopies(idList.size(), "?"));
		// Ids are trimmed and parsed as Long, so a non-numeric entry raises NumberFormatException.
		Object[] parameters = idList.stream().map(id -> Long.valueOf(id.trim())).toArray();
		return Arrays.asList(ao.find(DeletedIssueAO.class, "ISSUE_ID IN (" + placeholders + ")", parameters));
	}

	public int count(String projectKey) {		
		// The key is upper-cased and matched anywhere in the stored key, so "abc" becomes the
		// pattern "%ABC-%".
		DeletedIssueAO[] aos = ao.find(DeletedIssueAO.class, "KEY LIKE ?", "%" + projectKey.toUpperCase() + "-" + "%");
		if (aos != null) {
			return aos.length;
		}
		return 0;
	}

	public DeletedIssueAO[] findIssuesDeletedBefore(Date date) {
		return ao.find(DeletedIssueAO.class, Query.select().where("DATE_DEL < ?", date));
	}

	public PaginationResponseDTO<DeletedIssueRestModel> findByQuery(String projectKey, String filters, int page) {
		// Only these columns are loaded for the listing.
		Query query = Query.select("CSV,USERNAME,KEY,SUMMARY,BULK,ISSUE_ID,DESCRIPTION,ASSIGNEE,ID,DATE_DEL,STATUS,REPORTER,ISSUE_TYPE,RESOLUTION");
		fillFilterFieldsMap(filters, query);
		return fillPaginationInfo(page, query, projectKey);
	}

	protected PaginationResponseDTO<DeletedIssueRestModel> fillPaginationInfo(int page, Query query, String projectKey) {
		PaginationResponseDTO<DeletedIssueRestModel> paginationResponseDTO = new PaginationResponseDTO<>();
		// The total counts every record, without the filters or project key.
		int totalElements = this.ao.count(DeletedIssueAO.class);
		paginationResponseDTO.setTotalElements(totalElements);
		paginationResponseDTO.setPageNumber(FIRST_PAGE);
		int offset = 0;
		// For page 3 the offset is 2 × ISSUES_PER_PAGE; the reported page is 3 when the total is
		// below 3 × ISSUES_PER_PAGE and 2 otherwise.
		if (page>1) {
			offset = ((page -1) * ISSUES_PER_PAGE);
			if (totalElements < page * ISSUES_PER_PAGE) {
				paginationResponseDTO.setPageNumber(page);
			} else {
				paginationResponseDTO.setPageNumber(page -1);
			}
		}
		addProjectKeyToQueryIfNotEmpty(query, projectKey);
		// Counted after the project clause is added, but before limit and offset are applied.
		paginationResponseDTO.setTotalQueriedElements(this.ao.count(DeletedIssueAO.class, query));
		DeletedIssueAO[] deletedIssueAOS = this.ao.find(DeletedIssueAO.class, query.limit(ISSUES_PER_PAGE).offset(offset).order(DATE_DEL_DESC));
		List<DeletedIssueRestModel> deletedIssueRestModelList = deletedIssueAoToRestModel(deletedIssueAOS);
		paginationResponseDTO.setPageElements(deletedIssueRestModelList);
		return paginationResponseDTO;
	}
	
	private void addProjectKeyToQueryIfNotEmpty(Query query, String projectKey) {
		if (StringUtils.isNotBlank(projectKey)) {
			String clause = " KEY LIKE ?";
			// When a filter clause already exists, its bound parameters are copied and the project
			// pattern is appended last, matching the order of the placeholders.
			if (StringUtils.isNotBlank(query.getWhereClause())) {
				// keep the parameters already bound by the filter clause
				List<Object> parameters = new ArrayList<>();
				if (query.getWhereParams() != null) {
					parameters.addAll(Arrays.asList(query.getWhereParams()));
				}
				// Unlike count, the project key is not upper-cased here and must match the start
				// of the stored key.
				parameters.add(projectKey + "-%");
				query.where(query.getWhereClause() + AND + clause, parameters.toArray());
			} else {
				query.where(clause, projectKey + "-%");
			}
		}
	}

	private void fillFilterFieldsMap(String fields, Query query) {
		if (!fields.isEmpty()) {
			Map<String, String> tempFilterMap = new HashMap<>();
			// Drops the first and last characters (the braces) and all double quotes, then splits
			// on commas, so {"data-issuekey":"abc"} yields data-issuekey:abc.
			String[] filterFields = fields.substring(1, fields.length() -1).replaceAll("\"", "").split(",");
			for (String field : filterFields) {
				// Splitting at the first colon only keeps later colons inside the value; pairs
				// without a value are skipped.
				String[] keyAndValue = field.split(":", 2);
				if (keyAndValue.length < 2 || keyAndValue[1].isEmpty()) {
					continue;
				}
				String key = keyAndValue[0];
				String value = keyAndValue[1];
				if (key.equals("data-issuekey")) {
					tempFilterMap.put(key, value.toUpperCase());
				} else {
					tempFilterMap.put(key, value);
				}
			}

			// With no usable pairs no where clause is set, so the date range is not applied
			// either.
			if (tempFilterMap.size() > 0) {
				List<Object> parameters = new ArrayList<>();
				query.where(fillWhereQuery(tempFilterMap, parameters).getWhere().toString(), parameters.toArray());
			}
		}
	}

	private QueryAndParameters fillWhereQuery(Map<String, String> fieldsMap, List<Object> parameters) {
		QueryAndParameters queryAndParameters = new QueryAndParameters();
		Map<String, String > queryFieldsMap = new HashMap<>();
		queryFieldsMap.put("data-issuekey","KEY");
		queryFieldsMap.put("data-issuetype","ISSUE_TYPE");
		queryFieldsMap.put("data-summary","SUMMARY");
		queryFieldsMap.put("data-user","USERNAME");
		queryFieldsMap.put("data-dateFrom","DATE_DEL_MILISECONDS");
		queryFieldsMap.put("data-dateTo", "DATE_DEL_MILISECONDS");
		createWhereForFilters(fieldsMap, queryFieldsMap, queryAndParameters, parameters);
		createWhereForDate(fieldsMap, queryAndParameters, parameters);
		return queryAndParameters;
	}

	private void createWhereForFilters(Map<String, String> fieldsMap, Map<String, String> queryFieldsMap, QueryAndParameters queryAndParameters, List<Object> parameters) {
		for (Map.Entry<String, String> field : fieldsMap.entrySet()) {
			String actualKey = queryFieldsMap.get(field.getKey());
			// Both date keys map to the millisecond column and are skipped here, leaving them to
			// createWhereForDate.
			if (!actualKey.equals("DATE_DEL_MILISECONDS")) {
				String fieldValue = field.getValue();
				if (queryAndParameters.getWhere().length() > 0) {
					queryAndParameters.getWhere().append(AND);
				}
				queryAndParameters.getWhere().append(actualKey)
						.append(" LIKE ?");
				// Each text filter is a substring match, so "abc" binds as "%abc%".
				parameters.add("%" + fieldValue + "%");
			}
		}
	}

	private void createWhereForDate(Map<String, String> fieldsMap, QueryAndParameters queryAndParameters, List<Object> parameters) {
	    // A missing start defaults to 0 and a missing end to the current instant, so one bound
	    // still gives a closed range.
	    String dateFrom = fieldsMap.get("data-dateFrom") != null ? fieldsMap.get("data-dateFrom") : "0" ;
	    String dateTo = fieldsMap.get("data-dateTo") != null ? fieldsMap.get("data-dateTo") : String.valueOf(Instant.now().toEpochMilli());
	    StringBuilder dateWhere = new StringBuilder();

	    // The AND joiner is added only when one of the four text filters produced a clause before
	    // this one.
	    if (fieldsMap.size() >= 1 && (fieldsMap.get("data-issuekey") != null || fieldsMap.get("data-issuetype") != null
				|| fieldsMap.get("data-summary") != null ||  fieldsMap.get("data-user") != null)) {
			dateWhere.append(AND);
		}

		dateWhere.append(" DATE_DEL_MILISECONDS").append(" BETWEEN ").append("?").append(AND)
				.append("?");
		// Dates must be numeric epoch milliseconds, otherwise Long.valueOf throws.
		parameters.add(Long.valueOf(dateFrom));
		parameters.add(Long.valueOf(dateTo));

		queryAndParameters.getWhere().append(dateWhere);
	}

	private List<DeletedIssueRestModel> deletedIssueAoToRestModel(DeletedIssueAO[] aos) {
		List<DeletedIssueRestModel> vos = new ArrayList<>();
		for (DeletedIssueAO deletedIssueAO : aos) {
			// Each stored description is rendered with the wiki renderer before conversion.
			String formatDescription = rendererManager.getRenderedContent("atlassian-wiki-renderer", deletedIssueAO.getDescription(), null);
			DeletedIssueRestModel vo = ConverterUtils.createDeletedIssueRestModelFromAO(deletedIssueAO, formatDescription);
			vos.add(vo);
		}
		return vos;
	}

	public DeletedIssueInfo getDeletedIssueInfoById(int issueId) {
		DeletedIssueAO deletedIssueAO = findById(issueId);
		return ConverterUtils.createDeletedIssueInfoFromAO(deletedIssueAO);
	}
}
