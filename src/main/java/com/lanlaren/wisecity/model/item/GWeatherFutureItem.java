/*
 * Holds one forecast entry as plain fields, each with a getter and setter. Nothing is checked or
 * derived, so values read back exactly as set. Unset ints read 0 and unset strings read null.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * One day of the weather forecast (an entry of the "future" array), filled by
 * GWeatherFutureItemParser from the JSON keys of the same names.
 */
public class GWeatherFutureItem implements Serializable {

	/**
	 * Java serialization checks this id when reading. Keep it unchanged so stored or passed
	 * instances still read; a field added later reads as its default.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * img1 and img2, like the other numbered pairs below, are independent fields. Nothing here
	 * relates or orders them.
	 */
	private int img1;
	private int img2;
	private int temp1;
	private int temp2;
	private String weather1;
	private String weather2;
	private String day;
	/**
	 * No validation: a never-set int reads 0, so 0 cannot tell "unset" from a real 0.
	 */
	private int idd;
	private String lunar;
	private int position;
	private int weatherId;
	private String week;
	/**
	 * The wind values are kept as strings as received, and are never parsed into numbers.
	 */
	private String wind_direction1;
	private String wind_direction2;
	private String wind_strength1;
	private String wind_strength2;

	public int getImg1() {
		return img1;
	}

	public void setImg1(int img1) {
		this.img1 = img1;
	}

	public int getImg2() {
		return img2;
	}

	public void setImg2(int img2) {
		this.img2 = img2;
	}

	public int getTemp1() {
		return temp1;
	}

	public void setTemp1(int temp1) {
		this.temp1 = temp1;
	}

	public int getTemp2() {
		return temp2;
	}

	public void setTemp2(int temp2) {
		this.temp2 = temp2;
	}

	public String getWeather1() {
		return weather1;
	}

	public void setWeather1(String weather1) {
		this.weather1 = weather1;
	}

	public String getWeather2() {
		return weather2;
	}

	public void setWeather2(String weather2) {
		this.weather2 = weather2;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public String getLunar() {
		return lunar;
	}

	public void setLunar(String lunar) {
		this.lunar = lunar;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getWeatherId() {
		return weatherId;
	}

	public void setWeatherId(int weatherId) {
		this.weatherId = weatherId;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public String getWind_direction1() {
		return wind_direction1;
	}

	public void setWind_direction1(String wind_direction1) {
		this.wind_direction1 = wind_direction1;
	}

	public String getWind_direction2() {
		return wind_direction2;
	}

	public void setWind_direction2(String wind_direction2) {
		this.wind_direction2 = wind_direction2;
	}

	public String getWind_strength1() {
		return wind_strength1;
	}

	public void setWind_strength1(String wind_strength1) {
		this.wind_strength1 = wind_strength1;
	}

	public String getWind_strength2() {
		return wind_strength2;
	}

	public void setWind_strength2(String wind_strength2) {
		this.wind_strength2 = wind_strength2;
	}
}
