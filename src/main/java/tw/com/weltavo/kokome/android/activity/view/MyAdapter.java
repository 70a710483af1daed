/*
 * Base list adapter that keeps its items in coll and builds row views in code: setRelativeLayout
 * starts a new RelativeLayout in the shared layout field, and the add methods place views in it
 * with relative rules. Subclasses implement getView and return layout, so setRelativeLayout must
 * run before any add call for a new row.
 */
package tw.com.weltavo.kokome.android.activity.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import java.util.List;

public abstract class MyAdapter extends BaseAdapter  {

  protected final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

  /**
   * Holds the row being built or rebound; shared by all rows, so it only means something during a
   * getView call.
   */
  protected ViewGroup layout;
  protected Context ctx;
  /**
   * Next view id, starting at 1 and growing by one per added view across every row this adapter
   * builds, so ids within a row never clash and stay nonzero.
   */
  int layoutid = 1;

  /**
   * The constructor stores the caller's list reference, so changes made through it and by the
   * caller are seen by both.
   */
  protected List coll;

  public MyAdapter(final Context context, final List attList) {
    super();
    this.ctx = context;
    this.coll = attList;
  }

  public void setRelativeLayout(){
    layout = new RelativeLayout(ctx);
  }

  /**
   * Pins the view to the parent's right edge, centered vertically, with a 25-pixel right margin.
   */
  public RelativeLayout.LayoutParams addRight(final View view){
    final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(WC,WC);
    view.setId(layoutid++);
    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    param.addRule(RelativeLayout.CENTER_VERTICAL);
    param.rightMargin = 25;
    layout.addView(view,param);
    return param;

  }

  public RelativeLayout.LayoutParams addLeft(final View view){
    final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(WC,WC);
    view.setId(layoutid++);
    param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    layout.addView(view,param);
    return param;
  }

  /**
   * The source view must already be added, since the rules anchor to its id; the new view sits
   * left of it with bottoms aligned.
   */
  public RelativeLayout.LayoutParams addLeftOf(final View source,final View view){
    final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(WC,WC);
    view.setId(layoutid++);
    param.addRule(RelativeLayout.ALIGN_BOTTOM, source.getId());
    param.addRule(RelativeLayout.LEFT_OF, source.getId());
    layout.addView(view,param);
    return param;
  }

  public RelativeLayout.LayoutParams addLeftOfWithSpace(final View source,final View view, final int dp){

    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(WC,WC);
    view.setId(layoutid++);
    param.addRule(RelativeLayout.ALIGN_BOTTOM, source.getId());
    param.addRule(RelativeLayout.LEFT_OF, source.getId());
    param.rightMargin = dp;
    layout.addView(view,param);
    return param;
  }

  public RelativeLayout.LayoutParams addRightOf(final View source,final View view, final int leftMargin){
    final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(WC,WC);
    view.setId(layoutid++);
    param.addRule(RelativeLayout.CENTER_VERTICAL);
    param.addRule(RelativeLayout.RIGHT_OF, source.getId());
    param.leftMargin = leftMargin;
    layout.addView(view,param);
    return param;
  }

  public RelativeLayout.LayoutParams addBottomOf(final View source, final View view){
    final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(WC,WC);
    view.setId(layoutid++);
    param.addRule(RelativeLayout.ALIGN_LEFT, source.getId());
    param.addRule(RelativeLayout.BELOW, source.getId());
    layout.addView(view,param);
    return param;
  }

  public RelativeLayout.LayoutParams addAlignParentRightWithSpace(final View view){
    // Fixed width of 100 pixels, where the other add methods use wrap content.
    final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(100,WC);
    view.setId(layoutid++);
    // The view's own id is passed as the rule anchor; since ids start at 1 it is nonzero, which
    // RelativeLayout reads as turning the parent rule on.
    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, view.getId());
    param.addRule(RelativeLayout.CENTER_HORIZONTAL, view.getId());
    param.addRule(RelativeLayout.CENTER_VERTICAL, view.getId());
    layout.addView(view,param);
    return param;
  }

  public RelativeLayout.LayoutParams addAlignParentRight(final View view){
    final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(WC,WC);
    view.setId(layoutid++);
    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, view.getId());
    param.addRule(RelativeLayout.CENTER_HORIZONTAL, view.getId());
    param.addRule(RelativeLayout.CENTER_VERTICAL, view.getId());
    layout.addView(view,param);
    return param;
  }

  @Override
  public int getCount(){
    return coll.size();
  }

  @Override
  public Object getItem(final int position){
    return coll.get(position);
  }

  @Override
  public long getItemId(final int position){
    return position;
  }

  @Override
  public abstract View getView(final int position, View convertView, final ViewGroup parent);


  public List getColl(){
    return coll;
  }

  public void setColl(final List coll){
    this.coll = coll;
  }

  /**
   * Empties the shared list in place without notifying observers.
   */
  public void clear(){
    this.coll.clear();
  }
}
