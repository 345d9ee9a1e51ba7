/*
 * Stand-in for the host (Jira): how it renders the plug-in's velocity views. Every view gets the
 * params of its screen and "i18n", the host's I18nHelper with the plug-in's texts.
 */
package standin;

import com.atlassian.jira.util.I18nHelper;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public final class Views {

    private static final VelocityEngine ENGINE = new VelocityEngine();

    static {
        ENGINE.setProperty("resource.loader", "class");
        ENGINE.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        ENGINE.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        ENGINE.init();
    }

    private Views() {
    }

    public static String render(String location, Map<String, Object> params) {
        VelocityContext context = new VelocityContext(params);
        context.put("i18n", Host.get(I18nHelper.class));
        StringWriter out = new StringWriter();
        ENGINE.mergeTemplate(location, "UTF-8", context, out);
        return out.toString();
    }
}
