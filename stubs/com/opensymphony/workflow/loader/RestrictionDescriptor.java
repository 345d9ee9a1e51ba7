/*
 * Stand-in for osworkflow's RestrictionDescriptor (the "restrict-to" element of a workflow action):
 * it offers what osworkflow 2.7.0's own class offers its loader and engine, plus
 * getConditionsDescriptor(), which the host's newer osworkflow has and the plug-in calls.
 */
package com.opensymphony.workflow.loader;

import com.opensymphony.workflow.InvalidWorkflowDescriptorException;
import com.opensymphony.workflow.util.Validatable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class RestrictionDescriptor extends AbstractDescriptor implements Validatable {

    /** The ConditionsDescriptor of each "conditions" child element, in document order. */
    protected List conditions = new ArrayList();

    public RestrictionDescriptor() {
    }

    public RestrictionDescriptor(Element restriction) {
        init(restriction);
    }

    public List getConditions() {
        return conditions;
    }

    /** The first (in practice the only) conditions block, or null when there is none. */
    public ConditionsDescriptor getConditionsDescriptor() {
        return conditions.isEmpty() ? null : (ConditionsDescriptor) conditions.get(0);
    }

    @Override
    public void validate() throws InvalidWorkflowDescriptorException {
        ValidationHelper.validate(conditions);
    }

    /** Writes nothing when there are no conditions. */
    @Override
    public void writeXML(PrintWriter out, int indent) {
        if (conditions.isEmpty()) {
            return;
        }
        XMLUtil.printIndent(out, indent);
        out.println("<restrict-to>");
        for (Object block : conditions) {
            ((ConditionsDescriptor) block).writeXML(out, indent + 1);
        }
        XMLUtil.printIndent(out, indent);
        out.println("</restrict-to>");
    }

    @SuppressWarnings("unchecked")
    protected void init(Element restriction) {
        for (Object child : XMLUtil.getChildElements(restriction, "conditions")) {
            ConditionsDescriptor block = new ConditionsDescriptor((Element) child);
            block.setParent(this);
            conditions.add(block);
        }
    }
}
