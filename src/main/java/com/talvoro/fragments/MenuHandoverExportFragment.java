/*
 * Shows the user's handover key and shares it as plain text through the system share chooser. The
 * key is cached under handoverKey in default SharedPreferences; when that is empty,
 * loadHandoverKey goes through a connectivity callback, then ApiKeyManager, then the
 * getHandoverKey API call, and shows and stores the result. onViewCreated must assign prefs and
 * the text field before it calls loadHandoverKey, because both are used there.
 */
package com.talvoro.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.talvoro.R;
import com.talvoro.utils.ApiKeyManager;
import com.talvoro.utils.ApiService;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.Utility;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MenuHandoverExportFragment extends BaseFragment {

    /**
     * Assigned in onViewCreated; read by loadHandoverKey and by the share button.
     */
    private SharedPreferences prefs;
    private EditText keyEditText;

    public static MenuHandoverExportFragment newInstance() {
        return new MenuHandoverExportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_handover_export, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        view.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        keyEditText = (EditText)view.findViewById(R.id.handoverExportEditText);
        // Must run after prefs and keyEditText are set.
        loadHandoverKey();

        view.findViewById(R.id.handoverExport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the stored key, not the field text; before a fetch succeeds this is the
                // empty string.
                String keyText = prefs.getString("handoverKey", "");

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, keyText);
                // ACTION_SEND with a text/plain type lets the system offer any app that accepts
                // shared text.
                startActivity(intent);
            }
        });
    }

    private void loadHandoverKey() {
        String key = prefs.getString("handoverKey", "");
        // A cached key is shown with no network use; an empty one starts the fetch chain below.
        if (key.length() > 0) {
            keyEditText.setText(key);
        } else {
            final NetworkManager nwm = new NetworkManager();
            nwm.runIfConnected(getActivity(), new NetworkManager.OnConnected() {
                @Override
                public void onConnected() {
                    ApiKeyManager am = new ApiKeyManager();
                    am.fetchApiKey(getActivity(), new ApiKeyManager.OnKeyListener() {
                        @Override
                        public void onKeyReceived(String apiKey) {
                            Retrofit retrofit = new Retrofit.Builder()
                                    .baseUrl("https://api.comicreader.example")
                                    .addConverterFactory(GsonConverterFactory.create()).build();
                            ApiService service = retrofit.create(ApiService.class);
                            // The key delivered by ApiKeyManager authenticates the handover key
                            // request.
                            Call<JsonObject> call = service.getHandoverKey(apiKey);
                            call.enqueue(new Callback<JsonObject>() {
                                @Override
                                @SuppressLint("CommitPrefEdits")
                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                    if (response.code() == 200) {
                                        JsonObject json = response.body();
                                        // The key is read from the handover_key member of the JSON
                                        // body.
                                        String key = json.get("handover_key").getAsString();
                                        keyEditText.setText(key);

                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("handoverKey", key);
                                        // Stored so later visits show the key without another
                                        // request.
                                        editor.commit();
                                    } else if (response.code() == 401) {
                                        // On 401 the user data is reset; other codes leave the
                                        // field empty and show nothing.
                                        Utility.resetUserData(getActivity());
                                    }
                                }

                                @Override
                                public void onFailure(Call<JsonObject> call, Throwable t) {
                                    // On failure only a toast appears and the field stays empty.
                                    Toast toast = Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            });
                        }
                    });
                }
            });
        }
    }
}
