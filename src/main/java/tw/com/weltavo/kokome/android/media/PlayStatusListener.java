package tw.com.weltavo.kokome.android.media;

/**
 * Told of the far side's play status; 0 means the call was ended there.
 */
public interface PlayStatusListener {
	void OnPlayStatus(int status);
}
