/*
 * Lists present-box items fetched from the server and lets the user redeem one by tapping it.
 * onStart loads the list when connected, and the refresh button loads it again; each load builds a
 * fresh adapter from the response. useItem either calls the server while a progress dialog is
 * shown, opens book selection, or reports an unknown type. A successful server call ends in
 * applyItemResult, which stores counts or resets the timer, marks the item used and redraws the
 * list. The progress dialog is tracked only by the "dialog" tag in the fragment manager, so
 * showing and dismissing must use the same tag.
 */
package com.talvoro.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.talvoro.R;
import com.talvoro.TimerManager;
import com.talvoro.item.PresentBoxItem;
import com.talvoro.item.PresentBoxItemAdapter;
import com.talvoro.models.PresentBox;
import com.talvoro.utils.ApiKeyManager;
import com.talvoro.utils.ApiService;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * プレゼント・ボックスフラグメントクラス
 *
 */
public class MenuPresentBoxFragment extends BaseFragment {

    /**
     * Set in onViewCreated; loadPresentBoxList replaces its adapter and applyItemResult reads that
     * adapter back as a PresentBoxItemAdapter.
     */
    private ListView itemListView;

    public static MenuPresentBoxFragment newInstance() {
        return new MenuPresentBoxFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_present_box, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 戻るボタン押下
        view.findViewById(R.id.presentBoxBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // リロードボタン押下
        view.findViewById(R.id.presentBoxRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike onStart, this path does not check connectivity first, so without a
                // network the request ends in the failure toast.
                loadPresentBoxList();
            }
        });

