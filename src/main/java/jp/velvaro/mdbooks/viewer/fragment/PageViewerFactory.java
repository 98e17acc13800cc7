/*
 * Chooses a page viewer fragment for a content reader by running parsers one after another and
 * reports the outcome once through the listener. start stores the reader and listener and runs
 * MimetypeParser. An EPUB result starts EpubParser, and a fixed-layout EPUB then starts OmfParser,
 * whose parser is handed to the resulting omf PageFragment. Each stage's field holds the parser in
 * flight so cancel can reset it, and that stage's callback clears the field.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.exception.NotSupportedContentException;
import jp.velvaro.mdbooks.viewer.parser.EpubParser;
import jp.velvaro.mdbooks.viewer.parser.MimetypeParser;
import jp.velvaro.mdbooks.viewer.parser.OmfParser;
import jp.velvaro.mdbooks.viewer.parser.Parser;
import jp.velvaro.mdbooks.viewer.publus.PageFragment;

class PageViewerFactory {

    interface Listener {
        void onResult(PageViewerFragment fragment, Exception e);
    }

    private ContentReader reader;
    private Listener listener;
    private MimetypeParser mimetypeParser;
    private EpubParser epubParser;
    private OmfParser omfParser;

    private void notifyError(Exception e) {
        // With no listener set, results are dropped.
        if (listener != null) {
            listener.onResult(null, e);
        }
    }

    private void notifySuccess(PageViewerFragment fragment) {
        if (listener != null) {
            listener.onResult(fragment, null);
        }
    }

    private void detectMimetype() {
        mimetypeParser = new MimetypeParser();
        mimetypeParser.start(reader, new Parser.Listener() {
            @Override
            public void onParsed(final Parser p, final Exception e) {
                if (mimetypeParser.isEpub()) {
                    startEpubParsing();
                } else {
                    // A parser error is passed on as is; a parse without error whose content is
                    // not EPUB becomes an unknown-mimetype error.
                    Exception error = e;
                    if (error == null)
                        error = new NotSupportedContentException(NotSupportedContentException.Detail.UNKNOWN_MIMETYPE);
                    notifyError(error);
                }
                // Cleared only after startEpubParsing has set epubParser, so cancel can still
                // reach the parser that is running.
                mimetypeParser = null;
            }
        });
    }

    private void startEpubParsing() {
        epubParser = new EpubParser();
        epubParser.start(reader, new Parser.Listener() {
            @Override
            public void onParsed(final Parser p, final Exception e) {
                if (epubParser.isFixedLayout()) {
                    // startOmfParsing reads epubParser, so this call must come before epubParser
                    // is cleared below.
                    startOmfParsing();
                } else if ("comic".equals("publus")) {
                    notifySuccess(new PageFragment());
                } else {
                    // Content that is not fixed layout and not handled above is rejected as
                    // unsupported reflow.
                    notifyError(new NotSupportedContentException(NotSupportedContentException.Detail.UNSUPPORTED_REFLOW));
                }
                epubParser = null;
            }
        });
    }

    private void startOmfParsing() {
        final OmfParser parser = new OmfParser(epubParser);
        parser.start(reader, new Parser.Listener() {
            @Override
            public void onParsed(final Parser p, final Exception e) {
                omfParser = null;
                if (e == null) {
                    final jp.velvaro.mdbooks.viewer.omf.PageFragment fragment = new jp.velvaro.mdbooks.viewer.omf.PageFragment();
                    fragment.setOmfParser(parser);
                    notifySuccess(fragment);
                } else {
                    notifyError(e);
                }
            }
        });
        omfParser = parser;
    }

    public void cancel() {
        if (mimetypeParser != null) {
            mimetypeParser.reset();
            mimetypeParser = null;
        }
        if (epubParser != null) {
            epubParser.reset();
            epubParser = null;
        }
        if (omfParser != null) {
            omfParser.reset();
            omfParser = null;
        }
    }

    public void start(ContentReader reader, Listener listener) {
        this.reader = reader;
        this.listener = listener;
        detectMimetype();
    }
}
