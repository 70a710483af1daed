/*
 * Keeps the icon, download button and text view of one server row, plus the row layout, so
 * ServerAdapter can rebind a recycled row from its tag instead of building new views.
 */
package tw.com.weltavo.kokome.android.activity.view;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ServerHolder {

  private ViewGroup layout;
  private ImageView onlineImage;
  /**
   * Button that triggers the server refresh; kept so its click listener can be replaced on each
   * bind.
   */
  private Button downloadImage;
  private TextView serverinfo;

  public ViewGroup getLayout(){
    return layout;
  }

  public void setLayout(ViewGroup layout){
    this.layout = layout;
  }

  public ImageView getOnlineImage(){
    return onlineImage;
  }

  public void setOnlineImage(ImageView onlineImage){
    this.onlineImage = onlineImage;
  }

  public Button getDownloadImage(){
    return downloadImage;
  }

  public void setDownloadImage(Button downloadImage){
    this.downloadImage = downloadImage;
  }

  public TextView getServerinfo(){
    return serverinfo;
  }

  public void setServerinfo(TextView serverinfo){
    this.serverinfo = serverinfo;
  }
}
