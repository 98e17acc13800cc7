package com.talvoro;

/**
 * メイン画面（通知から開く）
 */
public class MainActivity extends BaseActivity {
}
