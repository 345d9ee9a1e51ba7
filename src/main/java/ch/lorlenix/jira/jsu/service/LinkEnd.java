package ch.lorlenix.jira.jsu.service;

import com.atlassian.jira.issue.link.IssueLinkType;

import java.util.Objects;

import org.apache.commons.lang.Validate;

/**
 * One end of a link to another issue type.
 * <b>Represents either the existing links of the current issue or a
 * link between the editing issue and some other issue.</b>
 *
 */
public class LinkEnd {

	public static enum LinkDirection {
		/** outward end of the link type */
		OUTWARD,
		/** inward end of the link type */
		INWARD,
		/** wildcard for any link end */
		ANY
	}

	/** wildcard */
	public static final LinkEnd ANY = new LinkEnd(null, LinkDirection.ANY);

	private final IssueLinkType linkType;

	private final LinkDirection linkDirection;

	/**
	 * Direction is required. The link type may be null only with ANY, because every other
	 * direction reads it.
	 */
	public LinkEnd(IssueLinkType linkType, LinkDirection linkDirection) {
		Validate.notNull(linkDirection);
		this.linkType = linkType;
		this.linkDirection = linkDirection;
	}

	public IssueLinkType getLinkType() {
		return linkType;
	}

	public LinkDirection getLinkDirection() {
		return linkDirection;
	}

	public String getUserfriendlyName() {
		return getLinkName();
	}

	public String getLinkName() {
		String name = "";
		switch (linkDirection) {
			case ANY:
				name = "ANY";
				break;
			case INWARD:
				name = linkType.getInward();
				break;
			case OUTWARD:
				name = linkType.getOutward();
				break;
			default:
				break;
		}
		return name;
	}

	/**
	 * Format is type id, colon, direction, e.g. type 5 inward gives "5:INWARD". The wildcard is
	 * always "ANY:ANY". matches depends on this exact text.
	 */
	public String getConfigId()
	{
		if (linkDirection == LinkDirection.ANY)
			return "ANY:" + linkDirection;
		return linkType.getId() + ":" + linkDirection;
	}

	public boolean matches(String configId)
	{
		return getConfigId().equals(configId);
	}

	/**
	 * Keeps the link type and swaps INWARD and OUTWARD. ANY returns the shared wildcard instance.
	 */
	public LinkEnd cloneReversed()
	{
		if (linkDirection == LinkDirection.ANY)
			return LinkEnd.ANY;
		return new LinkEnd(linkType, linkDirection == LinkDirection.INWARD ? LinkDirection.OUTWARD : LinkDirection.INWARD);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		LinkEnd linkEnd = (LinkEnd) o;
		return Objects.equals(linkType, linkEnd.linkType) &&
				linkDirection == linkEnd.linkDirection;
	}

	@Override
	public int hashCode() {
		return Objects.hash(linkType, linkDirection);
	}
}
