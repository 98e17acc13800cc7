/*
 * Wraps the single text string that is offered for sharing.
 */
package com.talvoro.models;

/**
 * シェア用の文言
 */
public class ShareText {
    public String share_text;
}
