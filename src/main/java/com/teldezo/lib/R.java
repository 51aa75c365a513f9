package com.teldezo.lib;

public final class R {
    private R() {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165263;
        public static final int activity_vertical_margin = 2131165264;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int filedialog_folder_l = 2131230832;
        public static final int filedialog_folder_m = 2131230833;
        public static final int filedialog_folder_s = 2131230834;
        public static final int filedialog_folder_up_l = 2131230835;
        public static final int filedialog_folder_up_m = 2131230836;
        public static final int filedialog_folder_up_s = 2131230837;
        public static final int filedialog_jpgfile_l = 2131230838;
        public static final int filedialog_jpgfile_m = 2131230839;
        public static final int filedialog_jpgfile_s = 2131230840;
        public static final int filedialog_root_l = 2131230841;
        public static final int filedialog_root_m = 2131230842;
        public static final int filedialog_root_s = 2131230843;

        private drawable() {
        }
    }

    public static final class string {
        public static final int btn_cancel = 2131755043;
        public static final int btn_ok = 2131755044;
        public static final int tag_fragment_FileSave = 2131755117;
        public static final int tag_fragment_FileSelect = 2131755118;
        public static final int tag_save_hint = 2131755119;
        public static final int tag_title_OpenFile = 2131755120;
        public static final int tag_title_SaveFile = 2131755121;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131820551;
        public static final int AppTheme = 2131820553;

        private style() {
        }
    }
}
