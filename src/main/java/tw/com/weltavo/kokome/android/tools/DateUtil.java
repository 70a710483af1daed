/*
 * Converts between Date objects and formatted strings, shifts four-digit years by 1911 in either
 * direction, increments serial keys and zero-pads numbers. The numeric helpers share the static
 * errorMsg. format, patchString and strNumAdd store an exception message there and return null,
 * and numAdd clears it on every successful parse. The date methods build a new SimpleDateFormat on
 * each call and read the clock at that moment.
 */
package tw.com.weltavo.kokome.android.tools;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

public class DateUtil {
	
	/**
	 * Holds the last error text from the numeric helpers. It is empty until one of them fails and
	 * is reset by numAdd.
	 */
	protected static String errorMsg="";

	/**
	 * Convert a string with specific format to a Date object.
	 * @param date the string need to convert java.util.Date
	 * @param dateFormat the format of the string i.e. "yyyMMdd" for a string is "20071231"
	 * @return a Date object
	 * @throws ParseException
	 */
	public static Date convertString2Date(String date,String dateFormat)throws ParseException{
		Date date1=null;
		// Null or empty input returns null instead of a parse error. Any other text the pattern
		// cannot parse throws ParseException.
		if((date==null)||date.equals("")){
			return null;
		}else{
			SimpleDateFormat formatter = new  SimpleDateFormat(dateFormat);   
				date1 = formatter.parse( date );
		}		
		return date1;
	}
	
    /**
     * Convert a date object to a string with specific format.
     * @param date
     * @param dateFormat the format of the string i.e. "yyyMMdd" will return a string "20071231"
     * @return a string
     */
    public static String convertDate2String(Date date,String dateFormat) {
    	if(date==null){
    		return null;
    	}
    	Format formatter = new SimpleDateFormat(dateFormat); 
        return formatter.format(date);
    }
	
	public static String genkey(String key, String pattern) {
		// The last pattern.length() characters are the serial and the rest is the prefix. Key
		// "A0009" with pattern "0000" splits into "A" and "0009", increments to 10 and returns
		// "A0010". A serial that outgrows the pattern, such as 9999 to 10000, makes the key
		// longer.
		int prefixLength = key.length() - pattern.length();
		String prefix = key.substring(0, prefixLength);
		String serial = key.substring(prefixLength, key.length());
		int sn = Integer.parseInt(serial);
		sn++;
		return prefix + format(sn, pattern);
	}
	
	public static String patchString(int num, int length){
		try {
			String fmt="";
			// Builds a pattern of length zeros so that DecimalFormat pads with leading zeros.
			// patchString(7, 3) gives "007", and a number with more digits than length is printed
			// in full.
			while (length != 0) {
				fmt += "0";
				length--;
			}
			DecimalFormat fmtNum = new DecimalFormat(fmt);
			return fmtNum.format(num);
			
		} catch (Exception e) {
			errorMsg = "SvNumber.format error: " + e.toString();
		}
		
		return null;
	}
	
