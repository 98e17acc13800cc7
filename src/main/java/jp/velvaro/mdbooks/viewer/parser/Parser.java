/*
 * Declares only the callback through which a parser reports that it has finished, with an error or
 * null.
 */
package jp.velvaro.mdbooks.viewer.parser;

/**
 * A parser of content read through a ContentReader.
 */
public interface Parser {

    interface Listener {
        /**
         * @param e the error that ended the parsing, or null
         */
        void onParsed(Parser parser, Exception e);
    }
}
