/*
 * Adapts an array of attachment results to a list, showing each result's filename in the built-in
 * one-line Android row.
 */
package com.lanvovel.listitemadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanvovel.core.tops.GetAttachmentResult;

public class AttachmentListItemAdapter extends ArrayAdapter<GetAttachmentResult> {
    private LayoutInflater layoutInflater;

    public AttachmentListItemAdapter(Context context, GetAttachmentResult[] attachmentResults) {
       super(context, android.R.layout.simple_list_item_1, attachmentResults);
      // The inflater is fetched once here and reused by every getView call.
      layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

   @Override
   public View getView(int position, View view, ViewGroup parent) {
      GetAttachmentResult item = super.getItem(position);
      // A new row is inflated on every call rather than reusing the passed view, and its text1
      // view receives the filename.
      View rowView = layoutInflater.inflate(android.R.layout.simple_list_item_1, null);
      TextView filename = rowView.findViewById(android.R.id.text1);

      filename.setText(item.getFilename());
       return rowView;
    }
}