        // アイテムがクリックされた時の処理
        itemListView = (ListView) view.findViewById(R.id.presentBoxItemList);
        // Only items whose hidden flag is false open the confirmation. Taps on other items are ignored.
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This object is passed through useItem to applyItemResult, which sets its hidden
                // flag after a successful use.
                final PresentBoxItem item = (PresentBoxItem) parent.getAdapter().getItem(position);
                if (!item.hidden) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("確認");
                    builder.setMessage("このアイテムを使用しますか？");
                    builder.setNegativeButton("キャンセル", null);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // useItem only starts asynchronous work or opens another dialog or
                            // screen, so this confirmation closes right away.
                            useItem(item);
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back from book selection or from the background reloads
        // the list.
        new NetworkManager().runIfConnected(getActivity(), new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                loadPresentBoxList();
            }
        });
    }

    /**
     * アイテムを使用する
     *
     * @param item プレゼント・ボックス・アイテム
     */
    private void useItem(final PresentBoxItem item) {
        // アイテム使用対象
        List<String> targetList = Arrays.asList("recovery", "coin", "medal");
        // Three types are sent to the server by range key itemId, "book" opens book selection, and any
        // other type shows an error asking the user to update. The progress dialog is shown before
        // the key fetch. It is closed in onFailure, on any code other than 200, or, on a 200, at the
        // end of applyItemResult.
        if (targetList.contains(item.type)) {
            showProgressDialog();
            new ApiKeyManager().fetchApiKey(getActivity(), new ApiKeyManager.OnKeyListener() {
                @Override
                public void onKeyReceived(String apiKey) {
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl("https://api.comicservice.example")
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();
                    // itemId holds the record's range key value, as mapped in loadPresentBoxList;
                    // the hash key is not sent.
                    retrofit.create(ApiService.class).useItemByRangeKey(apiKey, item.itemId).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if (response.code() == 200) {
                                applyItemResult(item, response.body());
                            } else if (response.code() == 401) {
                                // リセット
                                Utility.resetUserData(getActivity());
                            }
                            // Kept separate from the branches above so that on a 200
                            // applyItemResult closes the dialog, while any other code, including
                            // 401 after the reset, closes it here.
                            if (response.code() != 200) {
                                dismissProgressDialog();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            dismissProgressDialog();
                        }
                    });
                }
            });
        } else if ("book".equals(item.type)){
            // The whole item goes to the book selection screen; no server call or progress dialog
            // happens on this path.
            MenuBookSelectionFragment bookSelectionFragment = MenuBookSelectionFragment.newInstance(item);
            useBook(bookSelectionFragment);
        } else {
            // 未登録のアイテムのためエラーを表示
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("処理エラー");
            builder.setMessage("未登録のアイテムのためこのバージョンでは処理できません。Google Playで最新のバージョンをお探しください。");
            builder.setPositiveButton("OK", null);
            builder.create().show();
        }
    }

    /**
     * 書籍選択画面へ遷移する
     *
     * @param bookSelectionFragment 書籍選択フラグメント
     */
    private void useBook(MenuBookSelectionFragment bookSelectionFragment) {
        navigateForward(bookSelectionFragment);
    }

    /**
     * プログレスダイアログを閉じる
     */
    private void dismissProgressDialog() {
        // If no fragment carries the tag, for example when none was shown, nothing is dismissed.
        DialogFragment prev = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            prev.dismiss();
        }
    }

    /**
     * プログレスダイアログを表示する
     */
    private void showProgressDialog() {
        DialogFragment newFragment = new ProgressDialogFragment();
        // The tag must match the one dismissProgressDialog looks up.
        newFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * プレゼント・ボックス・アイテムリストをサーバーから取得して表示する
     */
    private void loadPresentBoxList() {
        new ApiKeyManager().fetchApiKey(getActivity(), new ApiKeyManager.OnKeyListener() {
            @Override
            public void onKeyReceived(String apiKey) {
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://api.comicservice.example")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                // On a 200 every row is rebuilt from the returned list; a 401 resets user data and
                // leaves the current list in place.
                retrofit.create(ApiService.class).getItems(apiKey).enqueue(new Callback<ArrayList<PresentBox>>() {
                    @Override
                    public void onResponse(Call<ArrayList<PresentBox>> call, Response<ArrayList<PresentBox>> response) {
                        if (response.code() == 200) {
                            // アイテムをサーバーから取得してリストに格納
                            List<PresentBoxItem> items = new ArrayList<PresentBoxItem>();
                            // Each server record becomes one row, and its used flag becomes
                            // hidden, so used items stay in the list but taps on them are ignored.
                            for (PresentBox presentBox : response.body()) {
                                PresentBoxItem item = new PresentBoxItem();
                                item.hashKey = presentBox.raw_hash_key_value;
                                item.itemId = presentBox.raw_range_key_value;
                                item.title = presentBox.title;
                                item.note = presentBox.description;
                                item.type = presentBox.item_type;
                                item.hidden = presentBox.used;
                                item.date = presentBox.time_ago;
                                item.bookListId = presentBox.key;
                                // The pattern expects milliseconds and a numeric zone offset after
                                // the seconds.
                                item.createdAt = Utility.parseDate("yyyy-MM-dd'T'HH:mm:ss.SSSZ", presentBox.created_at);
                                items.add(item);
                            }

                            // リストをアダプタにセットして表示
                            PresentBoxItemAdapter adapter = new PresentBoxItemAdapter(getActivity(), items);
                            // A new adapter replaces the old one, so hidden flags set locally by
                            // applyItemResult give way to the server's used values.
                            itemListView.setAdapter(adapter);
                        } else if(response.code() == 401) {
                            // リセット
                            Utility.resetUserData(getActivity());
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<PresentBox>> call, Throwable t) {
                        // Only a toast is shown; the list keeps whatever adapter it already had.
                        Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * アイテムの処理結果を画面に反映する
     *
     * @param item プレゼント・ボックス・アイテム
     * @param json アイテム処理結果
     */
    private void applyItemResult(PresentBoxItem item, JsonObject json) {

        // Type-specific results are stored and announced first. Then, for every type, the item's hidden
        // flag is set, the list is redrawn and the progress dialog is closed.
        if ("coin".equals(item.type)) {
            // コインの所持数をデフォルトの設定に格納
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            // The server's totals overwrite the stored counts rather than being added to them.
            editor.putInt("coinCount", json.get("coin_count").getAsInt());
            editor.putInt("bonusCoinCount", json.get("bonus_coin_count").getAsInt());
            editor.apply();

            // アイテム付与完了をユーザーに通知
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("アイテム");
            builder.setMessage("コインが追加されました。");
            builder.setPositiveButton("OK", null);
            builder.create().show();
        } else if ("recovery".equals(item.type)) {
            // タイマーを停止してリセット
            TimerManager.getInstance().stopAndReset(getActivity());
            // アイテム付与完了をユーザーに通知
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("アイテム");
            builder.setMessage("試し読み時間を回復しました。");
            builder.setPositiveButton("OK", null);
            builder.create().show();
        } else if ("medal".equals(item.type)) {
            // SPメダル数をデフォルトの設定に格納
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            // Overwrites the stored medal count with the server's total.
            editor.putInt("spMedalCount", json.get("sp_medal_count").getAsInt());
            editor.apply();

            // アイテム付与完了をユーザーに通知
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("アイテム");
            builder.setMessage("SPメダルが追加されました。");
            builder.setPositiveButton("OK", null);
            builder.create().show();
        }

        // UIを更新
        item.hidden = true;
        // Setting hidden on the item and notifying the existing adapter redraws the row as used
        // without another server request.
        PresentBoxItemAdapter adapter = (PresentBoxItemAdapter) itemListView.getAdapter();
        adapter.notifyDataSetChanged();

        // プログレスダイアログを終了
        dismissProgressDialog();
    }

    /**
     * プログレス・ダイアログクラス
     *
     */
    public static class ProgressDialogFragment extends DialogFragment {

        /**
         * Builds a spinner dialog titled from R.string.processing. setCancelable(false) on the
         * fragment blocks the back button and setCanceledOnTouchOutside blocks outside taps, so
         * the dialog closes only when dismissProgressDialog finds it.
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // getTheme passes the DialogFragment's own theme on to the dialog.
            ProgressDialog progressDialog = new ProgressDialog(getActivity(), getTheme());
            progressDialog.setTitle(getString(R.string.processing));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            return progressDialog;
        }
    }
}
