package jp.velvaro.mdbooks.viewer.parser;

/**
 * Where a page sits in a two-page spread.
 */
public enum PageSpread {DEFAULT, LEFT, RIGHT, CENTER}
