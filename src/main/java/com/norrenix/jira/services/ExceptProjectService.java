/*
 * Keeps the projects excluded from logging as ExceptProjectAO rows, each holding a project id, the
 * user who added it and the date. isLoggableProject answers from a Guava LoadingCache keyed by
 * project id. A cache miss loads the entry through findByProjectId, and entries expire 10 minutes
 * after last access. create refreshes the cache entry, and both delete paths invalidate it, so
 * writes made through this service show up at once. addProjectException parses a comma-separated
 * id string and creates one row per id for the logged-in user. getAllExcludedProjects turns every
 * row into an ExcludedProjectInfo with avatar URL and formatted date.
 */
package com.norrenix.jira.services;

import com.norrenix.jira.ao.ExceptProjectAO;
import com.norrenix.jira.dto.ExcludedProjectInfo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.validation.ValidationException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
public class ExceptProjectService {
	private static final int CACHE_EXPIRES_MINUTES = 10;
	private static final Logger log = LoggerFactory.getLogger(ExceptProjectService.class);
	private final ActiveObjects ao;
	private final JiraAuthenticationContext jiraAuthenticationContext;

	private final UserManager userManager;

	private final AvatarService avatarService;

	/**
	 * Values are wrapped in Optional because a Guava loader may not return null. An empty Optional
	 * caches the fact that a project has no exclusion row.
	 */
	private LoadingCache<Long, Optional<ExceptProjectAO>> exceptProjectCache;

	public ExceptProjectService(@ComponentImport ActiveObjects ao,
								JiraAuthenticationContext jiraAuthenticationContext,
								UserManager userManager,
								AvatarService avatarService) {
		this.ao = ao;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.userManager = userManager;
		this.avatarService = avatarService;
		this.exceptProjectCache = CacheBuilder.newBuilder()
				.expireAfterAccess(CACHE_EXPIRES_MINUTES, TimeUnit.MINUTES)
				.build(new CacheLoader<Long, Optional<ExceptProjectAO>>() {
					@Override
					public Optional<ExceptProjectAO> load(Long projectId) throws Exception {
						return Optional.ofNullable(findByProjectId(projectId));
					}
				});
	}

	public ExceptProjectAO[] findAll() {
		return ao.find(ExceptProjectAO.class);
	}

	public List<ExcludedProjectInfo> getAllExcludedProjects() {
		ExceptProjectAO[] exceptProjectAOS = this.findAll();

		// Both branches return a new mutable ArrayList, and it is empty when no rows exist.
		if (exceptProjectAOS.length > 0) {
			List<ExcludedProjectInfo> excludedProjectInfoList = new ArrayList<>();
			for (ExceptProjectAO exceptProjectAO : exceptProjectAOS) {
				excludedProjectInfoList.add(this.getExcludedProjectInfo(exceptProjectAO));
			}
			return excludedProjectInfoList;
		}

		return new ArrayList<>();
	}

	private ExcludedProjectInfo getExcludedProjectInfo(ExceptProjectAO exceptProjectAO) {
		try {
			String username = exceptProjectAO.getUser();
			ApplicationUser user = userManager.getUserByName(username);
			String avatarURL = avatarService.getAvatarURL(user, user).toString();
			String pattern = "MM-dd-yyyy HH:mm";
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
			String formattedDate = simpleDateFormat.format(exceptProjectAO.getDate());

			return ExcludedProjectInfo.builder()
					.projectId(exceptProjectAO.getProject())
					.addedBy(username)
					.avatarURL(avatarURL)
					.date(formattedDate)
					.build();
		} catch (NullPointerException e) {
			throw new ValidationException("Error obtaining except project info: ", e);
		}
	}

	/**
	 * "10,11" creates two rows. Parts are not trimmed, so " 11" makes Long.valueOf throw
	 * NumberFormatException. Rows created before a failing id are kept.
	 */
	public void addProjectException(String ids) {
		List<String> idsList = Arrays.asList(ids.split(","));
		ApplicationUser applicationUser = this.jiraAuthenticationContext.getLoggedInUser();

		for (String id : idsList) {
			// create returns null on any failure, and that stops the loop at this id.
			if (this.create(Long.valueOf(id), applicationUser) == null) {
				throw new ValidationException("Cannot exclude project " + id);
			}
		}
	}


	public ExceptProjectAO findById(int id) {
		ExceptProjectAO[] aos = ao.find(ExceptProjectAO.class, "ID = ?", id);
		if (aos != null && aos.length > 0) {
			return aos[0];
		}
		return null;
	}

	public ExceptProjectAO findByProjectId(long id) {
		// When several rows share a project, only the first one found is returned.
		ExceptProjectAO[] aos = ao.find(ExceptProjectAO.class, "PROJECT = ?", id);
		if (aos != null && aos.length > 0) {
			return aos[0];
		}
		return null;
	}

	public void deleteByProjectId(long id) {
		ExceptProjectAO element = this.findByProjectId(id);
		// Repeats the lookup until none remain, so duplicate rows for the same project are all
		// deleted, and the cache is invalidated before each delete.
		while (element != null) {
			exceptProjectCache.invalidate(element.getProject());
			ao.delete(element);
			element = this.findByProjectId(id);
		}
	}

	public void delete(int id) {
		ExceptProjectAO element = this.findById(id);
		if (element != null) {
			exceptProjectCache.invalidate(element.getProject());
			ao.delete(element);
		}
	}

	public ExceptProjectAO create(Long projectId, ApplicationUser user) {
		try {

			ExceptProjectAO element = ao.create(ExceptProjectAO.class);
			element.setDate(new Date());
			// A null user causes a NullPointerException here, which is caught below and turned
			// into a null return.
			element.setUser(user.getUsername());
			element.setProject(projectId);
			element.save();
			// Reloads the cache entry from the database so that isLoggableProject sees the new
			// exclusion right away.
			exceptProjectCache.refresh(projectId);
			return element;
		}
		catch (Exception e) {
			log.error("Cannot create element", e);
			return null;
		}
	}

	/**
	 * Returns true only when no exclusion row is cached or loaded. If the load fails, it returns
	 * false, so the project is treated as not loggable.
	 */
	public boolean isLoggableProject(Long projectId){
		try {
			return !exceptProjectCache.get(projectId).isPresent();
		} catch (ExecutionException e) {
			log.error("Error accessing cache", e);
			return false;
		}

	}
}
