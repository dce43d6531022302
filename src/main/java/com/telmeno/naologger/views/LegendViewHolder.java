/*
 * Holds the checkbox and text view for one RecyclerView row. The constructor only passes the row
 * view to the superclass, so both fields stay null until their setters are called.
 */
package com.telmeno.naologger.views;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class LegendViewHolder extends RecyclerView.ViewHolder {
    private CheckBox checkBox;
    private TextView textView;
    public CheckBox getCheckBox() {
        return checkBox;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setCheckBox(CheckBox icon) {
        this.checkBox = icon;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public LegendViewHolder(View itemView) {
        super(itemView);
    }
}
