package tw.com.weltavo.kokome.android.activity;

import tw.com.weltavo.kokome.android.data.helper.UserState;

/**
 * Interface used to describe some UI callbacks for data.
 */
public interface KokomeUIInterface {
	void showAlert(String title, String msg);
	void changeUserstate(UserState us);
	UserState getUserstate();
}
