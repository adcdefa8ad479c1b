/*
 * Holds one join request as plain fields, each with a getter and setter and no logic. The
 * requester appears both as a nested WCUserItem and as a separate userId.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * A request to join a club (kind 1) or an event (kind 3): who asked, the message, the
 * reject message, the status and the target object. Filled by WCClubEventAddMemberItemParser.
 */
public class WCClubEventAddMemberItem implements Serializable {

	/**
	 * The serialization id is fixed so serialized instances stay readable.
	 */
	private static final long serialVersionUID = 1L;

	private int idd;
	/**
	 * The setter accepts any int. Nothing here limits kind to particular values.
	 */
	private int kind;
	private String message;
	/**
	 * objectId and objectTitle are set separately, so nothing ties the title to the id.
	 */
	private int objectId;
	private String objectTitle;
	private String rejectMsg;
	/**
	 * status is a plain int that this class gives no meaning.
	 */
	private int status;
	/**
	 * user and userId are independent. user may be null while userId is set, and the two can
	 * disagree.
	 */
	private WCUserItem user;
	private String addTime;
	private int userId;

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public String getObjectTitle() {
		return objectTitle;
	}

	public void setObjectTitle(String objectTitle) {
		this.objectTitle = objectTitle;
	}

	public String getRejectMsg() {
		return rejectMsg;
	}

	public void setRejectMsg(String rejectMsg) {
		this.rejectMsg = rejectMsg;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public WCUserItem getUser() {
		return user;
	}

	public void setUser(WCUserItem user) {
		this.user = user;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
}
