package com.aviary.android.feather.plugins.filters.original;

public final class R {
    public static final class array {
        public static final int effects_file_list=0x7f050002;
        public static final int filters_list=0x7f050000;
        public static final int stickers_list=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_filters=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class integer {
        public static final int is_filter=0x7f030001;
        public static final int is_sticker=0x7f030000;
        public static final int is_tool=0x7f030002;
        public static final int sticker_version=0x7f030003;
        public static final int moa_version=0x7f030004;
        public static final int moa_lite_version_major=0x7f030005;
        public static final int moa_lite_version_minor=0x7f030006;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int feather_plugin_filter_andy_name=0x7f040007;
        public static final int feather_plugin_filter_aqua_name=0x7f04000c;
        public static final int feather_plugin_filter_bw_name=0x7f04000b;
        public static final int feather_plugin_filter_edgewood_name=0x7f04000e;
        public static final int feather_plugin_filter_joecool_name=0x7f04000d;
        public static final int feather_plugin_filter_purple_name=0x7f04000a;
        public static final int feather_plugin_filter_sancarmen_name=0x7f040006;
        public static final int feather_plugin_filter_sepia_name=0x7f040003;
        public static final int feather_plugin_filter_singe_name=0x7f040005;
        public static final int feather_plugin_filter_softfocus_name=0x7f040009;
        public static final int feather_plugin_filter_thresh_name=0x7f040002;
        public static final int feather_plugin_filter_undefined_name=0x7f040008;
        public static final int feather_plugin_filter_vivid_name=0x7f040004;
        public static final int filter_name=0x7f040000;
    }
}
