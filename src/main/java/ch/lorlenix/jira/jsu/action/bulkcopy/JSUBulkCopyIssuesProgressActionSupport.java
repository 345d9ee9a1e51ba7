/*
 * Progress page for a bulk copy started by the bulk copy action. Binding procId looks up the
 * matching Processor in ProcessorManager; doExecute returns "none" when no processor was found and
 * "success" otherwise. The counter, percentage and status getters read live values from that
 * shared processor while the copy thread keeps changing them. The project and filter names and ids
 * only pass through from the redirect URL for display, and getFollowingPage unregisters the
 * processor.
 */
package ch.lorlenix.jira.jsu.action.bulkcopy;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class JSUBulkCopyIssuesProgressActionSupport extends JiraWebActionSupport {

    private static final long serialVersionUID = -323969059073024175L;

    private Long targetProjectId;

    private Long searchRequestId;

    private Integer procId;

    /**
     * Looked up once in setProcId, so every getter in one request reads the same instance. It
     * stays null when the id is unknown or already removed, and the processor-backed getters rely
     * on the "success" outcome, where it is set.
     */
    private Processor processor;

    private String targetProjectName;

    private String searchRequestName;

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.GET})
    @Override
    protected String doExecute() throws Exception {
        // "none" covers both a missing procId and one whose processor was already removed through
        // getFollowingPage.
        if (processor == null) {
            return "none";
        } else {
            return "success";
        }
    }

    public void setSearchRequestId(Long searchRequestId) {
        this.searchRequestId = searchRequestId;
    }

    public Long getSearchRequestId() {
        if (searchRequestId == null) {
            return -1L;
        } else {
            return searchRequestId;
        }
    }

    public void setSearchRequestName(String searchRequestName) {
        this.searchRequestName = searchRequestName;
    }

    public String getSearchRequestName() {
        return searchRequestName;
    }

    public void setTargetProjectId(Long targetProjectId) {
        this.targetProjectId = targetProjectId;
    }

    public Long getTargetProjectId() {
        if (targetProjectId == null) {
            return -1L;
        } else {
            return targetProjectId;
        }
    }

    public void setTargetProjectName(String targetProjectName) {
        this.targetProjectName = targetProjectName;
    }

    public String getTargetProjectName() {
        return targetProjectName;
    }

    /**
     * Removes the processor from the manager as a side effect, so reloading with the same procId
     * later gives "none". The ampersands are escaped as &amp; for use inside HTML.
     */
    public String getFollowingPage() {
        ProcessorManager.getInstance().remove(procId);
        return "/secure/IssueNavigator.jspa?reset=true&amp;mode=hide&amp;pid=" +
                targetProjectId + "&amp;sorter/field=issuekey&amp;sorter/order=DESC";
    }

    public Integer getProcId() {
        if (procId == null) {
            // 0 stands in for an unbound id, so the view always receives a number.
            return 0;
        }
        return procId;
    }

    public void setProcId(Integer procId) {
        this.procId = procId;
        // The lookup happens when the parameter is bound, which lets doExecute pick the view just
        // by checking processor for null.
        this.processor = ProcessorManager.getInstance().get(procId);
    }

    public List<String> getProcessingErrors() {
        return this.processor.getErrors();
    }

    public long getElapsed() {
        // Counts whole seconds since the processor started; integer division drops the rest, so
        // 2500 ms shows as 2.
        return (System.currentTimeMillis() - this.processor.getStartTime()) / 1000;
    }

    public String getStartDateTime() {
        // Formatted with the JVM's default locale and time zone.
        return DateFormat.getDateTimeInstance().format(new Date(this.processor.getStartTime()));
    }

    public int getCountTotalIssues() {
        return this.processor.getCountTotalIssues();
    }

    public int getCountCopiedIssues() {
        return this.processor.getCountCopiedIssues();
    }

    public int getCountLinksCopiedIssues() {
        return this.processor.getCountLinksCopiedIssues();
    }

    public int getCopyingProgressPercent() {
        // A total of zero returns 0, which avoids a division by zero before the issue count is
        // known.
        if (this.processor.getCountTotalIssues() == 0) {
            return 0;
        } else {
            // Multiplying before dividing keeps the result useful: 7 of 9 gives 700 / 9 = 77,
            // while 7 / 9 * 100 would give 0.
            return this.processor.getCountCopiedIssues() * 100 / this.processor.getCountTotalIssues();
        }
    }

    public int getLinkingProgressPercent() {
        if (this.processor.getCountTotalIssues() == 0) {
            return 0;
        } else {
            // Linking progress is measured against the total issue count, using the same
            // truncating arithmetic and zero guard.
            return this.processor.getCountLinksCopiedIssues() * 100 / this.processor.getCountTotalIssues();
        }
    }

    public boolean isCopying() {
        // This and the next two checks each compare against a different status constant, so at
        // most one of them is true for a given status.
        return this.processor.getActualStatus() == Processor.Status.COPYING;
    }

    public boolean isLinking() {
        return this.processor.getActualStatus() == Processor.Status.LINKING;
    }

    public boolean isFinished() {
        return this.processor.getActualStatus() == Processor.Status.FINISHED;
    }
}
