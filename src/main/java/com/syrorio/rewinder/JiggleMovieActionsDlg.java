package com.syrorio.rewinder;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dialog whose content is filled by the JiggleMovieDetails set in jmd, which must be assigned
 * before the dialog is shown. When the system recreates the dialog, jmd is gone and it closes.
 */
public class JiggleMovieActionsDlg extends DialogFragment {

    public JiggleMovieDetails jmd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (jmd == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_jiggle_movie_actions , container);
        getDialog().setTitle("Select Action");

        // Wires the file name, size, thumbnail and action buttons into the inflated view.
        jmd.init(view, getActivity());

        return view;
    }


}
