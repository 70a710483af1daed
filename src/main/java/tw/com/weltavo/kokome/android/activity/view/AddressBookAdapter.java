/*
 * Shows a filterable list of Sipuservo entries, one row each with a decoded avatar, the sip name,
 * and the server name in black when online or red otherwise. Rows are built with the MyAdapter
 * layout helpers and recycled through an AddressBookHolder kept as the row's tag. The inner filter
 * matches sip names on a worker thread and swaps the shown list on the UI thread, while
 * origListData keeps the unfiltered list until updateListData replaces it.
 */
package tw.com.weltavo.kokome.android.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.weltavo.kokome.android.data.orm.Sipuservo;
import tw.com.weltavo.kokome.android.tools.Base64Tools;
import tw.com.weltavo.kokome.android.tools.DensityUtil;

public class AddressBookAdapter extends MyAdapter implements Filterable{

  private int textSize = 16;

  /**
   * List currently shown; getCount, getItem and getView read this one, so after filtering they see
   * only the matches.
   */
  private ArrayList<Sipuservo> listData;

  private AddressBookFilter addressBookFilter = null;
	
  /**
   * Unfiltered list; starts as the same object as listData and is what an empty search restores.
   */
  private ArrayList<Sipuservo> origListData;

  Context ctx;

  public AddressBookAdapter(final Context ctx, final ArrayList<Sipuservo> listData) {
    super(ctx,listData);
    this.ctx = ctx;
    this.listData = listData;
    this.origListData = listData;

  }

  @Override
  public int getCount(){
    return listData.size();
  }

  @Override
  public Object getItem(int position){
    return listData.get(position);
  }

  @Override
  public long getItemId(final int position){
    return position;
  }

  /**
   * Reads the base-class coll, which the constructor and updateListData set to the unfiltered
   * list, not listData.
   */
  public Sipuservo getItemAtPosition(final int position){
    return (Sipuservo)coll.get(position);
  }

  /**
   * Points all three references at the same new list, which also drops any active filter;
   * observers are not notified here.
   */
  public void updateListData(final ArrayList<Sipuservo> templistData){
    this.coll = templistData;
    this.listData = templistData;
    this.origListData = templistData;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent){
    final Sipuservo vo = listData.get(position);
    final ImageView themeImage;
    final TextView sipName;
    final TextView serverName;

    // With no recycled row, a new layout and its three views are built and their holder saved as
    // its tag; otherwise the views come back from that tag.
    if (convertView == null) {
      setRelativeLayout();
      final int pixel = DensityUtil.convertDpToPixel(10);
      layout.setPadding(pixel, pixel, pixel*2, pixel);

      themeImage = new ImageView(ctx);
      sipName = new TextView(ctx);
      serverName = new TextView(ctx);

      addLeft(themeImage);
      // The image is added first so it has an id for the sip name to anchor to, 55 pixels to its
      // right.
      addRightOf(themeImage,sipName, 55);
      addRight(serverName);

      final AddressBookHolder holder = new AddressBookHolder();
      holder.setLayout(layout);
      holder.setServerName(serverName);
      holder.setSipName(sipName);
      holder.setThemeImage(themeImage);

      layout.setTag(holder);
    } else {
      final AddressBookHolder holder = (AddressBookHolder)convertView.getTag();
      layout = holder.getLayout();
      themeImage = holder.getThemeImage();
      sipName = holder.getSipName();
      serverName = holder.getServerName();
    }
    final Base64Tools base64Tools = new Base64Tools();
    // The decoded avatar is scaled to a fixed 60 by 60 pixels.
    final Bitmap userImageBitmap = Bitmap.createScaledBitmap(base64Tools.stringtoBitmap(vo.getThemeimage()), 60, 60, true);
    themeImage.setImageBitmap(userImageBitmap);

    sipName.setText(vo.getSipname());
    sipName.setTextSize(textSize);
    sipName.setTextColor(Color.BLACK);
    sipName.setSingleLine();

    serverName.setText(vo.getServername());
    serverName.setTextSize(textSize);
    serverName.setSingleLine();
    if(vo.isOnline()){
      serverName.setTextColor(Color.BLACK);
    }
    else{
      serverName.setTextColor(Color.RED);
    }

    return layout;
  }

  @Override
  public Filter getFilter() {
    if (addressBookFilter == null){
      addressBookFilter = new AddressBookFilter();
    }
    return addressBookFilter;
  }

  private class AddressBookFilter extends Filter
  {

    @Override
    protected FilterResults performFiltering(final CharSequence constraint)
    {
      Log.d("performFiltering", "performFiltering");
      final FilterResults results = new FilterResults();
      // We implement here the filter logic
      if (constraint == null || constraint.length() == 0) {
        // No filter implemented we return all the list
        Log.d("performFiltering", "no Filter constraint");
        // Locks the list while reading it, since performFiltering runs on a worker thread.
        synchronized (origListData) {
          results.values = origListData;
          results.count = origListData.size();
        }
      }
      else {
        // We perform filtering operation
        Log.d("performFiltering", "constraint.toString().toLowerCase()=" + constraint);
        final ArrayList<Sipuservo> vos = new ArrayList<Sipuservo>();

        synchronized (origListData) {

          for (final Sipuservo vo : origListData) {
            // Case-insensitive substring match on the sip name: the search "AN" keeps "Ann" and
            // "Joanne" but not "Bo".
            if (vo.getSipname().toLowerCase().contains(constraint.toString().toLowerCase()))
              vos.add(vo);
          }
        }

        results.values = vos;
        results.count = vos.size();
      }

      return results;
    }


    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(final CharSequence constraint, final FilterResults results) {
      Log.d("publishResults", "publishResults");
      // An empty search shows the unfiltered list again; a zero-count result gets a fresh empty
      // list instead of results.values.
      if (constraint == null || constraint.length() == 0) {
        listData = origListData;
      } else {
        if(results.count == 0){
          Log.d("results", "count is 0");
          listData = new ArrayList<Sipuservo>();
        }
        else{
          listData = (ArrayList<Sipuservo>) results.values;
        }
      }

      notifyDataSetChanged();
    }

  }


}
