package com.jalreza.androidwebviewmediation.videoreward_smaad;

public final class R {
	public static final class attr {
		public static final int adSize = 0x7f01001f;
		public static final int adSizes = 0x7f010020;
		public static final int adUnitId = 0x7f010021;
	}
	public static final class drawable {
		public static final int smaad_close = 0x7f02014a;
		public static final int smaad_replay = 0x7f02014b;
	}
	public static final class id {
		public static final int smaad_video_close = 0x7f0f0213;
		public static final int smaad_video_endcard = 0x7f0f0212;
		public static final int smaad_video_endcard_layout = 0x7f0f0211;
		public static final int smaad_video_replay = 0x7f0f0214;
		public static final int smaad_video_view = 0x7f0f0210;
		public static final int smaad_video_view_layout = 0x7f0f020f;
	}
	public static final class integer {
		public static final int google_play_services_version = 0x7f0c0006;
	}
	public static final class layout {
		public static final int smaad_video = 0x7f0400be;
	}
	public static final class string {
		public static final int app_name = 0x7f080059;
		public static final int common_google_play_services_unknown_issue = 0x7f080024;
		public static final int smaad_screen_type = 0x7f080055;
	}
	public static final class style {
		public static final int Theme_IAPTheme = 0x7f0b0115;
	}
	public static final class styleable {
		public static final int[] AdsAttrs = { 0x7f01001f, 0x7f010020, 0x7f010021 };
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
	}
}
