/*
 * Serializable record of one score entry: an int score, a title, an int id and the add time kept
 * as an unparsed string, each reached through a getter and setter that do no checking.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * One record of the user's score history. Filled by WCScoreItemParser.
 */
public class WCScoreItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String addTime;
	private int score;
	private String title;
	private int idd;

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}
}
