package com.talvoro.models;

/**
 * 作品のシェア文
 */
public class ShareText {
    public String share_text;
}
