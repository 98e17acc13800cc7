package jp.velvaro.mdbooks.viewer.preference;

import jp.velvaro.mdbooks.viewer.R;

/**
 * 本文テキスト設定のための定数定義
 */
public class TextPreferences {

    /**
     * 設定画面を作成するためのxmlリソース
     */
    public static final int PREFERENCES = R.xml.mdb_viewer_text_preferences;

}
