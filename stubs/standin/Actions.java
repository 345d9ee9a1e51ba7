/*
 * Stand-in for the host (Jira): how it serves a request to one of the plug-in's webwork1 actions.
 * A new action object per request (autowired as the host does), the request params bound to its
 * setters (webwork 1.4's BeanUtil), the XSRF token checked where the command method asks for it,
 * web-sudo where the class asks for it, the command run, and the result's view from the
 * descriptor rendered (standin.Views) with "action" and "req".
 */
package standin;

import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.sal.api.websudo.WebSudoRequired;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import webwork.action.Action;
import webwork.action.ActionContext;
import webwork.action.CommandDriven;
import webwork.action.ServletActionContext;
import webwork.util.BeanUtil;

/**
 * Requests are served in-process. The action gets a request and a response that are dynamic
 * proxies, answering only the calls handled in request(...) and response(...), rather than objects
 * from a servlet container.
 */
public final class Actions {

    public static final String CONTEXT_PATH = "/jira";
    public static final String WEB_SUDO_PAGE = CONTEXT_PATH + "/secure/admin/WebSudoAuthenticate!default.jspa";

    private volatile boolean webSudo;

    /** What a request gave: the result name, the action object, its rendered view or the redirect. */
    public static final class Result {

        private final String name;
        private final Object action;
        private final String view;
        private final String redirect;

        Result(String name, Object action, String view, String redirect) {
            this.name = name;
            this.action = action;
            this.view = view;
            this.redirect = redirect;
        }

        public String getName() {
            return name;
        }

        public Object getAction() {
            return action;
        }

        /** The rendered view of the result, or null when the result has none. */
        public String getView() {
            return view;
        }

        /** Where the browser was sent, or null. */
        public String getRedirect() {
            return redirect;
        }
    }

    /** The logged-in user has given the password again: web-sudo pages open until the host stops. */
    public static void startWebSudo() {
        // This stub keeps one flag for every user and request. Jira keeps web-sudo per session and
        // ends it after a period of inactivity.
        Host.get(Actions.class).webSudo = true;
    }

