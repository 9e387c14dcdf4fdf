/*
 * Collects a search query and, when it is long enough, opens DbQueryFragment on the back stack, so
 * that back returns to this form.
 */
package com.telbeza.chess.db;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.telbeza.chess.R;
import com.telbeza.chess.DrawerActivity;

public final class DbSearchFragment extends Fragment implements View.OnClickListener {
    EditText queryInput;
    View rootView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        rootView = inflater.inflate(R.layout.db_search, container, false);

        queryInput = (EditText) rootView.findViewById(R.id.query);
        rootView.findViewById(R.id.search_button).setOnClickListener(this);

        return rootView;
    }

    @Override
    public final void onClick(View v) {
        // Queries shorter than two characters are rejected with a toast: "e4" is accepted, "e" is
        // not.
        if (queryInput.getText().length() < 2) {
            Toast toast = Toast.makeText(getActivity(), R.string.db_search_minimum, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only if some view holds focus, because that view's window
            // token is needed to hide it.
            View focus = ((Activity) getActivity()).getCurrentFocus();
            if (focus != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }

            FragmentTransaction ft;
            ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment fragment;
            fragment = new DbQueryFragment();
            Bundle bundle = new Bundle();
            // The text is passed exactly as typed; GameDatabase.searchGames does the URL encoding.
            bundle.putString("query", queryInput.getText().toString());
            fragment.setArguments(bundle);

            ft.replace(R.id.Fragment, fragment, "db_query");
            // Adding to the back stack lets DbQueryFragment pop itself on an error or an empty
            // result and return here.
            ft.addToBackStack("db_query");
            ft.commit();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // rootView is null when no container was given, and then the title is left unchanged.
        if (rootView != null) {
            ((DrawerActivity) getActivity()).updateNavigation(getString(R.string.database), true);
        }
    }
}
