package com.talvoro.models;

import java.util.ArrayList;
import java.util.Date;

/**
 * ホームのピックアップ
 */
public class Pickup {
    public ArrayList<PickupItem> pickups;

    public class PickupItem {
        public String image_url;
        public String url;
        public Date opens_at;
        public Date closes_at;
    }
}
