/*
 * Holds one comment as plain fields with getters and setters, including a list of the same type
 * for replies, so replies can nest. Nothing is derived or validated.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;
import java.util.List;

/**
 * A comment or reply on a module object (moduleId + objectId), with its nested replies.
 * Filled by WCCommentItemParser.
 */
public class WCCommentItem implements Serializable {

	/**
	 * The serialization id is fixed. The nested replies and users serialize with this object, so
	 * each must be Serializable too.
	 */
	private static final long serialVersionUID = 1L;

	private String addTime;
	/**
	 * authorId and userId are distinct fields. Nothing here sets one from the other.
	 */
	private int authorId;
	private String content;
	private int idd;
	private int moduleId;
	private int objectId;
	/**
	 * The list is null until set. Code walking nested replies has to stop at null as well as at
	 * empty lists.
	 */
	private List<WCCommentItem> replyComments;
	/**
	 * replyCount is stored, not counted, so it can differ from replyComments.size().
	 */
	private int replyCount;
	/**
	 * replyToUser and replyToUserId are set separately, and the object may be null while the id is
	 * set.
	 */
	private WCUserItem replyToUser;
	private int replyToUserId;
	private WCUserItem user;
	private int userId;
	/**
	 * An int that reads 0 when never set, so 0 cannot be told from a real id of 0.
	 */
	private int replyToCommentId;
	private int status;

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public int getAuthorId() {
		return authorId;
	}

	public void setAuthorId(int authorId) {
		this.authorId = authorId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public int getModuleId() {
		return moduleId;
	}

	public void setModuleId(int moduleId) {
		this.moduleId = moduleId;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public List<WCCommentItem> getReplyComments() {
		return replyComments;
	}

	public void setReplyComments(List<WCCommentItem> replyComments) {
		this.replyComments = replyComments;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public WCUserItem getReplyToUser() {
		return replyToUser;
	}

	public void setReplyToUser(WCUserItem replyToUser) {
		this.replyToUser = replyToUser;
	}

	public int getReplyToUserId() {
		return replyToUserId;
	}

	public void setReplyToUserId(int replyToUserId) {
		this.replyToUserId = replyToUserId;
	}

	public WCUserItem getUser() {
		return user;
	}

	public void setUser(WCUserItem user) {
		this.user = user;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getReplyToCommentId() {
		return replyToCommentId;
	}

	public void setReplyToCommentId(int replyToCommentId) {
		this.replyToCommentId = replyToCommentId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
