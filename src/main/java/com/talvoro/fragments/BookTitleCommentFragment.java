/*
 * Shows the comments for one book title and lets the user post a new one with a star rating.
 * Comments load from the static API when the fragment starts with an empty adapter, replacing any
 * rows already listed. Submitting reads the chosen stars and text, inserts the comment at the top
 * of the list at once, clears the input and posts it to the API host. A toast then reports the
 * outcome.
 */
package com.talvoro.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoro.R;
import com.talvoro.item.CommentItem;
import com.talvoro.item.CommentItemAdapter;
import com.talvoro.models.Comment;
import com.talvoro.utils.ApiService;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BookTitleCommentFragment extends Fragment {
    private static final String ARG_KEY = "key";
    private String bookKey;
    /**
     * Created in onCreate so loaded comments survive view recreation; onStart only loads while it
     * is empty.
     */
    private CommentItemAdapter adapter;
    private ListView commentListView;
    private TextView starView;
    private EditText commentInput;
    private Button submitButton;

    public static BookTitleCommentFragment newInstance(String bookKey) {
        BookTitleCommentFragment fragment = new BookTitleCommentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, bookKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bookKey = getArguments().getString(ARG_KEY);
        }
        adapter = new CommentItemAdapter(getActivity());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_title_comment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        starView = (TextView)view.findViewById(R.id.bookshelfCommentStar);
        starView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog rows run in descending order, so index which gives 5 − which stars: row 0
                // sets ★5 and row 4 sets ★1.
                final String[] stars = {"★5", "★4", "★3", "★2", "★1"};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(stars, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        starView.setText(stars[which]);
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
        commentInput = (EditText)view.findViewById(R.id.bookshelfCommentInput);
        submitButton = (Button)view.findViewById(R.id.bookshelfCommentSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkManager manager = new NetworkManager();
                // submitComment runs only from the NetworkManager connection callback.
                manager.runIfConnected(getActivity(), new NetworkManager.OnConnected() {
                    @Override
                    public void onConnected() {
                        submitComment();
                    }
                });
            }
        });
        commentListView = (ListView)view.findViewById(R.id.bookshelfCommentListView);
        commentListView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adapter.getCount() == 0) {
            loadComments();
        }
    }

    private void submitComment() {
        // Drops the leading ★ and parses the rest, so ★4 gives 4. The star view must hold text in
        // that form; any other text makes parseInt throw NumberFormatException.
        int star = Integer.parseInt(starView.getText().toString().substring(1));
        String comment = commentInput.getText().toString();

        // Blank text posts nothing and leaves the input as typed.
        if (!Utility.isBlank(comment)) {
            CommentItemAdapter adapter = (CommentItemAdapter)commentListView.getAdapter();
            if (adapter != null) {
                String now = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
                // A local row with id −1 and today's date in yyyy/MM/dd, inserted at position 0 so
                // it shows first without waiting for the server.
                final CommentItem item = new CommentItem(-1, star, comment, now);
                adapter.insert(item, 0);
            }

            postComment(star, comment, bookKey);
            // The input is cleared as soon as the request is queued, before its outcome is known.
            commentInput.setText("");
        }
    }

    private void loadComments() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://static.comicreader.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        StaticApiService service = retrofit.create(StaticApiService.class);
        Call<ArrayList<Comment>> call = service.getComments(bookKey, Utility.getTrackingParams(getActivity()));
        call.enqueue(new Callback<ArrayList<Comment>>() {
            @Override
            public void onResponse(Call<ArrayList<Comment>> call, Response<ArrayList<Comment>> response) {
                // Clearing before addAll makes a reload replace every row, including any locally
                // inserted ones. A response without a body leaves the list empty.
                adapter.clear();
                ArrayList<CommentItem> items = new ArrayList<>();
                // An unsuccessful response carries no body
                if (response.body() != null) {
                    for (Comment comment : response.body()) {
                        items.add(new CommentItem(comment.id, comment.star, comment.message, comment.date));
                    }
                }
                adapter.addAll(items);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<ArrayList<Comment>> call, Throwable t) {
                // The screen may have been left before the answer came.
                if (!isAdded()) return;
                Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts to the API host rather than the static host used for reading. The Void response means
     * only the status code is checked: 200 shows a success toast, and any other code shows a retry
     * message.
     */
    private void postComment(int star, String comment, String bookKey) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.comicreader.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ApiService service = retrofit.create(ApiService.class);
        Call<Void> call = service.postBookComment(bookKey, star, comment);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // The screen may have been left before the answer came.
                if (!isAdded()) return;
                if (response.code() == 200) {
                    Toast.makeText(getActivity(), "コメントを投稿しました。", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "正常に投稿できませんでした。お手数ですがもう一度お試しください。", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
