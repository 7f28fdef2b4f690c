package vn.elverix.ttctoolnative;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {} public static int ic_launcher = 0x7f010000;
        public static int presplash = 0x7f010001;
    }
    public static final class id {
        private id() {} public static int title = 0x7f020004;
        public static int author = 0x7f020000;
        public static int icon = 0x7f020002;
        public static int emptyText = 0x7f020001;
        public static int projectList = 0x7f020003;
    }
    public static final class layout {
        private layout() {} public static int main = 0x7f030001;
        public static int project_chooser = 0x7f030002;
        public static int project_empty = 0x7f030003;
        public static int chooser_item = 0x7f030000;
    }
    public static final class mipmap {
        private mipmap() {} public static int icon = 0x7f040000;
    }
    public static final class string {
        private string() {} public static int private_version = 0x7f050002;
        public static int urlScheme = 0x7f050003;
        public static int presplash_color = 0x7f050001;
        public static int app_name = 0x7f050000;
    }
    public static final class style {
        private style() {} public static int KivySupportCutout = 0x7f060000;
    }
    public static final class xml {
        private xml() {} public static int elverix_backup_rules = 0x7f070000;
        public static int elverix_data_extraction_rules = 0x7f070001;
    }
}
