package com.privirix.android.adrouter.consent;

public final class R {
	private R() {
	}

	public static final class string {
		private string() {
		}

		public static final int qcad_btn_agree = 0x7f0d003b;
		public static final int qcad_btn_disagree = 0x7f0d003c;
		public static final int qcad_desc_privacy_consent = 0x7f0d003d;
		public static final int qcad_title_privacy_consent = 0x7f0d003e;
	}

	public static final class layout {
		private layout() {
		}

		public static final int qc_activity_ad_consent = 0x7f0b0034;
	}

	public static final class id {
		private id() {
		}

		public static final int clause_scroll = 0x7f080064;
		public static final int welcome_clause = 0x7f080121;
		public static final int welcome_title = 0x7f080123;
	}

	public static final class dimen {
		private dimen() {
		}

		public static final int qcad_height_back_btn = 0x7f060096;
		public static final int qcad_height_big_btn = 0x7f060097;
		public static final int qcad_height_dialog_btn = 0x7f060098;
		public static final int qcad_height_input = 0x7f060099;
		public static final int qcad_height_title = 0x7f06009a;
		public static final int qcad_match_parent = 0x7f06009b;
		public static final int qcad_max_height_center_field = 0x7f06009c;
		public static final int qcad_radius_big_btn = 0x7f06009d;
		public static final int qcad_text_intend = 0x7f06009e;
		public static final int qcad_text_size_dialog_msg = 0x7f06009f;
		public static final int qcad_text_size_dialog_title = 0x7f0600a0;
		public static final int qcad_text_size_placeholder = 0x7f0600a1;
		public static final int qcad_text_size_title = 0x7f0600a2;
		public static final int qcad_welcome_width = 0x7f0600a3;
		public static final int qcad_width_big_btn = 0x7f0600a4;
		public static final int qcad_width_user_center_btn = 0x7f0600a5;
		public static final int qcad_wrap_content = 0x7f0600a6;
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int qcad_drawable_middle_gray_lbtn = 0x7f070087;
		public static final int qcad_drawable_middle_green_rbtn = 0x7f070088;
		public static final int qcad_shape_msg_dialog_bg = 0x7f070089;
	}

	public static final class color {
		private color() {
		}

		public static final int qcad_raw_color_bg_half_dark_transparent = 0x7f050069;
		public static final int qcad_raw_color_bg_half_light = 0x7f05006a;
		public static final int qcad_raw_color_bg_half_light_transparent = 0x7f05006b;
		public static final int qcad_raw_color_bg_half_warm_transparent = 0x7f05006c;
		public static final int qcad_raw_color_description_light_text = 0x7f05006d;
		public static final int qcad_raw_color_description_text = 0x7f05006e;
		public static final int qcad_raw_color_msg_text = 0x7f05006f;
		public static final int qcad_raw_color_text_hyperlink_blue = 0x7f050070;
		public static final int qcad_raw_color_text_hyperlink_blue_pressed = 0x7f050071;
		public static final int qcad_raw_color_theme_gray = 0x7f050072;
		public static final int qcad_raw_color_theme_gray_pressed = 0x7f050073;
		public static final int qcad_raw_color_theme_green = 0x7f050074;
		public static final int qcad_raw_color_title = 0x7f050075;
		public static final int qcad_raw_color_white_pressed = 0x7f050076;
		public static final int qcad_text_hyperlink_btn = 0x7f050077;
		public static final int qcad_white = 0x7f050078;
	}
}