    /** The params a form of the host sends: the given names and values, and the form's atl_token. */
    public static Map<String, String[]> form(String... namesAndValues) {
        Map<String, String[]> params = new LinkedHashMap<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            params.merge(namesAndValues[i], new String[] {namesAndValues[i + 1]}, Actions::concat);
        }
        params.put("atl_token", new String[] {Host.get(XsrfTokenGenerator.class).generateToken(null)});
        return params;
    }

    /** Opens a url as the browser gives it ("Alias!command.jspa?a=1&amp;b=2", with or without a path). */
    public static Result open(String url) throws Exception {
        String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        String action = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.jspa$", "");
        Map<String, String[]> params = new LinkedHashMap<>();
        if (url.contains("?")) {
            for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
                String[] nameValue = pair.split("=", 2);
                String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
                params.merge(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), new String[] {value}, Actions::concat);
            }
        }
        int bang = action.indexOf('!');
        return bang < 0 ? run(action, null, params) : run(action.substring(0, bang), action.substring(bang + 1), params);
    }

    /** Serves a request to the action of the alias: command null runs execute(), else doCommand(). */
    public static Result run(String alias, String command, Map<String, String[]> params) throws Exception {
        HostStart host = Host.get(HostStart.class);
        Element declared = find(host.getDescriptor().getDocumentElement(), alias);
        if (declared == null) {
            throw new IllegalArgumentException("No action with the alias " + alias);
        }
        Action action = (Action) host.createModuleObject(declared.getAttribute("name"));
        Map<String, Object> attributes = new HashMap<>();
        String[] redirect = new String[1];
        HttpServletRequest request = request(params, attributes);
        ActionContext.setContext(new ActionContext());
        Host.STORES.lock();
        try {
            ActionContext.setParameters(params);
            ServletActionContext.setRequest(request);
            ServletActionContext.setResponse(response(redirect));
            if (action.getClass().isAnnotationPresent(WebSudoRequired.class) && !Host.get(Actions.class).webSudo) {
                return new Result(Action.NONE, action, null, WEB_SUDO_PAGE);
            }
            if (requiresXsrfCheck(action.getClass(), command)) {
                String[] token = params.get("atl_token");
                if (token == null || !token[0].equals(Host.get(XsrfTokenGenerator.class).generateToken(request))) {
                    return new Result("securitybreach", action, null, null);
                }
            }
            BeanUtil.setProperties(params, action);
            if (command != null) {
                ((CommandDriven) action).setCommand(command);
            }
            String name = action.execute();
            if (redirect[0] != null) {
                return new Result(name, action, null, redirect[0]);
            }
            String location = null;
            for (Element view : elements(declared, "view")) {
                if (view.getAttribute("name").equals(name)) {
                    location = view.getTextContent().trim();
                }
            }
            Map<String, Object> viewParams = new HashMap<>();
            viewParams.put("action", action);
            viewParams.put("req", request);
            return new Result(name, action, location == null ? null : Views.render(location, viewParams), null);
        } finally {
            ActionContext.setContext(new ActionContext());
            Host.STORES.unlock();
        }
    }

    private static boolean requiresXsrfCheck(Class<?> type, String command) {
        String[] methods = command == null ? new String[] {"execute", "doExecute"}
                : new String[] {"do" + Character.toUpperCase(command.charAt(0)) + command.substring(1)};
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                for (String name : methods) {
                    if (method.getName().equals(name) && method.getParameterCount() == 0
                            && method.isAnnotationPresent(RequiresXsrfCheck.class)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static Element find(Element parent, String alias) {
        for (Element action : elements(parent, "action")) {
            if (alias.equals(action.getAttribute("alias"))) {
                return action;
            }
        }
        return null;
    }

    private static Iterable<Element> elements(Element parent, String name) {
        java.util.List<Element> found = new java.util.ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    private static String[] concat(String[] first, String[] second) {
        String[] both = new String[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    /** A request of the host's context path with the params and attributes; the rest is empty. */
    private static HttpServletRequest request(Map<String, String[]> params, Map<String, Object> attributes) {
        return (HttpServletRequest) Proxy.newProxyInstance(Actions.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameterMap":
                            return Collections.unmodifiableMap(params);
                        case "getParameterValues":
                            return params.get((String) args[0]);
                        case "getParameter":
                            String[] values = params.get((String) args[0]);
                            return values == null || values.length == 0 ? null : values[0];
                        case "getParameterNames":
                            return Collections.enumeration(params.keySet());
                        case "getContextPath":
                            return CONTEXT_PATH;
                        case "getAttribute":
                            return attributes.get((String) args[0]);
                        case "setAttribute":
                            return attributes.put((String) args[0], args[1]);
                        case "removeAttribute":
                            return attributes.remove((String) args[0]);
                        case "getLocale":
                            return Locale.getDefault();
                        default:
                            // Any other request method gives null, zero or false in this stub.
                            // Under a servlet container, getSession() creates a session when there
                            // is none, and getMethod() always gives the HTTP method; here both
                            // give null.
                            return empty(method, proxy, args);
                    }
                });
    }

    /** A response that keeps where sendRedirect sent the browser. */
    private static HttpServletResponse response(String[] redirect) {
        return (HttpServletResponse) Proxy.newProxyInstance(Actions.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "sendRedirect":
                            redirect[0] = (String) args[0];
                            return null;
                        case "encodeRedirectURL":
                        case "encodeURL":
                            return args[0];
                        default:
                            // Other response calls do nothing here. getWriter() and
                            // getOutputStream() give null, where a servlet container gives a
                            // writer or stream to the client. A status set with setStatus or
                            // sendError is not kept, so only sendRedirect reaches the Result.
                            return empty(method, proxy, args);
                    }
                });
    }

    private static Object empty(Method method, Object proxy, Object[] args) {
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "stand-in " + method.getDeclaringClass().getSimpleName();
            default:
                break;
        }
        Class<?> type = method.getReturnType();
        if (type.isPrimitive() && type != void.class) {
            return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0);
        }
        return null;
    }
}
