/*
 * Marker interface that gives a highlight its own type over PageLocator.
 */
package jp.velvaro.mdbooks.viewer.model;

public interface Highlight extends PageLocator {
}
