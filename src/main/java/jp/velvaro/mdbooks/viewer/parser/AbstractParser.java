package jp.velvaro.mdbooks.viewer.parser;

import android.os.Handler;
import android.os.Looper;

import jp.velvaro.mdbooks.io.ContentReader;

/**
 * Runs parse() on the main thread, after start returns: then again every second while it is not
 * done and the content is still arriving. A failed round is passed to onError; the listener hears
 * of the end.
 */
public abstract class AbstractParser implements Parser {

    protected ContentReader source;
    private Parser.Listener listener;
    private Handler handler;

    private final Runnable round = new Runnable() {
        @Override
        public void run() {
            Exception error = null;
            boolean done;
            try {
                done = parse();
            } catch (Exception e) {
                onError(e);
                error = e;
                done = false;
            }
            if (done || source.isCompletion()) {
                Parser.Listener l = listener;
                listener = null;
                if (l != null) {
                    l.onParsed(AbstractParser.this, done ? null : error);
                }
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public void start(ContentReader reader, Parser.Listener listener) {
        reset();
        this.source = reader;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        handler.post(round);
    }

    public void reset() {
        if (handler != null) {
            handler.removeCallbacks(round);
        }
        listener = null;
    }

    protected void onError(Exception e) {
        e.printStackTrace();
    }

    /**
     * @return true when done
     */
    protected abstract boolean parse() throws Exception;
}
