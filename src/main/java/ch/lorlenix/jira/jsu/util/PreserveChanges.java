/*
 * Lets a workflow step record field changes into the change list already stored in the transient
 * variables, and puts that list back when the step ends. Intended for try-with-resources:
 * construct it, pass getIssueChangeHolder() to the updates, and let close() store the holder's
 * items under "changeItems" again.
 */
package ch.lorlenix.jira.jsu.util;

import ch.lorlenix.jira.jsu.workflow.check.CheckContext;

import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreserveChanges implements AutoCloseable {
  private static final String CHANGE_ITEMS = "changeItems";
  private static final Logger LOG = LoggerFactory.getLogger(PreserveChanges.class);

  private final Map<String, Object> transientVars;
  private final IssueChangeHolder issueChangeHolder;

  public PreserveChanges(Map<String, Object> transientVars) {
    this.transientVars = transientVars;
    this.issueChangeHolder = createIssueChangeHolder();
  }

  public IssueChangeHolder getIssueChangeHolder() {
    return issueChangeHolder;
  }

  @SuppressWarnings("unchecked")
  private IssueChangeHolder createIssueChangeHolder() {
    // The cast checks only that the stored value is a List, because of erasure; any other stored
    // value causes a ClassCastException here. A missing entry starts a new empty list.
    List<ChangeItemBean> changeItems = (List<ChangeItemBean>) transientVars.get(CHANGE_ITEMS);

    if (changeItems == null) {
      changeItems = new LinkedList<>();
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Create new holder with items - " + changeItems.toString());
    }

    IssueChangeHolder holder = new DefaultIssueChangeHolder();
    holder.setChangeItems(changeItems);

    return holder;
  }

  @Override
  public void close() throws Exception {
    List<ChangeItemBean> items = issueChangeHolder.getChangeItems();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Release holder with items - " + items.toString());
    }
    // Writes back whatever list the holder now reports, so later steps reading "changeItems" see
    // the changes recorded through this holder.
    transientVars.put(CHANGE_ITEMS, items);
  }

  public static PreserveChanges ofCheckContext(CheckContext context) {
    return new PreserveChanges(context.getTransientVars());
  }
}
