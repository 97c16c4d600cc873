// Stand-in for Jira itself, and the start: loads the seed, creates the plug-in's classes with Spring as
// Jira's scanner does, sets up its Active Objects tables and upgrade tasks, and serves on 127.0.0.1 the
// plug-in's REST resources, Jira's issue deletion and the project's web-item links.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.web.Condition;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JiraStandIn {
    // Jersey warns that the resource instances registered are not providers, which they are not meant to be
    private static final java.util.logging.Logger JERSEY_PROVIDERS = java.util.logging.Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final Element descriptor;
    private final Map<String, Condition> webItems = new LinkedHashMap<>();

    /**
     * Jira with the plug-in installed, as the seed file describes it; nothing served yet.
     */
    public JiraStandIn(String seedFile, int port) throws Exception {
        JsonNode seed = new ObjectMapper().readTree(new File(seedFile));
        descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        StandInUsers users = new StandInUsers(seed, "http://127.0.0.1:" + port + "/jira");
        StandInProjects projects = new StandInProjects(seed);
        StandInFields fields = new StandInFields(seed, users, projects);
        StandInEventPublisher events = new StandInEventPublisher();
        StandInIssues issues = new StandInIssues(users, projects, fields, events);
        issues.load(seed);
        for (Object host : List.of(users, projects, fields, events, issues, new StandInActiveObjects(),
                new StandInPluginSettings(seed), new StandInLicenseManager())) {
            context.getBeanFactory().registerSingleton(host.getClass().getSimpleName(), host);
        }
        ClassPathBeanDefinitionScanner components = new ClassPathBeanDefinitionScanner(context);
        components.addIncludeFilter(new AnnotationTypeFilter(JiraComponent.class));
        components.scan("com.norrenix.jira");
        ClassPathBeanDefinitionScanner rest = new ClassPathBeanDefinitionScanner(context, false);
        rest.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        // Only the rest module's first package is scanned, while Jira's REST module takes
        // resources from every package element it lists.
        rest.scan(texts("rest", "package").get(0));
        context.refresh();
        upgrade();
        NodeList items = descriptor.getElementsByTagName("web-item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            Element conditionElement = (Element) item.getElementsByTagName("condition").item(0);
            Condition condition = (Condition) context.getAutowireCapableBeanFactory().createBean(Class.forName(conditionElement.getAttribute("class")));
            Map<String, String> params = new HashMap<>();
            NodeList paramElements = conditionElement.getElementsByTagName("param");
            for (int j = 0; j < paramElements.getLength(); j++) {
                params.put(((Element) paramElements.item(j)).getAttribute("name"), paramElements.item(j).getTextContent());
            }
            condition.init(params);
            context.getBeanFactory().registerSingleton(item.getAttribute("key"), condition);
            webItems.put(item.getElementsByTagName("link").item(0).getTextContent().trim(), condition);
        }
    }

    private List<String> texts(String module, String element) {
        List<String> texts = new ArrayList<>();
        NodeList nodes = ((Element) descriptor.getElementsByTagName(module).item(0)).getElementsByTagName(element);
        for (int i = 0; i < nodes.getLength(); i++) {
            texts.add(nodes.item(i).getTextContent().trim());
        }
        return texts;
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * What Active Objects does for the descriptor's {@code <ao>}: migrates its entities, then runs its upgrade tasks in model version order.
     */
    public void upgrade() throws ClassNotFoundException {
        ActiveObjects ao = bean(ActiveObjects.class);
        List<Class<?>> entities = new ArrayList<>();
        for (String entity : texts("ao", "entity")) {
            entities.add(Class.forName(entity));
        }
        ao.migrate(entities.toArray(new Class<?>[0]));
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        for (String task : texts("ao", "upgradeTask")) {
            tasks.add((ActiveObjectsUpgradeTask) context.getAutowireCapableBeanFactory().createBean(Class.forName(task)));
        }
        // Every call runs every task starting from version 0, whereas Active Objects stores the
        // model version and runs only tasks newer than it.
        ModelVersion current = ModelVersion.valueOf("0");
        for (ActiveObjectsUpgradeTask task : tasks.stream().sorted(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion)).collect(Collectors.toList())) {
            task.upgrade(current, ao);
            current = task.getModelVersion();
        }
    }

    /**
     * The project's web-item links whose condition shows them, as Jira's project sidebar lists them.
     */
    public List<String> projectLinks(Project project) {
        // Only the literal $project.key is replaced, whereas Jira renders each web-item link as a
        // Velocity template, so other variables and the ${project.key} form are filled there too.
        return webItems.entrySet().stream().filter(item -> item.getValue().shouldDisplay(Map.of("project", project)))
                .map(item -> "/jira" + item.getKey().replace("$project.key", project.getKey())).collect(Collectors.toList());
    }

    /**
     * Serves the plug-in's REST resources under /jira/rest/wdmi/1.0 and Jira's own under /jira; the user comes from HTTP basic auth.
     */
    public HttpServer serve(int port) {
        StandInUsers users = bean(StandInUsers.class);
        ContainerRequestFilter basicAuth = request -> {
            String header = request.getHeaderString("Authorization");
            ApplicationUser user = null;
            // Only basic auth is read here, while Jira also accepts a session cookie.
            if (header != null && header.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                user = users.authenticate(credentials[0], credentials.length > 1 ? credentials[1] : "");
                if (user == null) {
                    request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
                }
            }
            users.setLoggedInUser(user);
        };
        Element rest = (Element) descriptor.getElementsByTagName("rest").item(0);
        JERSEY_PROVIDERS.setLevel(Level.SEVERE);
        ResourceConfig plugin = new ResourceConfig().register(basicAuth, ContainerRequestFilter.class).property(ServerProperties.WADL_FEATURE_DISABLE, true);
        plugin.registerInstances(context.getBeansWithAnnotation(Path.class).values().toArray());
        URI base = URI.create("http://127.0.0.1:" + port + "/jira/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version"));
        HttpServer server = JdkHttpServerFactory.createHttpServer(base, plugin);
        server.createContext("/jira", ContainerFactory.createContainer(HttpHandler.class,
                new ResourceConfig().register(basicAuth, ContainerRequestFilter.class).property(ServerProperties.WADL_FEATURE_DISABLE, true).register(new JiraResource(this))));
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("jira.port", 2990);
        new JiraStandIn(System.getProperty("jira.seed", "stubs/jira-seed.json"), port).serve(port);
        System.out.println("Stand-in Jira with Who Deleted My Issues on http://127.0.0.1:" + port + "/jira");
    }

    /**
     * Jira's own REST and pages that the plug-in rests on.
     */
    @Path("/")
    public static class JiraResource {
        private final JiraStandIn jira;

        JiraResource(JiraStandIn jira) {
            this.jira = jira;
        }

        @DELETE
        @Path("rest/api/2/issue/{key}")
        public Response deleteIssue(@PathParam("key") String key) {
            ApplicationUser user = jira.bean(StandInUsers.class).getLoggedInUser();
            MutableIssue issue = jira.bean(StandInIssues.class).getIssueByKeyIgnoreCase(key);
            if (user == null || issue == null) {
                return Response.status(user == null ? Response.Status.UNAUTHORIZED : Response.Status.NOT_FOUND).build();
            }
            // Deletes without a permission check; Jira answers 403 when the user may not delete
            // the issue, and 400 for an issue with subtasks unless deleteSubtasks=true is given.
            jira.bean(StandInIssues.class).delete(issue, user, null);
            return Response.noContent().build();
        }

        @GET
        @Path("projects/{key}")
        @Produces(MediaType.APPLICATION_JSON)
        public Response projectLinks(@PathParam("key") String key) {
            // Answers with the link list as JSON, where in Jira this path is the project's HTML
            // page.
            Project project = jira.bean(StandInProjects.class).getProjectByCurrentKeyIgnoreCase(key);
            return project == null ? Response.status(Response.Status.NOT_FOUND).build() : Response.ok(jira.projectLinks(project)).build();
        }
    }
}
