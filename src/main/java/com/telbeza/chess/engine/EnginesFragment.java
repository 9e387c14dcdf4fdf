/*
 * Shows the chess engines for one slot and installs the one the user picks. The list is built from
 * the built-in entry, the locally installed engines and a list fetched from the server. Download,
 * install and list-loading callbacks are turned into messages for the handler, which does all view
 * work and ignores messages once the fragment is detached. selectedUrl mirrors the slot's stored
 * URL and showEngines pushes it into the adapter so the active entry is highlighted. The progress
 * dialog is created on the first progress message, and its button sets the downloader's cancelled
 * flag.
 */
package com.telbeza.chess.engine;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telbeza.chess.ApiConfig;
import com.telbeza.chess.R;
import com.telbeza.chess.DrawerActivity;
import com.telbeza.chess.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnginesFragment extends Fragment implements EngineDownloader.EngineDownloadListener {

    static final String TAG = EnginesFragment.class.getSimpleName();
    RecyclerView recyclerView;
    EngineListAdapter adapter;
    View rootView;
    EngineDownloader downloader;
    SharedPreferences preferences;
    ProgressDialog progressDialog;
    List<EngineInfo> engineList;
    List<EngineInfo> engines;
    /**
     * Set once the server list has loaded or failed. onResume uses it to decide whether to show
     * the loading status.
     */
    boolean loadFinished = false;
    String selectedUrl;
    /**
     * The activity's mode, used both as the downloader slot and to pick the stored URL key.
     */
    int engineIndex;
    Parcelable listState;
    /**
     * The engine from the last click, read when an install succeeds to update the selection.
     */
    EngineInfo pendingEngine;

    /**
     * Message codes: -1 means the list failed, 1 the list loaded, 2 download progress carried in
     * arg1, 3 installed and 4 install failed. For codes 2 to 4, obj carries the EngineInfo.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            if (isAdded()) {
                Toast t;
                switch (msg.what) {
                    case -1:
                        t = Toast.makeText(getActivity(), R.string.engines_search_error, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                        ((DrawerActivity) getActivity()).hideStatus();
                        break;
                    case 1:
                        showEngines();
                        ((DrawerActivity) getActivity()).hideStatus();
                        break;
                    case 2:
                        // Progress messages queued before a cancel are dropped so the dialog does
                        // not reappear.
                        if (downloader.cancelled) break;
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(getContext());
                            progressDialog.setMessage(getString(R.string.engines_download_install).replace("{}", ((EngineInfo) msg.obj).name));
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setMax(100);
                            // Back presses cannot cancel the dialog, so the button below is the
                            // way to stop a download.
                            progressDialog.setCancelable(false);

                            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_no),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The worker thread sees this flag on its next read,
                                            // deletes the temp file and exits without an outcome
                                            // callback.
                                            downloader.cancelled = true;
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }
                                    });
                        }
                        progressDialog.setProgress(msg.arg1);
                        // show is called on every update, and the same dialog is reused until it
                        // is dismissed.
                        progressDialog.show();
                        break;
                    case 3:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        t = Toast.makeText(getActivity(), getString(R.string.engine_install_ok).replace("{}", ((EngineInfo) msg.obj).name), Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();

                        // The selection comes from pendingEngine, which was set by the click that
                        // started this install.
                        selectedUrl = pendingEngine.url;
                        showEngines();
                        break;
                    case 4:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        t = Toast.makeText(getActivity(), getString(R.string.engine_install_error).replace("{}", ((EngineInfo) msg.obj).name), Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                        break;
                }
            }
        }
    };


    /**
     * Rebuilds the adapter contents from engineList and replaces the spinner with the list.
     */
    private void showEngines() {
        adapter.selectedUrl = selectedUrl;
        adapter.engines.clear();
        adapter.engines.addAll(engineList);
        adapter.notifyDataSetChanged();
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        rootView.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is built and rootView stays null, which onResume checks for.
        if (container == null) {
            return null;
        }

        rootView = inflater.inflate(R.layout.recycler_view_multi_column, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        adapter = new EngineListAdapter(new EngineViewHolder.EngineActionListener() {
            @Override

            public final void onOptionsClick() {
                UciOptionsFragment e = new UciOptionsFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.Fragment, e, "uci_options");
                fragmentTransaction.addToBackStack("uci_options");
                fragmentTransaction.commit();
            }

            @Override

            public final void onEngineClick(EngineInfo engine) {
                pendingEngine = engine;

                if ("default".equals(engine.url)) {
                    // The built-in engine needs no download. The slot is reset here, and success
                    // is reported directly through the same handler message as a finished install.
                    EngineSettings.resetEngine(downloader.context, downloader.slot);
                    onInstalled(engine);
                } else {
                    // Passes this fragment as the listener, so progress and results come back as
                    // handler messages.
                    downloader.downloadAndInstallEngine(engine, EnginesFragment.this);
                }
            }
        });

        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public final void onError() {
        // Can be called from the fetch callback or synchronously from onCreate, so view work is
        // left to the handler.
        loadFinished = true;
        handler.sendEmptyMessage(-1);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Requires the host activity to be an EnginesActivity.
        engineIndex = ((EnginesActivity) getActivity()).mode;
        engineList = new ArrayList<>();
        // The default entry comes first and is followed by the installed engines. Server entries
        // are appended when they arrive.
        EngineInfo d = new EngineInfo();
        d.url = "default";
        d.name = getString(R.string.engine_default_name);
        engineList.add(d);
        engines = new InstalledEngines(getContext()).getEngines();
        engineList.addAll(engines);

        downloader = new EngineDownloader(getContext(), engineIndex);

        try {
            // Reports the device's primary ABI so the server can offer matching binaries:
            // SUPPORTED_ABIS on API 21 and later, and CPU_ABI before that.
            String arch = URLEncoder.encode(Build.VERSION.SDK_INT < 21 ? Build.CPU_ABI :
                    Build.SUPPORTED_ABIS[0], "iso-8859-1");
            Utils.fetchAsync(ApiConfig.apiUrl + "/engines?arch=" + arch +
                    "&androidVersion=" + Build.VERSION.SDK_INT, new Utils.StringCallback() {
                @Override
                public final void onResult(String responseString) {
                    // A null response or any parse error, such as a missing field in one object,
                    // falls through to onError, and no server engines are added.
                    if (responseString != null) {
                        try {
                            ArrayList<EngineInfo> engines = new ArrayList<>();
                            JSONArray array = new JSONArray(responseString);
                            JSONObject o;
                            EngineInfo engine;

                            for (int i = 0; i < array.length(); ++i) {
                                o = array.getJSONObject(i);
                                engine = new EngineInfo();
                                engine.name = o.getString("name");
                                engine.elo = o.getInt("elo");
                                engine.url = o.getString("url");
                                engine.downloadSize = o.getString("downloadSize");
                                engines.add(engine);
                            }
                            // Returns so that the error path below runs only when parsing did not
                            // complete.
                            onListLoaded(engines);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    onError();
                }
            });
        } catch (Exception e) {
            onError();
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        selectedUrl = preferences.getString(EngineSettings.urlKeys[engineIndex], "default");
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void onInstalled(EngineInfo engine) {
        handler.sendMessage(handler.obtainMessage(3, 0, 0, engine));
    }

    @Override
    public final void onProgress(EngineInfo engine, int progress) {
        handler.sendMessage(handler.obtainMessage(2, progress, 0, engine));
    }

    @Override
    public final void onListLoaded(ArrayList<EngineInfo> serverEngines) {
        loadFinished = true;
        // Appended after the built-in and installed entries. The list is shown once the handler
        // receives code 1.
        engineList.addAll(serverEngines);
        handler.sendEmptyMessage(1);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onInstallFailed(EngineInfo engine) {
        handler.sendMessage(handler.obtainMessage(4, 0, 0, engine));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (recyclerView != null) {
            // Saves the list's layout state so that onViewStateRestored can reapply the scroll
            // position.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("engines_list_state", listState);
        }
    }

    @Override
    public final void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("engines_list_state");
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Shows the local entries right away, before the server list arrives. The status line
        // shows loading until loadFinished is set.
        if (rootView != null) {
            ((DrawerActivity) getActivity()).updateNavigation(getString(R.string.engines), true);

            if (engineList != null) {
                showEngines();
            }

            if (loadFinished) {
                ((DrawerActivity) getActivity()).hideStatus();
            } else {
                ((DrawerActivity) getActivity()).showStatus(R.string.loading);
            }
        }
    }
}
