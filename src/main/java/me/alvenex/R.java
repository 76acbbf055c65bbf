package me.alvenex;

public final class R {

    private R() {}

    public static final class anim {

        public static final int record_focus = 0x7f010086;

        private anim() {}
    }

    public static final class string {

        public static final int app_name = 0x7f1300b9;

        private string() {}
    }
}
