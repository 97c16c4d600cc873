// Stand-in for Jira's users: accounts, global and project permissions, avatars and the logged-in user, from the seed.
package standin;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StandInUsers implements UserManager, JiraAuthenticationContext, GlobalPermissionManager, PermissionManager, AvatarService {
    private final Map<String, ApplicationUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Set<GlobalPermissionKey>> globalPermissions = new HashMap<>();
    private final Map<String, Set<String>> projectAdministrators = new HashMap<>();
    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();
    private final I18nHelper i18nHelper;
    private final String baseUrl;

    @SuppressWarnings("unchecked")
    public StandInUsers(JsonNode seed, String baseUrl) {
        this.baseUrl = baseUrl;
        this.i18nHelper = new I18nHelper(new ObjectMapper().convertValue(seed.path("i18n"), Map.class));
        for (JsonNode user : seed.path("users")) {
            String name = user.path("name").asText();
            users.put(name.toLowerCase(), new ApplicationUser(name.toLowerCase(), name));
            passwords.put(name.toLowerCase(), user.path("password").asText());
            Set<GlobalPermissionKey> permissions = new HashSet<>();
            user.path("globalPermissions").forEach(permission -> permissions.add(GlobalPermissionKey.valueOf(permission.asText())));
            globalPermissions.put(name.toLowerCase(), permissions);
        }
        for (JsonNode project : seed.path("projects")) {
            Set<String> administrators = new HashSet<>();
            project.path("administrators").forEach(name -> administrators.add(name.asText().toLowerCase()));
            projectAdministrators.put(project.path("key").asText(), administrators);
        }
    }

    /**
     * The user whose name and password match, as Jira's HTTP basic authentication checks them; else null.
     */
    public ApplicationUser authenticate(String name, String password) {
        ApplicationUser user = getUserByName(name);
        return user != null && passwords.get(user.getKey()).equals(password) ? user : null;
    }

    public void deleteUser(String name) {
        users.remove(name.toLowerCase());
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        return userName == null ? null : users.get(userName.toLowerCase());
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    @Override
    public void setLoggedInUser(ApplicationUser user) {
        loggedInUser.set(user);
    }

    @Override
    public I18nHelper getI18nHelper() {
        return i18nHelper;
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user) {
        return user != null && globalPermissions.getOrDefault(user.getKey(), Set.of()).contains(permissionKey);
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user) {
        // Only ADMINISTER_PROJECTS can be granted here, and only to the project's seeded
        // administrators; any other project permission gives false, unlike Jira, which checks the
        // project's permission scheme.
        return user != null && ProjectPermissions.ADMINISTER_PROJECTS.equals(permissionKey)
                && projectAdministrators.getOrDefault(project.getKey(), Set.of()).contains(user.getKey());
    }

    @Override
    public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser) {
        // The URL is built from the owner key alone and remoteUser is ignored, unlike Jira, which
        // looks up the avatar the user has set.
        return URI.create(baseUrl + (avatarUser == null ? "/images/avatars/default.png" : "/secure/useravatar?ownerId=" + avatarUser.getKey()));
    }
}
