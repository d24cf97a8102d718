package com.aviary.android.feather.plugins.filters.library;

public final class R {
    public static final class array {
        public static final int effects_file_list=0x7f050002;
        public static final int filters_list=0x7f050000;
        public static final int stickers_list=0x7f050001;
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
    }
    public static final class string {
        public static final int filter_name=0x7f040000;
    }
}
