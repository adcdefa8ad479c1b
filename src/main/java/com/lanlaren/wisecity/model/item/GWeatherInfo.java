/*
 * Holds the current-weather values as plain fields, each with a getter and setter. Nothing is
 * computed or validated, so a reader gets back exactly what was set. Ints read 0 and strings null
 * until assigned.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

/**
 * Current weather block of the weather response. Filled by GWeatherInfoParser.
 */
public class GWeatherInfo implements Serializable {

	/**
	 * The serialization id is fixed. Changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Humidity is kept as a string, so no parsing or range check happens here.
	 */
	private String humidity;
	/**
	 * publish_time, like addTime, is a plain string, with no date parsing or format check.
	 */
	private String publish_time;
	/**
	 * The sunrise and sunset pairs are independent strings. Nothing here compares or orders them.
	 */
	private String sunrise1;
	private String sunrise2;
	private String sunset1;
	private String sunset2;
	/**
	 * temp, temperature1 and temperature2 are separate ints. Nothing keeps temp between the other
	 * two, or temperature1 below temperature2.
	 */
	private int temp;
	private int temperature1;
	private int temperature2;
	private String weather;
	private String wind_direction;
	private String wind_strength;
	private String addTime;
	private int idd;
	private int img1;
	private int img2;

	public String getHumidity() {
		return humidity;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public String getPublish_time() {
		return publish_time;
	}

	public void setPublish_time(String publish_time) {
		this.publish_time = publish_time;
	}

	public String getSunrise1() {
		return sunrise1;
	}

	public void setSunrise1(String sunrise1) {
		this.sunrise1 = sunrise1;
	}

	public String getSunrise2() {
		return sunrise2;
	}

	public void setSunrise2(String sunrise2) {
		this.sunrise2 = sunrise2;
	}

	public String getSunset1() {
		return sunset1;
	}

	public void setSunset1(String sunset1) {
		this.sunset1 = sunset1;
	}

	public String getSunset2() {
		return sunset2;
	}

	public void setSunset2(String sunset2) {
		this.sunset2 = sunset2;
	}

	public int getTemp() {
		return temp;
	}

	public void setTemp(int temp) {
		this.temp = temp;
	}

	public int getTemperature1() {
		return temperature1;
	}

	public void setTemperature1(int temperature1) {
		this.temperature1 = temperature1;
	}

	public int getTemperature2() {
		return temperature2;
	}

	public void setTemperature2(int temperature2) {
		this.temperature2 = temperature2;
	}

	public String getWeather() {
		return weather;
	}

	public void setWeather(String weather) {
		this.weather = weather;
	}

	public String getWind_direction() {
		return wind_direction;
	}

	public void setWind_direction(String wind_direction) {
		this.wind_direction = wind_direction;
	}

	public String getWind_strength() {
		return wind_strength;
	}

	public void setWind_strength(String wind_strength) {
		this.wind_strength = wind_strength;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public int getIdd() {
		return idd;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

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
}
