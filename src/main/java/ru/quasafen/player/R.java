package ru.quasafen.player;

public final class R {
	private R() {}

	public static final class color {
		private color() {}
		public static int bg = 2131099681;
		public static int brand_accent = 2131099683;
		public static int brand_primary = 2131099684;
		public static int brand_teal = 2131099685;
		public static int focus = 2131099752;
		public static int ic_launcher_bg = 2131099757;
		public static int surface = 2131100426;
		public static int text = 2131100433;
		public static int text_muted = 2131100434;
	}

	public static final class drawable {
		private drawable() {}
		public static int avatar = 2131230839;
		public static int bg_focusable = 2131230842;
		public static int bg_nowplaying = 2131230843;
		public static int bg_welcome_panel = 2131230844;
		public static int brand_logo = 2131230845;
		public static int ic_channel_placeholder = 2131230945;
		public static int ic_star = 2131230957;
		public static int logo_company = 2131230958;
		public static int tv_banner = 2131231034;
		public static int welcome = 2131231035;
		public static int welcome_mobile = 2131231036;
	}

	public static final class id {
		private id() {}
		public static int bottomSheet = 2131361887;
		public static int btnChannels = 2131361892;
		public static int btnCloseSheet = 2131361893;
		public static int btnFav = 2131361894;
		public static int btnFullscreen = 2131361895;
		public static int btnHide = 2131361896;
		public static int btnRefresh = 2131361897;
		public static int btnSettings = 2131361898;
		public static int btnUrl = 2131361899;
		public static int etEpgUrl = 2131361984;
		public static int etPlaylistUrl = 2131361985;
		public static int etSearch = 2131361986;
		public static int handle = 2131362067;
		public static int headerRow = 2131362068;
		public static int imgFav = 2131362082;
		public static int imgLogo = 2131362083;
		public static int imgWelcome = 2131362084;
		public static int leftLogo = 2131362099;
		public static int leftPane = 2131362100;
		public static int playerView = 2131362221;
		public static int progress = 2131362227;
		public static int recycler = 2131362233;
		public static int rightPane = 2131362240;
		public static int root = 2131362244;
		public static int rvSheetChannels = 2131362247;
		public static int sheetTitle = 2131362273;
		public static int title = 2131362351;
		public static int toolbar = 2131362355;
		public static int topControls = 2131362357;
		public static int txtEmpty = 2131362368;
		public static int txtEpg = 2131362369;
		public static int txtHint = 2131362370;
		public static int txtName = 2131362371;
		public static int txtNowPlaying = 2131362372;
		public static int txtRightTitle = 2131362373;
		public static int vlcContainer = 2131362389;
		public static int vlcVideo = 2131362390;
	}

	public static final class layout {
		private layout() {}
		public static int activity_main = 2131558428;
		public static int activity_mobile_main = 2131558429;
		public static int activity_player = 2131558430;
		public static int activity_welcome = 2131558431;
		public static int dialog_settings = 2131558448;
		public static int item_channel = 2131558461;
	}

	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher = 2131689472;
		public static int ic_launcher_foreground = 2131689473;
		public static int ic_launcher_round = 2131689474;
	}

	public static final class string {
		private string() {}
		public static int app_name = 2131820572;
		public static int channels = 2131820588;
		public static int close = 2131820593;
		public static int fullscreen = 2131820652;
		public static int show_logo = 2131820765;
		public static int skip_hint = 2131820768;
		public static int support_phone_1 = 2131820770;
		public static int support_phone_2 = 2131820771;
		public static int support_title = 2131820772;
	}

	public static final class style {
		private style() {}
		public static int Theme_ITTelecom = 2131886668;
		public static int Widget_ITTelecom_Button = 2131886943;
	}

	public static final class xml {
		private xml() {}
		public static int network_security_config = 2132017152;
	}

}
