/*
 * Marker interface that gives a bookmark its own type over PageLocator.
 */
package jp.velvaro.mdbooks.viewer.model;

public interface Bookmark extends PageLocator {
}
