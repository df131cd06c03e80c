/*
 * Builds the About screen from configuration. A terms row (id 101) and a privacy row (id 102)
 * appear only when their configured URLs are non-empty, and row 103 always appears. With several
 * rows it shows a clickable list whose taps pass a Bundle to the hosting activity so it can swap
 * fragments. With only row 103 it sets the action-bar title and shows that row's layout directly.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.nab.adapters.SettingsAdapter;
import com.bridato.syncdrive.android.ui.nab.model.SettingsRow;

import java.util.ArrayList;
import java.util.List;

public class AboutFragment extends AbstractBaseFragment implements AdapterView.OnItemClickListener {
    private SettingsAdapter settingsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Returns no view when there is no container to place it in.
            if (container == null) {
                return null;
            }

            View fragmentView;
            List<SettingsRow> rows = new ArrayList<SettingsRow>();
            String termsURL = mApiConfigManager.getConfigStringK();

            if (!TextUtils.isEmpty(termsURL)) {
                rows.add(new SettingsRow(101, getString(R.string.pH)));
            }

            String privacyURL = mApiConfigManager.getConfigStringL();
            if (!TextUtils.isEmpty(privacyURL)) {
                rows.add(new SettingsRow(102, getString(R.string.lb)));
            }

            rows.add(new SettingsRow(103, getString(R.string.aC)));

        // Example: when both URLs are empty, only row 103 is left, so the size is 1 and no list or
        // adapter is created. When one URL is set there are two rows and the list branch runs.
        if (1 == rows.size()) {
                ((BaseActivity) getActivity()).setActionBarTitle((rows.get(0)).title);
                fragmentView = inflater.inflate(R.layout.n, null);
            } else {

                SettingsRow[] settingsRows = new SettingsRow[rows.size()];
                rows.toArray(settingsRows);
                settingsAdapter = new SettingsAdapter(getActivity(), R.layout.bK,
                        settingsRows, null);

                fragmentView = inflater.inflate(R.layout.a, null);
                final ListView listView = (ListView) fragmentView.findViewById(android.R.id.list);
                listView.setOnItemClickListener(this);
                listView.setAdapter(settingsAdapter);
            }
            return fragmentView;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // settingsAdapter is created only in the list branch, which is also the only place this
        // listener is registered. URLs are read from configuration again at click time rather than
        // kept from onCreateView.
        SettingsRow newItem = settingsAdapter.getItem(position);
        switch (newItem._id) {
            case 101: {
                openWebPage(101, newItem.title, mApiConfigManager.getConfigStringK());
                break;
            }
            case 102: {
                openWebPage(102, newItem.title, mApiConfigManager.getConfigStringL());
                break;
            }
            case 103: {
                String title = newItem.title;
                Bundle bundle = new Bundle();
                // Unlike openWebPage, only the row title goes into the bundle, with no URL or
                // index.
                bundle.putString("name", title);
                showFragment(bundle);
                break;
            }
            default:
                break;
        }
        settingsAdapter.notifyDataSetChanged();
    }


    private void openWebPage(int index, String name, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("web_view_url", url);
        bundle.putString("name", name);
        bundle.putInt("index", index);
        showFragment(bundle);
    }

    /**
     * Does nothing when the hosting activity is null or does not implement
     * FragmentsReplaceableInterface.
     */
    private void showFragment(Bundle bundle){
        FragmentActivity mActivity = getActivity();

        if(mActivity instanceof FragmentsReplaceableInterface) {
            ((FragmentsReplaceableInterface)mActivity).replaceFragment(bundle);
        }
    }

}
