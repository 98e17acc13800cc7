/*
 * Shows the closing page of a serial episode's viewer. The page carries a message about the next
 * episode, an optional store button and, once the next episode is open, a next-book button. The
 * episode and mode packed by newInstance are read back in onCreate, and onCreateView builds the
 * view. onStart then asks the application's server-time manager for the current time, and its
 * callback decides the final message. Button clicks go to the hosting context, which must
 * implement OnFragmentInteractionListener.
 */
package com.talvoro;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvoro.item.EpisodeItem;
import com.talvoro.utils.ServerTimeManager;
import com.talvoro.utils.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 最終ページに表示するビュー
 */
public class EpisodeLastPageFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys shared by newInstance and onCreate; changing one without the other leaves item
     * null and fullListMode false after onCreate.
     */
    private static final String ITEM = "EPISODE";
    private static final String FULL_LIST_VIEWER_MODE = "FULL_LIST_VIEWER_MODE";

    private EpisodeItem item;
    private TextView messageView;
    private Button nextBookButton;
    private OnFragmentInteractionListener listener;
    /**
     * When true, the next episode is offered as readable whatever its open date.
     */
    private boolean fullListMode;

    /**
     * Use this instead of the constructor, so the episode and mode are kept in the arguments and
     * survive the fragment being recreated.
     */
    public static EpisodeLastPageFragment newInstance(final EpisodeItem item, final boolean fullListMode) {
        final EpisodeLastPageFragment fragment = new EpisodeLastPageFragment();
        final Bundle args = new Bundle();
        args.putParcelable(ITEM, item);
        args.putBoolean(FULL_LIST_VIEWER_MODE, fullListMode);
        fragment.setArguments(args);
        return fragment;
    }

    public EpisodeLastPageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            item = getArguments().getParcelable(ITEM);
            fullListMode = getArguments().getBoolean(FULL_LIST_VIEWER_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_episode_last_page, container, false);
        messageView = (TextView) view.findViewById(R.id.messageText);
        nextBookButton = (Button) view.findViewById(R.id.buttonNextBook);
        // item is read without a null check here, so it must have been supplied through
        // newInstance. No next episode means the serial has ended; otherwise the text waits for
        // the server time fetched in onStart.
        if (item.nextEpisode == null) {
            messageView.setText(R.string.serial_last_message);
        }
        // The store button is wired and made visible only when the episode carries a non-blank
        // store URL.
        if (shouldShowStoreButton()) {
            final View storeButton = view.findViewById(R.id.buttonOpenStore);
            storeButton.setOnClickListener(this);
            storeButton.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetched only when a next episode exists; the callback may arrive later and writes to
        // views created in onCreateView.
        if (item.nextEpisode != null) {
            final MangaBANGApplication application = (MangaBANGApplication) getActivity().getApplication();
            application.getServerTimeManager().fetchServerTime(getActivity(), new ServerTimeManager.OnTimeReceiveListener() {
                @Override
                public void onTimeReceived(Date time) {
                    updateNextEpisodeText(time);
                }
            });
        }
    }

    private void updateNextEpisodeText(final Date serverTime) {
        // Parses the next episode's open date, a timestamp with milliseconds and a zone offset;
        // Locale.US keeps parsing independent of the device locale.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
        final EpisodeItem episode = item.nextEpisode;
        try {
            final Date publicDate = dateFormat.parse(episode.openDate);
            // A server time before the open date makes compareTo negative, so outside full-list
            // mode the page shows the opening day instead of a link. A server time equal to or
            // after the open date, or full-list mode, takes the else branch.
            if (serverTime.compareTo(publicDate) < 0 && fullListMode == false) {
                messageView.setText(getString(R.string.serial_next_open_date, new SimpleDateFormat("M月d日", Locale.US) {
                    {
                        // The open dates are given in JST, so the day is shown in JST.
                        setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                    }
                }.format(publicDate)));
            } else {
                // Only here does the next-book button become clickable and visible.
                messageView.setText(getString(R.string.serial_next_episode_message, episode.episodeNumber, episode.title));
                nextBookButton.setOnClickListener(this);
                nextBookButton.setVisibility(View.VISIBLE);
            }
        } catch (ParseException e) {
            // An unparseable open date leaves the message and button as onCreateView set them.
            e.printStackTrace();
        }
    }

    private boolean shouldShowStoreButton() {
        return item != null && !Utility.isBlank(item.storeUrl);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time if the host doesn't implement the listener, so onClick can rely on
        // it until onDetach clears it.
        try {
            listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnBannerClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        // Clicks arriving after onDetach has cleared the listener are dropped.
        if (listener != null) {
            listener.onButtonClick(v);
        }
    }

    public interface OnFragmentInteractionListener {
        void onButtonClick(View view);
    }
}
