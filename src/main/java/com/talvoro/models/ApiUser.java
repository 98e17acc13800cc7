/*
 * Plain public fields for one user record: identifiers and keys, coin, bonus coin and medal
 * counts, and two flags.
 */
package com.talvoro.models;

/**
 * ユーザー情報（/api/v1/user.json）
 */
public class ApiUser {
    public String id;
    public String nickname;
    public String handover_key;
    public String friend_code;
    public String device_id;
    public String api_key;
    public int coin_count;
    public int bonus_coin_count;
    public int sp_medal_count;
    public boolean charged;
    public boolean welcome_medal_given;
}
