/*
 * Lets the user enter a handover code and, after confirming in a dialog, sends it to the server to
 * move an account onto this device. The import button's listener reads codeEditText, which is
 * assigned later in onViewCreated but before any click can arrive. A text watcher dims the button
 * while the field is empty. A confirmed import runs only when NetworkManager reports a connection.
 * It then fetches an API key and posts the code, and on success clears local data and reloads user
 * data before showing a completion toast.
 */
package com.talvoro.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoro.R;
import com.talvoro.utils.ApiKeyManager;
import com.talvoro.utils.ApiService;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.UserDataLoader;
import com.talvoro.utils.Utility;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * アカウント引き継ぎフラグメントクラス
 *
 */
public class MenuHandoverImportFragment extends BaseFragment {

    /**
     * Assigned in onViewCreated after the import listener that reads it is attached; that order
     * works because no click can be delivered before onViewCreated returns.
     */
    private EditText codeEditText;

    /**
     * Stores no arguments, so nothing has to be restored from a Bundle when the fragment is
     * re-created.
     */
    public static MenuHandoverImportFragment newInstance() {
        return new MenuHandoverImportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_handover_import, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        final TextView importButton = (TextView) view.findViewById(R.id.handoverImport);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 空発行禁止チェック
                final String input = codeEditText.getText().toString().trim();
                // Trimming first means a code of only spaces has length 0 and opens no dialog,
                // even though the watcher below shows the button at full strength because it
                // checks the untrimmed text.
                if (input.length() > 0) {

                    // 確認ダイアログ表示
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("データ引き継ぎ確認");
                    builder.setMessage("データ引き継ぎを行うと、この端末で購入したコインやコミックは破棄されます。よろしいですか？");
                    // A null listener makes the いいえ button just close the dialog, with no import.
                    builder.setNegativeButton("いいえ", null);
                    builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The import starts only after the connectivity check passes; what
                            // happens without a connection is decided inside NetworkManager.
                            new NetworkManager().runIfConnected(getActivity(), new NetworkManager.OnConnected() {
                                @Override
                                public void onConnected() {
                                    // Uses the trimmed code captured when the button was tapped,
                                    // not whatever the field holds when the dialog is confirmed.
                                    importAccount(input);
                                }
                            });
                        }
                    });
                    builder.create().show();
                }
            }
        });

        // アカウント引き継ぎコード文字列長チェック
        codeEditText = (EditText) view.findViewById(R.id.handoverImportEditText);
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // コードがない場合はボタンを半透明にする
                if (s.length() == 0) {
                    // Alpha only changes how the button looks and it stays clickable, so the
                    // length check in the click listener is what actually stops an empty code.
                    importButton.setAlpha(0.5f);
                } else {
                    importButton.setAlpha(1.0f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * アカウント引き継ぎを実行する
     *
     * @param code 引き継ぎコード
     */
    private void importAccount(final String code) {
        // The key arrives in a callback, so the Retrofit client and the request are built inside
        // it and a new client is created for each import.
        new ApiKeyManager().fetchApiKey(getActivity(), new ApiKeyManager.OnKeyListener() {
            @Override
            public void onKeyReceived(String apiKey) {
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://api.comicservice.example")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                // The response type is Void, so only the HTTP status decides between success and
                // the error dialog.
                retrofit.create(ApiService.class).postHandover(apiKey, code).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // Both 200 and 201 count as success. Any other status shows the retry
                        // dialog, and a transport failure shows only a toast, each only while the
                        // screen is still there.
                        if (response.code() == 200 || response.code() == 201) {
                            // ローカルをクリアして引き継ぐ
                            Utility.clearLocalData(getActivity());
                            // Runs after the local data is cleared, so what is reloaded replaces
                            // what was discarded; the completion toast waits until the load
                            // callback fires.
                            UserDataLoader userDataLoader = new UserDataLoader(getActivity());
                            userDataLoader.loadWithCallback(new UserDataLoader.LoadCallback() {
                                @Override
                                public void onLoaded() {
                                    Toast.makeText(getActivity(), "アカウント引き継ぎが完了しました。", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (isAdded()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("アカウント引継ぎ");
                            builder.setMessage("アカウント引継ぎ中にエラーが発生しました。お手数ですがもう一度お試しください。");
                            builder.setPositiveButton("OK", null);
                            builder.create().show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        if (isAdded()) {
                            Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
