/*
 * Keeps the four views of one address book row so a recycled row can be rebound without building
 * new views; AddressBookAdapter fills it when creating a row and reads it back from the row's tag.
 */
package tw.com.weltavo.kokome.android.activity.view;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class AddressBookHolder {

  private ViewGroup layout;
  private ImageView themeImage;
  private TextView sipName;
  private TextView serverName;

  public ViewGroup getLayout(){
    return layout;
  }

  public void setLayout(ViewGroup layout){
    this.layout = layout;
  }

  public ImageView getThemeImage(){
    return themeImage;
  }

  public void setThemeImage(ImageView themeImage){
    this.themeImage = themeImage;
  }

  public TextView getSipName(){
    return sipName;
  }

  public void setSipName(TextView sipName){
    this.sipName = sipName;
  }

  public TextView getServerName(){
    return serverName;
  }

  public void setServerName(TextView serverName){
    this.serverName = serverName;
  }
}
