package ch.lorlenix.jira.jsu.util;

import com.atlassian.core.util.FileUtils;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.AttachmentStore;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.attachment.TemporaryAttachmentId;
import com.atlassian.jira.issue.attachment.TemporaryWebAttachment;
import com.atlassian.jira.issue.attachment.TemporaryWebAttachmentsMonitorLocator;
import com.atlassian.jira.issue.attachment.store.LocalTemporaryFileStore;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.dbc.Assertions;
import com.atlassian.jira.web.action.issue.TemporaryWebAttachmentsMonitor;
import com.atlassian.jira.web.util.AttachmentException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.ofbiz.core.util.UtilDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Copies attachments onto an issue, skipping any whose file name and content match one already
 * there, and records all resulting change items in one issue update.
 */
@Component
public class AttachmentUtil {
	private static final Logger LOG = LoggerFactory.getLogger(AttachmentUtil.class);

	private static final String MSG_FMT_ATCH_ERR = "Unable to retrieve attachment ''{0}'' details.";

	private final IssueService issueService;
	private final IssueUpdater issueUpdater;
	private final AttachmentManager attachmentManager;
	private final AttachmentStore attachmentStore;
	private final AttachmentAccessor<Attachment> attachmentAccessorExistingAttachment;

	@Autowired
	public AttachmentUtil(final @ComponentImport IssueService issueService,
			final @ComponentImport IssueUpdater issueUpdater,
			final @ComponentImport AttachmentManager attachmentManager,
			final @ComponentImport AttachmentStore attachmentStore) {
		this.issueService = issueService;
		this.issueUpdater = issueUpdater;
		this.attachmentManager = attachmentManager;
		this.attachmentStore = attachmentStore;
		// Reads the target issue's own attachments; used only by the duplicate check.
		this.attachmentAccessorExistingAttachment = new ObjectAttachmentAccessor(this.attachmentStore);
	}

	public boolean copyAttachmentsById(final Issue targetIssue, final List<String> attachments,
			final ApplicationUser user) throws AttachmentException {
		return copyAttachmentsById(targetIssue, attachments, user, null);
	}

	/**
	 * Here the list holds temporary web attachment ids, not attachment objects.
	 */
	public boolean copyAttachmentsById(final Issue targetIssue, final List<String> attachments,
			final ApplicationUser user, final List<ChangeItemBean> changeItems) throws AttachmentException {
		final AttachmentAccessor<String> attachmentAccessor = new TemporaryAttachmentAccessor();

		return copyAttachments(targetIssue, attachments, user, changeItems, attachmentAccessor);
	}

	public boolean copyAttachments(final Issue targetIssue, final Collection<Attachment> attachments,
			final ApplicationUser user) throws AttachmentException {
		return copyAttachments(targetIssue, attachments, user, null);
	}

	/**
	 * @return true if the users attached files, false otherwise
	 */
	public boolean copyAttachments(final Issue targetIssue, final Collection<Attachment> attachments,
			final ApplicationUser user, final List<ChangeItemBean> changeItems) throws AttachmentException {
		final AttachmentAccessor<Attachment> attachmentAccessor = new ObjectAttachmentAccessor(attachmentStore);
		return copyAttachments(targetIssue, attachments, user, changeItems, attachmentAccessor);
	}

	/**
	 * Copies the given attachments to the target issue.
	 *
	 * @param targetIssue
	 *            The target issue to where the attachments should be copied.
	 * @param attachments
	 *            the list of attachments to be copied.
	 * @param user
	 *            The user used to copy the attachments.
	 * @param changeItems
	 *            is an out parameter. If not null the changeItems where the attachment was added will be appended to it.
	 * @param attachmentAccessor
	 *            the attachmentAccessor used to access the attachments, needs to be of the same type of the
	 *            "attachments" collection.
	 * @return true if the users attached files, false otherwise
	 * @throws AttachmentException
	 *             when the attachment may not be created.
	 */
	public <T> boolean copyAttachments(final Issue targetIssue, final Collection<T> attachments,
			final ApplicationUser user, final List<ChangeItemBean> changeItems,
			final AttachmentAccessor<T> attachmentAccessor) throws AttachmentException {
		// The accessor must read the same element type as the collection, since every element is
		// handed to it.
		Validate.notNull(attachmentAccessor, "attachmentAccessor many not be null");
		Assertions.notNull("issue", targetIssue);
		Assertions.notNull("user", user);

		boolean didAttach = false;

		// A null or empty collection returns false and makes no update to the issue.
		if (!(attachments == null || attachments.isEmpty())) {
			final List<ChangeItemBean> attachmentsChangeItems = copyAttachments(attachmentManager, user, targetIssue,
					attachments, attachmentAccessor);

			// Runs even when every attachment was skipped as a duplicate, with an empty change
			// list, and the method still returns true.
			doUpdate(targetIssue, user, attachmentsChangeItems);

			if (null != changeItems) {
				changeItems.addAll(attachmentsChangeItems);
			}

			didAttach = true;
		}
		return didAttach;
	}