	public static String getChineseDate(Date date) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		String uDate = df.format(date);
		String year = uDate.substring(0,4);
		String month = uDate.substring(4,6);
		String day = uDate.substring(6,8);
		// The year is shifted by -1911 and gets one leading zero if it has two digits or fewer.
		// 2024-03-05 becomes "1130305" and 2005-01-02 becomes "0940102".
		year = strChineseYear(year);
		if(year.length() <= 2)
			year = "0" + year;
		return year + month + day;
	}
	
	public static String strChineseYear(String strNum) {
		return strNumAdd(strNum, -1911);
	}

	public static int chineseYear(String strNum) {
		return numAdd(strNum, -1911);
	}

	public static String strNumAdd(String strNum, int addNum) {
		try {
			int num = numAdd(strNum, addNum);
			return Integer.toString(num);
		} catch (Exception e) {
			errorMsg = "SvNumber.strNumAdd error: " + e.toString();
		}
		
		return null;
	}

	public static int numAdd(String strNum, int addNum) throws NumberFormatException {
		int num = Integer.parseInt(strNum);
		num += addNum;
		errorMsg="";
		return num;
	}

	public static String format(int num, String fmt) {
		try {
			DecimalFormat fmtNum = new DecimalFormat(fmt);
			return fmtNum.format(num);
			
		} catch (Exception e) {
			errorMsg = "SvNumber.format error: " + e.toString();
		}
		
		return null;
	}

	public static String format(double num, String fmt) {
		try {
			DecimalFormat fmtNum = new DecimalFormat(fmt);
			return fmtNum.format(num);
			
		} catch (Exception e) {
			errorMsg = "SvNumber.format error: " + e.toString();
		}
		
		return null;
	}

	public static String nowTime(int i) {
		SimpleDateFormat formatter = null;
		if (i == 0)
			formatter = new SimpleDateFormat("HH:mm:ss");
		else if (i == 1)
			formatter = new SimpleDateFormat("HHmmss");

		Date currentDate = new Date();
		return formatter.format(currentDate);
	}

	public static String nowDate(int i) { // 1: yyyyMMdd, 2: yyy/MM/dd, 3: yyyyMMddHHmmss, 4: yyyMMddHHmmss, 5: yyy年MM月dd日, 6: HHmmss, other below 3: yyyMMdd
		String rtn = "";
		String parten_type = "yyyyMMdd";

		try {
			// Modes 3 and above start from a 14-digit timestamp, and lower modes start from
			// yyyyMMdd. Mode 3, and any mode above 6, returns that timestamp unchanged.
			if (i >= 3) {
				parten_type = "yyyyMMddHHmmss";
			}
			SimpleDateFormat st = new SimpleDateFormat(parten_type);
			rtn = st.format(Calendar.getInstance().getTime());
			if (i < 3) {
				if (i == 1) {
				} else if (i == 2) {
					// Mode 2 shifts the year by -1911 and keeps slashes, so 2024-03-05 gives
					// "113/03/05".
					rtn = "" + (Integer.parseInt(rtn.substring(0, 4)) - 1911)
							+ "/" + rtn.substring(4, 6) + "/"
							+ rtn.substring(6);
				} else {
					// Any other mode below 3, including 0 and negative values, gives the shifted
					// year followed by MMdd, left-padded to seven characters; 2024-03-05 gives
					// "1130305".
					rtn = "" + (Integer.parseInt(rtn.substring(0, 4)) - 1911)
							+ rtn.substring(4);
					if (rtn.length() < 7) {
						if (rtn.length() == 6)
							rtn = "0" + rtn;
						if (rtn.length() == 5)
							rtn = "00" + rtn;
					}
				}
			} else {
				if (i == 4) {
					// Mode 4 keeps the time of day after the shifted year, for example "113"
					// followed by "0305081502". Years under 100 gain one leading zero.
					int yyy = Integer.parseInt(rtn.substring(0, 4)) - 1911;
					if (yyy >= 100)
						rtn = yyy + rtn.substring(4);
					else
						rtn = "0" + yyy + rtn.substring(4);
				} else if (i == 5) {
					int yyy = Integer.parseInt(rtn.substring(0, 4)) - 1911;
					if (yyy >= 100)
						rtn = yyy + "年" + rtn.substring(4, 6) + "月"
								+ rtn.substring(6, 8) + "日";
					else
						rtn = "0" + yyy + "年" + rtn.substring(4, 6) + "月"
								+ rtn.substring(6, 8) + "日";
				}else if(i==6){
					// Mode 6 formats a second, separate reading of the clock, so it can differ
					// from the timestamp taken above.
					parten_type = "HHmmss";
					SimpleDateFormat sdf=new SimpleDateFormat(parten_type);
					rtn= sdf.format(Calendar.getInstance().getTime());
				}
			}
		} catch (Exception sdfe) {
		}
		return rtn;
	}
	
	public static String transDate(String str, int i) { //1: yyyMMdd->yyyy/MM/dd, 2: yyyMM->yyy/MM, 3: yyyMM->yyyy/MM, 4: yyyMMdd->yyy年MM月dd日, 5: yyyMM->yyy年MM月, other: yyyMMdd->yyy/MM/dd
		String rtn="";
		String s="";
		
		try{
			// Null and empty input return "". After trimming, only 5- and 7-character strings
			// produce output, and every other length ends with "".
			if(str==null||str.equals("")){
				return "";
			}
			s=str.trim();
			
			String str1="";
			
			if(s.length()==5){
				// Five characters are read as yyyMM. "11303" gives "113/03" in mode 2, "2024/03"
				// in mode 3 and "113年03月" in mode 5, and any other mode gives "". parseInt drops
				// leading zeros, so "09403" gives "94/03".
				switch(i){
					case 2: rtn=Integer.parseInt(s.substring(0, 3))+"/"+s.substring(3);break; 
					case 3: rtn=(Integer.parseInt(s.substring(0, 3))+1911)+"/"+s.substring(3);break;
					case 5: rtn=Integer.parseInt(s.substring(0, 3))+"年"+s.substring(3)+"月";break;
				}
				return rtn;
			}
			
			if(s.length()==7){
				// Seven characters in yyyMMdd form are rebuilt as an 8-digit yyyyMMdd string by
				// adding 1911, so "1130305" becomes "20240305".
				str1=(Integer.parseInt(s.substring(0, 3))+1911)+"";
				str1+=s.substring(3, 5)+s.substring(5, 7);
			}

			if(str1.length()==8){
				// Mode 1 gives "2024/03/05", mode 4 gives "113年03月05日" and every other mode gives
				// "113/03/05". The last two undo the +1911 applied above.
				switch(i){
					case 1: rtn=str1.substring(0, 4)+"/";
							rtn+=str1.substring(4, 6)+"/";
							rtn+=str1.substring(6, 8);
							break;
					case 4: rtn=(Integer.parseInt(str1.substring(0, 4))-1911)+"年";
							rtn+=str1.substring(4, 6)+"月";
							rtn+=str1.substring(6, 8)+"日";
							break;
					default: rtn=(Integer.parseInt(str1.substring(0, 4))-1911)+"/";
							rtn+=str1.substring(4, 6)+"/";
							rtn+=str1.substring(6, 8);
							break;
				}
			}
			
		} 
		catch(Exception e) {
		}
		return rtn;
	}	
	
	public static String formateTime(String timeString){
		String temp = "";
		// Expects yyyMMddHHmmss (13 characters) or yyyMMdd (7 characters). It strips one leading
		// zero from year, month and day but not from the time parts, so "0940305081502" gives
		// "94/3/5 08:15:02". Any other length returns the text "length error".
		if(timeString.length() == 13)
		{
			String year = timeString.substring(0,3);
			String zero = year.substring(0,1);
			int month_start_point = 3;
			int day_start_point = 5;
			int hour_start_point = 7;
			int minute_start_point = 9;
			int sec_start_point = 11;
			if (zero.equals("0")) 
				year = year.substring(1,3);
			String month = timeString.substring(month_start_point,month_start_point+2);
			zero = month.substring(0,1); //month
			if (zero.equals("0")) 
				month = month.substring(1,2);
			String day = timeString.substring(day_start_point,day_start_point+2);
			zero = day.substring(0,1); // day
			if (zero.equals("0")) 
				day = day.substring(1,2);
			String hour = timeString.substring(hour_start_point,hour_start_point+2);
			String minute = timeString.substring(minute_start_point,minute_start_point+2);
			String sec = timeString.substring(sec_start_point,sec_start_point+2);
			temp = year + "/" + month + "/" + day + " "+ hour + ":" + minute + ":" + sec;
		}
		else if(timeString.length() == 7)
		{
			String year = timeString.substring(0,3);
			String zero = year.substring(0,1);
			int month_start_point = 3;
			int day_start_point = 5;
			if (zero.equals("0")) 
				year = year.substring(1,3);
			String month = timeString.substring(month_start_point,month_start_point+2);
			zero = month.substring(0,1); //month
			if (zero.equals("0")) 
				month = month.substring(1,2);
			String day = timeString.substring(day_start_point,day_start_point+2);
			zero = day.substring(0,1); // day
			if (zero.equals("0")) 
				day = day.substring(1,2);
			temp = year + "/" + month + "/" + day;
		}
		else
		{
			temp = "length error";
		}
		return temp ;
	}
	
	/**
	 * 將XmlGregorianCalendar轉換為RRRRMMDD的形式
	 * @param xc
	 * @return
	 */
	public static String getDateString(XMLGregorianCalendar xc){
		// The year is not padded, while month and day are padded to two digits; year 2024, month
		// 3, day 5 gives "20240305".
		String y = Integer.toString(xc.getYear());
		String m = Integer.toString(xc.getMonth());
		if(m.length() == 1)
			m = "0" + m;
		String d = Integer.toString(xc.getDay());
		if(d.length() == 1)
			d = "0" + d;
		
		return y + m + d;
	}
	
	/**
	 * 將XmlGregorianCalendar轉換為HHMMSS的形式
	 * @param xc
	 * @param isSecondZero (秒數是否要直接給00, 而不讀取)
	 * @return
	 */
	public static String getTimeString(XMLGregorianCalendar xc, boolean isSecondZero){
		String h = Integer.toString(xc.getHour());
		if(h.length() == 1)
			h = "0" + h;
		String min = Integer.toString(xc.getMinute());
		if(min.length() == 1)
			min = "0" + min;
		// When isSecondZero is true, the seconds field is never read and "00" is used.
		String s = isSecondZero ? "00" : Integer.toString(xc.getSecond());
		if(s.length() == 1)
			s = "0" + s;

		return h + min + s;
	}
	
	/**
	 * 比較兩時間差(ms)
	 * @param start
	 * @param end
	 * @return
	 */
	public static long compareTo(Date start, Date end) {
		
		// 檢查有無值
		if(start == null || end == null)
			return -1;
		
		return end.getTime() - start.getTime();
	}
}
