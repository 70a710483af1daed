package tw.com.weltavo.kokome.android.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.com.weltavo.kokome.android.activity.R;

/**
 * The call screen's phone tab: the contact's name, image and state, with hang-up, mute and speaker.
 */
public class PhoneFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.phone, container, false);
	}
}
