package tw.com.weltavo.kokome.android.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.com.weltavo.kokome.android.activity.R;

/**
 * The call screen's keypad tab, shown once a contact with extensions answers.
 */
public class KeypadFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.phone_keypad, container, false);
	}
}
