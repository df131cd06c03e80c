/*
 * A mutable record for one playlist entry: identity and access strings, path, size, timestamps,
 * descriptive text, checksums, links and a free-form attribute map, plus the UI flags marked and
 * selected. Its accessors store and return references directly, without copying.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;

import java.util.List;
import java.util.Map;

public class PlaylistElement {
	/**
	 * Protected, as are marked and selected, so subclasses can read and write them without the
	 * accessors.
	 */
	protected Map<String, String> attributes;
	private String token;
	private String ticket;
	/**
	 * The path starts as a Path built from an empty string, and label, tag, checksum and hash
	 * start as empty strings, so their getters return non-null until a setter stores null.
	 */
	private Path path = new Path("");
	private String alias;
	/**
	 * A boxed Long, so an unknown length can stay null.
	 */
	private Long length;
	private String created;
	private String modified;
	private String preview;
	private String description;
	private String revision;
	private String label = "";
	private String tag = "";
	private String summary;
	private String location;
	private String remark;
	private boolean deleted;
	private String owner;
	private String checksum = "";
	private String hash = "";
	private String contentType;
	private String title;
	/**
	 * The mode defaults to the string "NONE" until setMode is called.
	 */
	private String mode = "NONE";
	private String thumbnail;
	/**
	 * The links list and the attribute map are stored as given, so changes made through a returned
	 * reference also change this element.
	 */
	private List<Link> links;
	private int index;
	protected boolean marked;
	protected boolean selected;

	public final void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public final String getRevision() {
		return revision;
	}

	public final void setRevision(String revision) {
		this.revision = revision;
	}

	public final List<Link> getLinks() {
		return links;
	}

	public final void setLinks(List<Link> links) {
		this.links = links;
	}

	public final String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getSummary() {
		return summary;
	}

	public final void setSummary(String summary) {
		this.summary = summary;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final Long getLength() {
		return length;
	}

	public final void setLength(Long length) {
		this.length = length;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final String getContentType() {
		return contentType;
	}

	public final void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public final String getModified() {
		return modified;
	}

	public final void setModified(String modified) {
		this.modified = modified;
	}

	public final String getCreated() {
		return created;
	}

	public final void setCreated(String created) {
		this.created = created;
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getTag() {
		return tag;
	}

	public final void setMode(String mode) {
		this.mode = mode;
	}

	public final String getChecksum() {
		return checksum;
	}

	public final void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public final String getHash() {
		return hash;
	}

	public final void setHash(String hash) {
		this.hash = hash;
	}

	public final void setPath(Path path) {
		this.path = path;
	}

	public final String getRemark() {
		return remark;
	}

	public final void setRemark(String remark) {
		this.remark = remark;
	}

	public final String getMode() {
		return mode;
	}

	public final String getLocation() {
		return location;
	}

	public final void setLocation(String location) {
		this.location = location;
	}

	public final Map<String, String> getAttributes() {
		return attributes;
	}

	public final void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public final String getOwner() {
		return owner;
	}

	public final void setOwner(String owner) {
		this.owner = owner;
	}

	public final String getThumbnail() {
		return thumbnail;
	}

	public final void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public final String getPreview() {
		return preview;
	}

	public final void setPreview(String preview) {
		this.preview = preview;
	}

	public final String getToken() {
		return token;
	}

	public final void setToken(String token) {
		this.token = token;
	}

	public final String getTicket() {
		return ticket;
	}

	public final void setTicket(String ticket) {
		this.ticket = ticket;
	}

	/**
	 * True when location is non-null and has at least one character; the local variable holds the
	 * location even though it is named alias.
	 */
	public final boolean hasLocation() {
		final String alias = this.location;
		return !(alias == null || alias.length() == 0);
	}

	public final String getAlias() {
		return alias;
	}

	public final void setAlias(String alias) {
		this.alias = alias;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	public final boolean isMarked() {
		return marked;
	}

	public final void setMarked(boolean marked) {
		this.marked = marked;
	}
}
