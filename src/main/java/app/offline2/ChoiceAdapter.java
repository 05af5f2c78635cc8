/*
 * Feeds a single-choice ListView from a string array using the platform single-choice row layout,
 * and shrinks every row's text to size 14 after the base adapter has bound it.
 */
package app.offline2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class ChoiceAdapter extends ArrayAdapter<String> {
    public ChoiceAdapter(Context context, String[] list) {
        super(context, android.R.layout.simple_list_item_single_choice, list);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The platform single-choice row's root view is a text view, so the cast holds for every
        // row, including recycled ones.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextSize(14);
        return view;
    }
}
