package com.galbetor.cricketstars.resources;

public final class R {
	public static final class color {
		public static final int notificationsIcon = 0x7f03000e;
	}
	public static final class drawable {
		public static final int app_icon = 0x7f050000;
	}
}
