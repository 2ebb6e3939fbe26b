package io.github.ralvinor.iqoo_direct_charge;

public final class R {
    public static final class drawable {
        public static final int ic_battery = 0x7f010000;
        public static final int ic_export = 0x7f010001;
        public static final int ic_info = 0x7f010002;
        public static final int ic_launcher = 0x7f010003;
        public static final int ic_scope = 0x7f010004;
    }

    public static final class string {
        public static final int app_name = 0x7f020000;
        public static final int module_description = 0x7f020001;
    }

    public static final class style {
        public static final int DirectChargeTheme = 0x7f030000;
    }
}
