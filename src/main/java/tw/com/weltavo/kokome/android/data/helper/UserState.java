/*
 * Call states, each with an integer code from -1 (INIT) to 3 (Hangup).
 */
package tw.com.weltavo.kokome.android.data.helper;

public enum UserState {
	
	INIT(-1), Connecting(0), Ringing(1), Speaking(2), Hangup(3);
	private int status = 0;
	private UserState(int status) {
		this.status = status;
	}

	public int getValue() {
		return status;
	}

	

}
