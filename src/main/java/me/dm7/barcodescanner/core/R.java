package me.dm7.barcodescanner.core;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class color {
        public static final int viewfinder_border = 2131034214;
        public static final int viewfinder_laser = 2131034215;
        public static final int viewfinder_mask = 2131034216;
    }
    public static final class id {
        public static final int camera_preview = 2131230760;
        public static final int view_finder_view = 2131230919;
    }
    public static final class integer {
        public static final int viewfinder_border_length = 2131296265;
        public static final int viewfinder_border_width = 2131296266;
    }
    public static final class layout {
        public static final int merge_camera_preview_view_finder = 2131427357;
    }
}
