/*
 * Stand-in for the host (Jira): its start. It does what the host's plug-in system does with the
 * plug-in: reads atlassian-plugin.xml, builds the plug-in's Spring context (the host services come
 * from standin.Host), creates every module class the descriptor names by autowiring and fires
 * PluginEnabledEvent. Run as a program, it prints each bean and module it enabled.
 */
package standin;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.TypeConverter;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.osgi.context.BundleContextAware;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class HostStart {

    public static final String DESCRIPTOR = "atlassian-plugin.xml";
    private static final String[] PLUGIN_PACKAGES = {"ch.lorlenix", "com.googlecode.valbezo"};
    private static final String[] MODULE_CLASS_ELEMENTS = {"condition-class", "validator-class", "function-class"};

    private final Document descriptor;
    private final AnnotationConfigApplicationContext context;
    private final Map<String, Object> modules = new LinkedHashMap<>();

    private HostStart(Document descriptor, AnnotationConfigApplicationContext context) {
        this.descriptor = descriptor;
        this.context = context;
    }

    /** Starts the plug-in in a new, empty host. */
    public static HostStart start() throws Exception {
        Host.reset();
        Document descriptor;
        try (InputStream in = HostStart.class.getClassLoader().getResourceAsStream(DESCRIPTOR)) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        Element root = descriptor.getDocumentElement();
        for (Element resource : elements(root, "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                loadTexts(resource.getAttribute("location").replace('.', '/') + ".properties");
            }
        }
        Plugin plugin = Host.get(Plugin.class);
        plugin.setKey(root.getAttribute("key"));
        plugin.getPluginInformation().setVersion(text(elements(root, "plugin-info").iterator().next(), "version"));

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(new PluginBeanFactory());
        context.getBeanFactory().addBeanPostProcessor(new BeanPostProcessor() {
            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                if (bean instanceof BundleContextAware) {
                    ((BundleContextAware) bean).setBundleContext(Host.get(Osgi.class).getBundleContext());
                }
                return bean;
            }
        });
        context.scan(PLUGIN_PACKAGES);
        try {
            context.refresh();
        } catch (RuntimeException e) {
            Host.get(Osgi.class).stop();
            throw e;
        }
        HostStart host = new HostStart(descriptor, context);
        Host.register(HostStart.class, host);
        for (String name : context.getBeanDefinitionNames()) {
            Object bean = context.getBean(name);
            if (bean.getClass().isAnnotationPresent(ExportAsService.class)) {
                Host.register(bean.getClass(), bean);
            }
        }
        host.enableModules(root);
        Host.get(PluginEventManager.class).broadcast(new PluginEnabledEvent(plugin));
        return host;
    }

    private void enableModules(Element root) throws ClassNotFoundException {
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (!(children.item(i) instanceof Element)) {
                continue;
            }
            Element module = (Element) children.item(i);
            String key = module.getAttribute("key");
            if (module.hasAttribute("class")) {
                modules.put(key, createModuleObject(module.getAttribute("class")));
            }
            for (String element : MODULE_CLASS_ELEMENTS) {
                String className = text(module, element);
                if (className != null) {
                    modules.put(key + "/" + element, createModuleObject(className));
                }
            }
            for (Element child : elements(module, "condition")) {
                modules.put(key + "/condition", createModuleObject(child.getAttribute("class")));
            }
            for (Element action : elements(module, "action")) {
                modules.put(key + "/" + action.getAttribute("alias"), createModuleObject(action.getAttribute("name")));
            }
            for (Element restPackage : elements(module, "package")) {
                ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
                scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
                for (BeanDefinition resource : scanner.findCandidateComponents(restPackage.getTextContent().trim())) {
                    Object instance = createModuleObject(resource.getBeanClassName());
                    modules.put(key + instance.getClass().getAnnotation(Path.class).value(), instance);
                }
            }
        }
    }

    /** Gives the host's I18nHelper the plug-in's texts. */
    private static void loadTexts(String location) throws IOException {
        Properties texts = new Properties();
        try (InputStream in = HostStart.class.getClassLoader().getResourceAsStream(location)) {
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        texts.forEach((key, text) -> Host.get(I18nHelper.class).addText((String) key, (String) text));
    }

    /** Creates an object of a plug-in class as the host does: by autowiring its constructor. */
    public Object createModuleObject(String className) throws ClassNotFoundException {
        Class<?> type = Class.forName(className, true, HostStart.class.getClassLoader());
        return context.getAutowireCapableBeanFactory().createBean(type);
    }

    public <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    /** A module object by its key (a module's own class), or "key/condition-class" and the like. */
    public Object getModule(String key) {
        return modules.get(key);
    }

    public Document getDescriptor() {
        return descriptor;
    }

    public void stop() {
        context.close();
        Host.get(Osgi.class).stop();
    }

    private static String text(Element parent, String name) {
        for (Element element : elements(parent, name)) {
            return element.getTextContent().trim();
        }
        return null;
    }

    private static Iterable<Element> elements(Element parent, String name) {
        java.util.List<Element> found = new java.util.ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && name.equals(child.getNodeName())) {
                found.add((Element) child);
            }
            if (child instanceof Element && "actions".equals(child.getNodeName())) {
                found.addAll((java.util.List<Element>) elements((Element) child, name));
            }
        }
        return found;
    }

    public static void main(String[] args) {
        HostStart host;
        try {
            host = start();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
            return;
        }
        for (String name : host.context.getBeanDefinitionNames()) {
            String className = host.context.getType(name).getName();
            if (className.startsWith(PLUGIN_PACKAGES[0]) || className.startsWith(PLUGIN_PACKAGES[1])) {
                System.out.println("bean   " + name + " (" + className + ")");
            }
        }
        for (Map.Entry<String, Object> module : host.modules.entrySet()) {
            System.out.println("module " + module.getKey() + " (" + module.getValue().getClass().getName() + ")");
        }
        host.stop();
        System.out.println("enabled " + host.descriptor.getDocumentElement().getAttribute("key"));
        System.exit(0);
    }

    /**
     * Hands out the host's services for the plug-in's @ComponentImport and ComponentAccessor
     * needs: a host type that no bean of the plug-in provides comes from standin.Host.
     */
    private static final class PluginBeanFactory extends DefaultListableBeanFactory {
        @Override
        public Object doResolveDependency(DependencyDescriptor descriptor, String beanName,
                                          Set<String> autowiredBeanNames, TypeConverter typeConverter) {
            Class<?> type = descriptor.getDependencyType();
            // Any dependency whose type is in a host package (com.atlassian, com.botronsoft or
            // org.ofbiz) and has no plug-in bean is filled from standin.Host, even without
            // @ComponentImport. With Atlassian Spring Scanner, Jira lets the plug-in have a host
            // component only where it is imported that way.
            if (Host.isHostType(type) && getBeanNamesForType(type).length == 0) {
                Object component = Host.get(type);
                if (component != null) {
                    return component;
                }
            }
            return super.doResolveDependency(descriptor, beanName, autowiredBeanNames, typeConverter);
        }
    }
}
