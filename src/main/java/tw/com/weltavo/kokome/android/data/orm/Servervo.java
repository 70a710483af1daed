/*
 * Maps one row of the ORMLite "server" table to a bean of name, host, web port, two RTMP ports and
 * update date. The online flag is an in-memory extra with no column. copy writes every field,
 * online included, onto an existing instance, so anyone holding that reference sees the new
 * values.
 */
package tw.com.weltavo.kokome.android.data.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "server")
public class Servervo {

	@DatabaseField(columnName = "servername")
	private String servername;
	
	@DatabaseField(columnName = "host")
	private String host;
	
	@DatabaseField(columnName = "webport")
	private Integer webport;
	
	@DatabaseField(columnName = "rtmpport1")
	private Integer rtmpport1;
	
	@DatabaseField(columnName = "rtmpport2")
	private Integer rtmpport2;
	
	
	/**
	 * DATE_STRING keeps the date in the column as formatted text instead of a numeric timestamp.
	 */
	@DatabaseField(columnName = "updatedate", dataType = DataType.DATE_STRING)
	private Date updatedate;
	
	/**
	 * Not annotated, so never saved or loaded; each new instance starts as true.
	 */
	private boolean online = true;
	
	
	public String getHost() {
		return host;
	}


	public void setHost(String host) {
		this.host = host;
	}


	public Integer getWebport() {
		return webport;
	}


	public void setWebport(Integer webport) {
		this.webport = webport;
	}


	public Integer getRtmpport1() {
		return rtmpport1;
	}


	public void setRtmpport1(Integer rtmpport1) {
		this.rtmpport1 = rtmpport1;
	}


	public Integer getRtmpport2() {
		return rtmpport2;
	}


	public void setRtmpport2(Integer rtmpport2) {
		this.rtmpport2 = rtmpport2;
	}


	public Date getUpdatedate() {
		return updatedate;
	}


	public void setUpdatedate(Date updatedate) {
		this.updatedate = updatedate;
	}


	public String getServername() {
		return servername;
	}


	public void setServername(String servername) {
		this.servername = servername;
	}


	public boolean isOnline() {
		return online;
	}


	public void setOnline(boolean online) {
		this.online = online;
	}


	/**
	 * Overwrites old in place instead of returning a new object; both arguments must be non-null.
	 */
	public static void copy(Servervo old, Servervo value) {
		old.setServername(value.getServername());
		old.setHost(value.getHost());
		old.setWebport(value.getWebport());
		old.setRtmpport1(value.getRtmpport1());
		old.setRtmpport2(value.getRtmpport2());
		old.setUpdatedate(value.getUpdatedate());
		old.setOnline(value.isOnline());
	}
	
	
}