	private <T> List<ChangeItemBean> copyAttachments(final AttachmentManager attachmentManager,
			final ApplicationUser user, final Issue issue, final Collection<T> attachments,
			final AttachmentAccessor<T> attachmentAccessor) throws AttachmentException {
		// Target attachments are read once before the loop, so two identical items in the same
		// input are both copied; each is compared only with what the issue already had.
		final List<ChangeItemBean> ret = new ArrayList<>(attachments.size());
		// attachments identical to one already on the target issue are skipped
		final List<Attachment> allExistingAttachmentsForTargetIssue = attachmentManager.getAttachments(issue);
		for (final T attachment : attachments) {
			if (isFileDuplicated(issue, allExistingAttachmentsForTargetIssue, attachment, attachmentAccessor,
					attachmentAccessorExistingAttachment)) {
				continue;
			} else {
				try {
					final ChangeItemBean cib = copyAndAttach(attachmentAccessor.getFileName(attachment),
							attachmentAccessor.getFile(issue, attachment), attachmentAccessor.getMimeType(attachment),
							user, issue);
					if (cib != null) {
						ret.add(cib);
					}
				} catch (final IOException ex) {
					// The first IOException stops the loop; attachments created before it stay on
					// the issue, but no update with their change items is made.
					throw new AttachmentException(ex);
				}
			}
		}
		return ret;
	}

	private ChangeItemBean copyAndAttach(final String fileName, final File file, final String contentType,
			final ApplicationUser user, final Issue issue) throws IOException, AttachmentException {
		// The file name is the temp-file prefix, so names under three characters, e.g. "a", make
		// createTempFile throw IllegalArgumentException, which is not caught here. The manager
		// gets this copy, never the source file.
		final File attachmentFileCopy = File.createTempFile(fileName, "jiraext");
		FileUtils.copyFile(file, attachmentFileCopy);

		final CreateAttachmentParamsBean attachmentParamsBean = new CreateAttachmentParamsBean(attachmentFileCopy,
				fileName, contentType, user, issue, null, null, Collections.emptyMap(), UtilDateTime.nowTimestamp(),
				Boolean.FALSE);

		return attachmentManager.createAttachment(attachmentParamsBean);
	}

	private void doUpdate(final Issue issue, final ApplicationUser user,
			final List<ChangeItemBean> changeItemBeans) {
		// The issue is both old and new state, so the change items are the whole content of the
		// update; although an update event type is set, no event is dispatched.
		final IssueUpdateBean issueUpdateBean = new IssueUpdateBean(issue, issue, EventType.ISSUE_UPDATED_ID, user,
				true, false);
		issueUpdateBean.setChangeItems(changeItemBeans);
		issueUpdateBean.setDispatchEvent(false);

		issueUpdater.doUpdate(issueUpdateBean, true);

		IssueUtils.makeIssueMutable(issueService, issue, user).resetModifiedFields();
	}

	/**
	 * Resolves temporary web attachment ids through methods called by name via reflection, so a
	 * missing or renamed getById or getTemporaryAttachmentFile shows up only at run time, as an
	 * AttachmentException. Every getter repeats the lookup for the id.
	 */
	private static class TemporaryAttachmentAccessor implements AttachmentAccessor<String> {
		private final TemporaryWebAttachmentsMonitor temporaryWebAttachmentsMonitor;
		private final LocalTemporaryFileStore localTemporaryFileStore;

		private TemporaryAttachmentAccessor() {
			final TemporaryWebAttachmentsMonitorLocator temporaryWebAttachmentsMonitorLocator = ComponentAccessor
					.<TemporaryWebAttachmentsMonitorLocator>getComponentOfType(
							TemporaryWebAttachmentsMonitorLocator.class);
			temporaryWebAttachmentsMonitor = temporaryWebAttachmentsMonitorLocator.getOrCreate();

			localTemporaryFileStore = ComponentAccessor
					.<LocalTemporaryFileStore>getComponentOfType(LocalTemporaryFileStore.class);
		}

