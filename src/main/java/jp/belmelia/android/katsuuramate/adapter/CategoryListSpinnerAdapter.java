/*
 * Adapts a list of GroupCategory objects for a Spinner, writing each category's name field into
 * android.R.id.text1 in the drop-down rows. The closed spinner view uses ArrayAdapter's default
 * getView, which shows the item's toString.
 */
package jp.belmelia.android.katsuuramate.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.belmelia.android.katsuuramate.object.GroupCategory;

public class CategoryListSpinnerAdapter extends ArrayAdapter<GroupCategory> {

 // コンストラクタ（GroupCategoryのリストをSpinnerに表示させる）
 public CategoryListSpinnerAdapter(Context context, int resource,
  List<GroupCategory> objects) {
  super(context, resource, objects);
 }
 // DropDownList時のViewを生成
 @Override
 public View getDropDownView(int position, View convertView, ViewGroup parent) {
  // A new drop-down view is created only when none is given to recycle; the name is then set on
  // either one.
  if (null == convertView) {
   convertView = super.getDropDownView(position, null, parent);
  }


  // 表示テキストを取得しViewにセット
  GroupCategory item = getItem(position);
  ((TextView)convertView.findViewById(android.R.id.text1)).setText(item.name);
  // 親Viewをリターン
  return convertView;
 }

}
