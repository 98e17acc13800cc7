/*
 * Serializable. Unused parts return null, as the bookmark row's text does.
 */
package jp.velvaro.mdbooks.viewer.model;

import java.io.Serializable;

/**
 * A place in a book: a page index, a page id or a text.
 */
public interface PageLocator extends Serializable {

    Long getPageIndex();

    String getPageId();

    String getText();
}
