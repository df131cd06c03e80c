/*
 * Holds the five child views of one printed-item row, looking each up by resource id once in the
 * constructor so PrintItemAdapter can rebind a recycled row without searching its view tree again.
 */
package com.bridato.syncdrive.android.ui.printshop;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

class PrintItemViewHolder {
    ImageView thumbnail;
    TextView title;
    ProgressBar progressBar;
    TextView details;
    TextView completedView;

    PrintItemViewHolder(View view)
    {
        thumbnail = (ImageView)view.findViewById(R.id.ed);
        title = (TextView)view.findViewById(R.id.jI);
        progressBar = (ProgressBar)view.findViewById(R.id.ke);
        details = (TextView)view.findViewById(R.id.ek);
        completedView = (TextView)view.findViewById(R.id.aB);

    }
}
