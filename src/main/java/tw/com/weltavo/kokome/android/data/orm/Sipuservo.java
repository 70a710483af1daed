/*
 * Maps a row of the ORMLite "sipuser" table: a SIP user keyed by sipuuid and tied to a server by
 * servername, with name, phone, a hasext value and theme image, name, link and caption. isdelete
 * and online have no column, so ORMLite never saves or loads them. ORMLite builds instances
 * through the empty constructor.
 */
package tw.com.weltavo.kokome.android.data.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "sipuser")
public class Sipuservo {

	@DatabaseField(columnName = "sipuuid")
	private String sipuuid;
	
	/**
	 * Same key that KokomeData uses for its server lookup, so getServervo(user.getServername())
	 * finds this user's server once the list is set.
	 */
	@DatabaseField(columnName = "servername")
	private String servername;
	
	@DatabaseField(columnName = "sipname")
	private String sipname;
	
	@DatabaseField(columnName = "sipphone")
	private String sipphone;
	
	@DatabaseField(columnName = "hasext")
	private Integer hasext;
	
	@DatabaseField(columnName = "themeimage")
	private String themeimage;
	
	@DatabaseField(columnName = "themename")
	private String themename;

	@DatabaseField(columnName = "themehref")
	private String themehref;
	
	@DatabaseField(columnName = "themecaption")
	private String themecaption;

	/**
	 * Not persisted; stays null until set.
	 */
	private Integer isdelete;
	/**
	 * Defaults to false, unlike Servervo's online flag, which starts true.
	 */
	private boolean online;
	
	
	public String getSipuuid() {
		return sipuuid;
	}



	public void setSipuuid(String sipuuid) {
		this.sipuuid = sipuuid;
	}



	public String getServername() {
		return servername;
	}



	public void setServername(String servername) {
		this.servername = servername;
	}



	public String getSipname() {
		return sipname;
	}



	public void setSipname(String sipname) {
		this.sipname = sipname;
	}



	public String getSipphone() {
		return sipphone;
	}



	public void setSipphone(String sipphone) {
		this.sipphone = sipphone;
	}



	public Integer getHasext() {
		return hasext;
	}



	public void setHasext(Integer hasext) {
		this.hasext = hasext;
	}



	public String getThemeimage() {
		return themeimage;
	}



	public void setThemeimage(String themeimage) {
		this.themeimage = themeimage;
	}



	public String getThemename() {
		return themename;
	}



	public void setThemename(String themename) {
		this.themename = themename;
	}



	public String getThemehref() {
		return themehref;
	}



	/**
	 * Writes the same themehref field as setThemehref further down.
	 */
	public void setThemheref(String themeheref) {
		this.themehref = themeheref;
	}


	public String getThemecaption() {
		return themecaption;
	}



	public void setThemecaption(String themecaption) {
		this.themecaption = themecaption;
	}



	public void setThemehref(String themehref) {
		this.themehref = themehref;
	}



	public Integer getIsdelete() {
		return isdelete;
	}



	public void setIsdelete(Integer isdelete) {
		this.isdelete = isdelete;
	}

	/**
	 * No-argument constructor used when ORMLite creates rows.
	 */
	public Sipuservo() {
		
	}


	public boolean isOnline() {
		return online;
	}



	public void setOnline(boolean online) {
		this.online = online;
	}

	

	

	
	
	
}
