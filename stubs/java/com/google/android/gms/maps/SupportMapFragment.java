/*
 * Stand-in for Google Play services' SupportMapFragment (not served by any registry here, and
 * its real map needs the Play services app of a device): a support Fragment that shows a plain
 * placeholder and hands out its one GoogleMap.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View placeholder = new View(inflater.getContext());
        placeholder.setBackgroundColor(0xFFC8E6C9);
        return placeholder;
    }

    public GoogleMap getMap() {
        return map;
    }
}
