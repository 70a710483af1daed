/*
 * Lists Servervo entries, each row with an online or offline icon, the server name above its host,
 * and a download button that asks the SetupActivity to refresh that server. Rows are built with
 * the MyAdapter helpers and recycled through a ServerHolder tag. add, remove, updateServervo and
 * updateServervoListvos change coll directly and none calls notifyDataSetChanged, so the caller
 * has to refresh the list.
 */
package tw.com.weltavo.kokome.android.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.weltavo.kokome.android.activity.R;
import tw.com.weltavo.kokome.android.activity.SetupActivity;
import tw.com.weltavo.kokome.android.data.orm.Servervo;
import tw.com.weltavo.kokome.android.tools.DensityUtil;

public class ServerAdapter extends MyAdapter {

  private SetupActivity setupActivity;

  private int textSize = 14;
  Context ctx;

  public ServerAdapter(final Context ctx, final SetupActivity setupActivity, final ArrayList<Servervo> listData) {
    super(ctx, listData);
    this.ctx = ctx;
    this.setupActivity = setupActivity;
  }

  @Override
  public long getItemId(final int position){
    return position;
  }

  public Servervo getItemAtPosition(final int position){
    return (Servervo)coll.get(position);
  }

  public void add(final Servervo svo){
    coll.add(svo);
  }

  public void updateServervo(final int pos, final Servervo svo){
    Servervo.copy(getItemAtPosition(pos), svo);
  }

  public void remove(final int pos){
    coll.remove(pos);
  }

  public void updateServervoListvos(final ArrayList<Servervo> templistData){
    this.coll = templistData;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent){
    final Servervo vo = (Servervo)coll.get(position);
    final ImageView onlineImage;
    final TextView serverinfo;
    final Button downloadImage;
    if (convertView == null) {
      setRelativeLayout();
      final int pixel = DensityUtil.convertDpToPixel(5);
      layout.setPadding(pixel, pixel, pixel, pixel);
      downloadImage = new Button(ctx);
      serverinfo = new TextView(ctx);
      onlineImage = new ImageView(ctx);
      addLeft(onlineImage);
      // The icon is added first so the text can anchor to its id, 10 pixels to its right.
      addRightOf(onlineImage, serverinfo, 10);
      addRight(downloadImage);
      final ServerHolder holder = new ServerHolder();

      holder.setDownloadImage(downloadImage);
      holder.setLayout(layout);
      holder.setOnlineImage(onlineImage);
      holder.setServerinfo(serverinfo);

      layout.setTag(holder);
    } else {
      final ServerHolder holder = (ServerHolder)convertView.getTag();
      layout = holder.getLayout();
      downloadImage = holder.getDownloadImage();
      serverinfo = holder.getServerinfo();
      onlineImage = holder.getOnlineImage();
    }

    if(vo.isOnline()){
      onlineImage.setImageResource(R.drawable.btn_server_online);
    }
    else{
      onlineImage.setImageResource(R.drawable.btn_server_offline);
    }
    downloadImage.setBackgroundResource(R.drawable.btn_download);
    // An unfocusable button lets taps on the rest of the row still reach the list's item click
    // handling.
    downloadImage.setFocusable(false);
    downloadImage.setFocusableInTouchMode(false);
    // The listener is replaced on every bind, so a recycled row reports the position it was last
    // bound to.
    downloadImage.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {

        setupActivity.refreshServer(position);
      }
    });
    // Two lines of text: the server name, then the host.
    serverinfo.setText(vo.getServername() +"\n"+ vo.getHost());
    serverinfo.setTextSize(textSize);
    serverinfo.setTextColor(Color.BLACK);
    return layout;
  }




}
