package com.weltelix.myapplication;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HelpItemFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HelpItemFragment extends Fragment {
    /**
     * Bundle key for the page index. Arguments are restored when the framework recreates the
     * fragment, unlike constructor parameters.
     */
    private static final String ARG_PARAM1 = "Index";
    private String index;

    public HelpItemFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, index stays null and the page shows "Fragment Index:null".
        if (getArguments() != null) {
            index = getArguments().getString(ARG_PARAM1);
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Page index.
     * @return A new instance of fragment HelpItemFragment.
     */
    public static HelpItemFragment newInstance(String param1) {
        HelpItemFragment fragment = new HelpItemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        // Arguments must be set before the fragment is attached, so this is done here rather than
        // after adding the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help_item, container, false);
        TextView txt = rootView.findViewById(R.id.txt_content);
        txt.setText("Fragment Index:" + index);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