		private TemporaryWebAttachment get(final String id) throws AttachmentException {
			try {
				final Object option = ReflectionUtil.invokeMethod(
						temporaryWebAttachmentsMonitor, "getById", new String[] { id },
						new Class[] { id.getClass() });
				return (TemporaryWebAttachment) ReflectionUtil.invokeMethod(option,
						"getOrNull");
			} catch (final InvocationTargetException ex) {
				final Throwable th = ex.getCause();
				// A cause that is already an AttachmentException is rethrown unchanged; any other
				// is wrapped with the id, e.g. "abc" gives "Unable to retrieve attachment 'abc'
				// details." because the doubled quotes in the pattern print as one.
				throw (th instanceof AttachmentException) ? (AttachmentException) th
						: new AttachmentException(MessageFormat.format(MSG_FMT_ATCH_ERR, id), th);
			} catch (final Exception ex) {
				throw new AttachmentException(MessageFormat.format(MSG_FMT_ATCH_ERR, id), ex);
			}
		}

		@Override
		public String getFileName(final String id) throws AttachmentException {
			return get(id).getFilename();
		}

		@Override
		public String getMimeType(final String id) throws AttachmentException {
			return get(id).getContentType();
		}

		@Override
		public File getFile(final Issue issue, final String id) throws AttachmentException {
			final TemporaryAttachmentId temporaryAttachmentId = get(id).getTemporaryAttachmentId();
			try {
				final Object either = ReflectionUtil.invokeMethod(
						localTemporaryFileStore, "getTemporaryAttachmentFile",
						new TemporaryAttachmentId[] { temporaryAttachmentId },
						new Class[] { temporaryAttachmentId.getClass() });
				return (File) ReflectionUtil.invokeMethod(either, "getOrNull");
			} catch (final InvocationTargetException ex) {
				final Throwable th = ex.getCause();
				throw (th instanceof AttachmentException) ? (AttachmentException) th
						: new AttachmentException(MessageFormat.format(MSG_FMT_ATCH_ERR, id), th);
			} catch (final Exception ex) {
				throw new AttachmentException(MessageFormat.format(MSG_FMT_ATCH_ERR, id), ex);
			}
		}
	}

	private static class ObjectAttachmentAccessor implements AttachmentAccessor<Attachment> {
		private final AttachmentStore attachmentStore;

		private ObjectAttachmentAccessor(final AttachmentStore attachmentStore) {
			this.attachmentStore = attachmentStore;
		}

		@Override
		public String getFileName(final Attachment attachment) {
			return attachment.getFilename();
		}

		@Override
		public File getFile(final Issue issue, final Attachment attachment) {
			return attachmentStore.getAttachmentFile(issue, attachment);
		}

		@Override
		public String getMimeType(final Attachment attachment) {
			return attachment.getMimetype();
		}
	}

    /**
     * The origin issue also decides whether copying is enabled.
     */
    public void copyExistingAttachments(final MutableIssue originIssue, final ApplicationUser user, final MutableIssue newIssue, final Map<String, String> args, final CustomFieldManager customFieldManager, final String fieldExistingAttachmentEnablingCfId) {
    	final MutableIssue featureEnablingIssue = originIssue;
    	copyExistingAttachments(featureEnablingIssue, originIssue, user, newIssue, args, customFieldManager, fieldExistingAttachmentEnablingCfId);
    }
    
    /**
     * The feature flag is read from featureEnablingIssue, the attachments from originIssue. Any
     * failure, including AttachmentException, is rethrown as a RuntimeException naming both issue
     * keys.
     */
    public void copyExistingAttachments(final MutableIssue featureEnablingIssue, final MutableIssue originIssue, final ApplicationUser user, final MutableIssue newIssue, final Map<String, String> args, final CustomFieldManager customFieldManager, final String fieldExistingAttachmentEnablingCfId) {
        try {

			if (FeatureEnabledHelper.isFeatureEnabled(customFieldManager, featureEnablingIssue,
					args, fieldExistingAttachmentEnablingCfId)) {

				if (LOG.isInfoEnabled()) {
					LOG.info("copy existing attachment to the new issue.");
				}
				final Collection<com.atlassian.jira.issue.attachment.Attachment> existingAttachments = originIssue
						.getAttachments();
				if (!existingAttachments.isEmpty()) {

					copyAttachments(newIssue, existingAttachments, user);
				}
			}

        } catch (final Exception e) {
            throw new RuntimeException("Unable to duplicate existing attachments from issue '" + originIssue.getKey() + "' to related issue '" + newIssue.getKey() + "'! [" + e.getMessage() + "]", e);
        }
    }
    
    
    public void copyTransitionAttachments(final MutableIssue originIssue, final ApplicationUser user, final MutableIssue newIssue, final Map<String, String> args, final CustomFieldManager customFieldManager, final String fieldAttachmentEnablingCustomFieldId, final String transitionAttachmentsOperation, final boolean removeAttachment) {
    	final MutableIssue featureEnablingIssue = originIssue;
    	copyTransitionAttachments(featureEnablingIssue, originIssue, user, newIssue, args, customFieldManager, fieldAttachmentEnablingCustomFieldId, transitionAttachmentsOperation, removeAttachment);
    }
    
