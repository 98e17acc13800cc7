/*
 * Subclasses only supply parse(). start stores the reader and listener and posts the round to a
 * main-looper handler, so parse() always runs on the main thread and may return false to wait for
 * more content. Rounds repeat until parse() reports done or the reader reports completion; then
 * the listener is told once. reset cancels pending rounds and forgets the listener, and start
 * calls reset first, so a restart drops the old listener without telling it anything.
 */
package jp.velvaro.mdbooks.viewer.parser;

import android.os.Handler;
import android.os.Looper;

import java.io.StringReader;

import jp.velvaro.mdbooks.io.ContentReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Runs parse() on the main thread, after start returns: then again every second while it is not
 * done and the content is still arriving. A failed round is passed to onError; the listener hears
 * of the end.
 */
public abstract class AbstractParser implements Parser {

    /**
     * Reads every external entity and DTD that a book's XML names as empty, so a book cannot make
     * the parser open local files or URLs.
     */
    public static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    };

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
                // The listener is cleared before it is called, so a start() made from inside
                // onParsed keeps its new listener.
                listener = null;
                if (l != null) {
                    // The error reaches the listener only when the last round threw and the reader
                    // had completed; a round that returned false without throwing reports null.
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
