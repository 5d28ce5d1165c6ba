/*
 * Gives subclass screens a shared header: once the view exists it finds the view with id heading,
 * and setTitle writes text into it.
 */
package com.Zalnevan;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.obvenor.cabstartup.driverd.R;
import com.ixtenia.driver.widgets.FontTextView;

public class BaseFragment extends Fragment {
    private FontTextView mTitle;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitle = (FontTextView) view.findViewById(R.id.heading);
    }

    /**
     * Does nothing before onViewCreated runs or when the layout has no heading view, because
     * mTitle is then null.
     */
    protected void setTitle(String title) {
        if (mTitle != null) {
            mTitle.setText(title);
        }
    }
}
