/*
 * A checked exception whose message is the name of its Detail, so the reason can be read either as
 * text or through getDetail.
 */
package jp.velvaro.mdbooks.viewer.exception;

/**
 * The content is not one the viewer can show.
 */
public class NotSupportedContentException extends Exception {

    public enum Detail {UNKNOWN_MIMETYPE, UNSUPPORTED_REFLOW}

    private final Detail detail;

    public NotSupportedContentException(Detail detail) {
        super(detail.name());
        this.detail = detail;
    }

    public Detail getDetail() {
        return detail;
    }
}
