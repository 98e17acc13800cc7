package com.talvoro;

/**
 * The free book screen, started with the BookItem extra "BOOK"; the free-reading part brings its
 * body.
 */
public class BookActivity extends BaseActivity {
}
