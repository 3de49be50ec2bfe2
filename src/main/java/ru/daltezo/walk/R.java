package ru.daltezo.walk;

public final class R {
	private R() {}

	public static final class drawable { private drawable() {} public static int icon = 2130771968; }
	public static final class raw {
		private raw() {}
		public static int boat_denis_intro = 2130837504;
		public static int boat_denis_outro = 2130837505;
		public static int boat_passenger_reply = 2130837506;
		public static int boots_0 = 2130837507, boots_1 = 2130837508, boots_2 = 2130837509, boots_3 = 2130837510;
		public static int clinic_man_confirmation = 2130837511;
		public static int clinic_man_offer = 2130837512;
		public static int clinic_man_request = 2130837513;
		public static int clinic_nurse_agreement = 2130837514;
		public static int clinic_nurse_price = 2130837515;
		public static int clinic_nurse_reply = 2130837516;
		public static int denis_clinic_bench = 2130837517;
		public static int denis_grisha_balcony = 2130837518, denis_grisha_wait = 2130837519;
		public static int denis_mark_chase = 2130837520;
		public static int grass_0 = 2130837521, grass_1 = 2130837522, grass_2 = 2130837523, grass_3 = 2130837524;
		public static int grisha_door_ambience = 2130837525, grisha_door_knock = 2130837526, grisha_door_reply = 2130837527;
		public static int impact_car = 2130837528, impact_facade = 2130837529, impact_post = 2130837530, motorcycle_ambience = 2130837531;
		public static int police_window = 2130837532, school_elephant = 2130837533, seryoga_door_reply = 2130837534;
		public static int tide_contact = 2130837535, tide_sweep = 2130837536;
		public static int vlad_crowd_0 = 2130837537, vlad_crowd_1 = 2130837538, vlad_crowd_2 = 2130837539, vlad_crowd_3 = 2130837540, vlad_crowd_4 = 2130837541;
		public static int vlad_girl_help = 2130837542;
	}
	public static final class string { private string() {} public static int game_title = 2130903040; }
}
