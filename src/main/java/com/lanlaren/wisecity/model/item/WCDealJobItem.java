/*
 * Adds job fields to the shared deal fields through plain get/set pairs, each stored as given with
 * no parsing or checks.
 */
package com.lanlaren.wisecity.model.item;

/**
 * Job deal (kind 3): job title, company, salary, head count, place, education and
 * experience on top of the common deal fields. Filled by WCDealJobItemParser.
 */
public class WCDealJobItem extends WCDealItem {

	private static final long serialVersionUID = 1L;

	private String company;
	/**
	 * Education and experience are free Strings; no fixed set of values is checked here.
	 */
	private String education;
	private String experience;
	private String jobAddress;
	private String jobTitle;
	/**
	 * Salary and totalNumber are Strings, so any arithmetic on them needs the caller to parse them
	 * first; an unset value is null.
	 */
	private String salary;
	private String totalNumber;
	/**
	 * Own kind field, reading 0 until set; the base deal class has none.
	 */
	private int kind;

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getEducation() {
		return education;
	}

	public void setEducation(String education) {
		this.education = education;
	}

	public String getExperience() {
		return experience;
	}

	public void setExperience(String experience) {
		this.experience = experience;
	}

	public String getJobAddress() {
		return jobAddress;
	}

	public void setJobAddress(String jobAddress) {
		this.jobAddress = jobAddress;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getSalary() {
		return salary;
	}

	public void setSalary(String salary) {
		this.salary = salary;
	}

	public String getTotalNumber() {
		return totalNumber;
	}

	public void setTotalNumber(String totalNumber) {
		this.totalNumber = totalNumber;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}
}
