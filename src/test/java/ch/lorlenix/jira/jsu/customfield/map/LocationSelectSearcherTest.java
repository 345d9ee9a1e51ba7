/*
 * Checks that the host registers the location searcher as a select searcher, and that its
 * descriptor lists the built-in select field type as a valid custom-field type for it.
 */
package ch.lorlenix.jira.jsu.customfield.map;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.searchers.SelectSearcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.HostStart;

class LocationSelectSearcherTest {

    @Test
    void theHostEnablesItAsASearcherOfSelectFields() throws Exception {
        HostStart host = HostStart.start();
        try {
            assertInstanceOf(SelectSearcher.class, host.getModule("locationselectsearcher"));

            List<String> validTypes = new ArrayList<>();
            // Every valid-customfield-type element in the descriptor is read, and only those whose
            // parent module has this searcher's key are kept, written as package:key.
            NodeList types = host.getDescriptor().getElementsByTagName("valid-customfield-type");
            for (int i = 0; i < types.getLength(); i++) {
                Element type = (Element) types.item(i);
                if ("locationselectsearcher".equals(((Element) type.getParentNode()).getAttribute("key"))) {
                    validTypes.add(type.getAttribute("package") + ":" + type.getAttribute("key"));
                }
            }
            // The select type's own key must match one of those package:key strings.
            assertTrue(validTypes.contains(new SelectCFType().getKey()), validTypes.toString());
        } finally {
            host.stop();
        }
    }
}
