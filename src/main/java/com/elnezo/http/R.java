package com.elnezo.http;

public final class R
{
	private R()
	{
	}

	public static final class string
	{
		public static final int wlb_recovery_desc = 2131361984;

		public static final int wlb_recovery_launch = 2131361985;

		public static final int wlb_recovery_state_complete = 2131361986;

		public static final int wlb_recovery_state_doing = 2131361987;

		private string()
		{
		}
	}

	public static final class layout
	{
		public static final int wlb_activity_recovery = 2131296340;

		private layout()
		{
		}
	}

	public static final class id
	{
		public static final int btn_launch = 2131165205;

		public static final int text_desc = 2131165475;

		public static final int text_state = 2131165476;

		private id()
		{
		}
	}

	public static final class array
	{
		public static final int wlb_hot_apps_filter_packages = 2130837504;

		private array()
		{
		}
	}

}