    /**
     * Copies only attachments uploaded during the transition, taken as temporary ids from the
     * origin issue's pending "attachment" change; failures are rethrown as a RuntimeException
     * naming both issue keys.
     */
    public void copyTransitionAttachments(final MutableIssue featureEnablingIssue, final MutableIssue originIssue, final ApplicationUser user, final MutableIssue newIssue, final Map<String, String> args, final CustomFieldManager customFieldManager, final String fieldAttachmentEnablingCustomFieldId, final String transitionAttachmentsOperation, final boolean removeAttachment) {
        try {

			if (FeatureEnabledHelper.isFeatureEnabled(customFieldManager, featureEnablingIssue,
					args, fieldAttachmentEnablingCustomFieldId)) {

				if (LOG.isInfoEnabled()) {
					LOG.info("copy attached transition screen attachment to the new issue.");
				}

				final Map<String, ModifiedValue> modifiedFields = originIssue.getModifiedFields();
				if (null != modifiedFields && modifiedFields.containsKey("attachment")) {

					final ModifiedValue<?> modifiedValue = modifiedFields.get("attachment");
					final Object oldValue = modifiedValue.getOldValue();
					final Object newValue = modifiedValue.getNewValue();

					// only act when the attachment field actually changed
					if ((oldValue != null || newValue != null)
							&& (null == newValue || !newValue.equals(oldValue))) {

						// newValue must be a list of temporary attachment ids, as the cast is
						// unchecked. When the field was cleared, newValue is null and the copy
						// returns false without any update.
						copyAttachmentsById(newIssue, (List<String>) newValue, user);

						// on a "move" operation the attachments are removed from the origin issue's changes
						if (removeAttachment && "move".equals(args.get(transitionAttachmentsOperation))) {

							// The operation value must be exactly "move", case-sensitive; any
							// other value keeps the change on the origin issue.
							modifiedFields.remove("attachment");
						}
					}

				}

			}

        } catch (final Exception e) {
            throw new RuntimeException("Unable to duplicate attachments added during transition from issue '" + originIssue.getKey() + "' to related issue '" + newIssue.getKey() + "'! [" + e.getMessage() + "]", e);
        }
    }
    
	/**
	 * An attachment counts as a duplicate only with equal file name, equal length and equal bytes;
	 * the cheap name and length checks come first, so file contents are read only for likely
	 * matches. Any exception while comparing a pair is printed and the pair is treated as
	 * different, so the attachment gets copied.
	 */
	private <T> boolean isFileDuplicated(final Issue issue, final List<Attachment> allExistingAttachmentsForTargetIssue,
			final T attachment, final AttachmentAccessor<T> attachmentAccessor,
			final AttachmentAccessor<Attachment> attachmentAccessorExistingAttachment) {
		for (final com.atlassian.jira.issue.attachment.Attachment existingAttachment : allExistingAttachmentsForTargetIssue) {
			try {
				if (!attachmentAccessor.getFileName(attachment)
						.equals(attachmentAccessorExistingAttachment.getFileName(existingAttachment))) {
					continue;
				}

				final File file1 = attachmentAccessor.getFile(issue, attachment);
				final File file2 = attachmentAccessorExistingAttachment.getFile(issue, existingAttachment);
				if (file1.length() == file2.length()) {
					if (org.apache.commons.io.FileUtils.contentEquals(file1, file2)) {
						return true;
					}
				}
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Gives the copy code one way to read name, file and content type from either an attachment
	 * object or a temporary id.
	 */
	private interface AttachmentAccessor<T> {

		String getFileName(final T attachment) throws AttachmentException;

		File getFile(final Issue issue, final T attachment) throws AttachmentException;

		String getMimeType(final T attachment) throws AttachmentException;
	}
}
