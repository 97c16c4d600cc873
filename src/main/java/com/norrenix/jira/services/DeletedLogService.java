/*
 * Records bulk issue deletions and reads them back through ActiveObjects as DeleteLogAO rows, each
 * holding the user, the date and the number of issues deleted. create writes one row; findAll and
 * getPagedAuditLogs read rows newest first by DATE_DEL. The paged read counts every row, works out
 * the page count, fetches one page, and turns each row into a LogItemDTO with the user's avatar
 * URL and a formatted date. Failures are handled differently by each method: create logs the error
 * and returns null, while paging rethrows.
 */
package com.norrenix.jira.services;

import com.norrenix.jira.ao.DeleteLogAO;
import com.norrenix.jira.dto.LogItemDTO;
import com.norrenix.jira.dto.PaginationResponseDTO;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import jakarta.validation.ValidationException;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.ActiveObjectsException;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
public class DeletedLogService {

	private static final Logger log = LoggerFactory.getLogger(DeletedLogService.class);

	private final ActiveObjects ao;

	private final UserManager userManager;

	private final AvatarService avatarService;

	public DeletedLogService(@ComponentImport ActiveObjects ao,
							 @JiraImport UserManager userManager, AvatarService avatarService) {
		this.ao = ao;
		this.userManager = userManager;
		this.avatarService = avatarService;
	}

	/**
	 * Any failure during creation or save is logged and turned into a null return, so callers must
	 * check for null.
	 */
	public DeleteLogAO create(String user, Date date, Long issuesCount) {
		try {

			DeleteLogAO element = ao.create(DeleteLogAO.class);

			element.setDateDel(date);
			element.setNumDeleted(issuesCount);
			element.setUser(user);

			element.save();
			return element;
		}
		catch (Exception e) {
			log.error("Cannot create element", e);
			return null;
		}
	}

	public DeleteLogAO[] findAll() {
		// Caps the result at 1000 rows, so older records beyond that are not returned.
		return ao.find(DeleteLogAO.class, Query.select().limit(1000).order("DATE_DEL desc"));

	}

	/**
	 * Pages are zero-based because the offset is pageNumber * pageSize. For example, with 45 rows
	 * and pageSize 10, totalPages is ceil(4.5) = 5, and pageNumber 2 gives offset 20, which is
	 * rows 21 to 30.
	 */
	public PaginationResponseDTO<LogItemDTO> getPagedAuditLogs(PaginationResponseDTO<LogItemDTO> paginationResponseDTO) {
		try {
			Query query = Query.select();
			// The count runs before offset, limit and order are added to this same Query, so it
			// covers every row.
			int count  = ao.count(DeleteLogAO.class, query);

			int pageSize = paginationResponseDTO.getPageSize();
			int pageNumber = paginationResponseDTO.getPageNumber();
			int totalPages = (int) (Math.ceil((double) count / pageSize));
			int offset  = pageNumber * pageSize;
			query.offset(offset).limit(pageSize).order("DATE_DEL desc");

			DeleteLogAO[] pagedAuditLogs = ao.find(DeleteLogAO.class, query);

			List<LogItemDTO> logItemDTOList = Arrays.stream(pagedAuditLogs)
					.map(this::createLogItemFromDeleteLogAO)
					.collect(Collectors.toList());
			paginationResponseDTO.setPageElements(logItemDTOList);
			paginationResponseDTO.setTotalElements(count);
			paginationResponseDTO.setTotalPages(totalPages);
			return paginationResponseDTO;

		} catch (ActiveObjectsException e) {
			// ActiveObjects errors are rethrown with a message; any other exception becomes a
			// ValidationException.
			throw new ActiveObjectsException("Error obtaining DeleteLogAOs: ", e);
		} catch (Exception e) {
			throw new ValidationException("Error obtaining audit logs: ", e);
		}
	}

	private LogItemDTO createLogItemFromDeleteLogAO(DeleteLogAO deleteLogAO) {
		final ApplicationUser user = userManager.getUserByName(deleteLogAO.getUser());
		// The looked-up user is passed as both the viewer and the avatar owner.
		final String userAvatarURL = avatarService.getAvatarURL(user, user).toString();
		String pattern = "MM-dd-yyyy HH:mm";
		// A new formatter is built for each item because SimpleDateFormat is not thread-safe; the
		// output looks like "MM-dd-yyyy HH:mm" in the server's default time zone.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		String formattedDate = simpleDateFormat.format(deleteLogAO.getDateDel());

		return LogItemDTO.builder()
				.id(deleteLogAO.getID())
				.userName(deleteLogAO.getUser())
				.avatar(userAvatarURL)
				.numDeleted(deleteLogAO.getNumDeleted())
				.date(formattedDate)
				.build();
	}

}
