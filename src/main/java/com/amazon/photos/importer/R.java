package com.amazon.photos.importer;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int btn_select=0x7f020000;
        public static final int btn_video_play=0x7f020001;
        public static final int ic_delete_amazon_active=0x7f020002;
        public static final int ic_delete_amazon_dark=0x7f020003;
        public static final int ic_delete_amazon_light=0x7f020004;
        public static final int ic_download_amazon_active=0x7f020005;
        public static final int ic_download_amazon_dark=0x7f020006;
        public static final int ic_download_amazon_light=0x7f020007;
        public static final int ic_downloadall_amazon_active=0x7f020008;
        public static final int ic_downloadall_amazon_dark=0x7f020009;
        public static final int ic_info_amazon_active=0x7f02000a;
        public static final int ic_info_amazon_dark=0x7f02000b;
        public static final int ic_launcher=0x7f02000c;
        public static final int ic_select=0x7f02000d;
        public static final int ic_select_active=0x7f02000e;
        public static final int ic_selectall_amazon_active=0x7f02000f;
        public static final int ic_selectall_amazon_dark=0x7f020010;
        public static final int ic_selectall_amazon_light=0x7f020011;
        public static final int img_connect=0x7f020012;
        public static final int menu_delete=0x7f020013;
        public static final int menu_delete_dark=0x7f020014;
        public static final int menu_import=0x7f020015;
        public static final int menu_import_all=0x7f020016;
        public static final int menu_import_dark=0x7f020017;
        public static final int menu_info_dark=0x7f020018;
        public static final int menu_info_dark_highlight=0x7f020019;
        public static final int menu_select=0x7f02001a;
        public static final int menu_select_all=0x7f02001b;
        public static final int placeholder_photo_large=0x7f02001c;
        public static final int placeholder_photo_small=0x7f02001d;
        public static final int placeholder_video_large=0x7f02001e;
        public static final int placeholder_video_small=0x7f02001f;
        public static final int select_mask=0x7f020020;
    }
    public static final class layout {
        public static final int import_dialog=0x7f030000;
        public static final int info_table_row=0x7f030001;
        public static final int main=0x7f030002;
        public static final int not_connected=0x7f030003;
        public static final int preview_fragment=0x7f030004;
        public static final int progress_dialog=0x7f030005;
        public static final int selectable_thumb=0x7f030006;
        public static final int video=0x7f030007;
    }
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
        public static final int slide_in_down=0x7f040002;
        public static final int slide_in_up=0x7f040003;
        public static final int slide_out_down=0x7f040004;
        public static final int slide_out_up=0x7f040005;
    }
    public static final class style {
        public static final int CustomActionBarTheme=0x7f080003;
        public static final int DialogTheme=0x7f080004;
        public static final int infoLabel=0x7f080001;
        public static final int infoLabel_key=0x7f080002;
        public static final int infoRow=0x7f080000;
    }
    public static final class id {
        public static final int action_delete=0x7f0a001b;
        public static final int action_import=0x7f0a001a;
        public static final int action_import_all=0x7f0a001d;
        public static final int action_info_hide=0x7f0a0020;
        public static final int action_info_show=0x7f0a001f;
        public static final int action_select=0x7f0a001e;
        public static final int action_select_all=0x7f0a001c;
        public static final int albumName=0x7f0a0000;
        public static final int cab=0x7f0a0004;
        public static final int check=0x7f0a0016;
        public static final int gridview=0x7f0a0003;
        public static final int hab=0x7f0a0006;
        public static final int imageView=0x7f0a0009;
        public static final int img=0x7f0a0013;
        public static final int import_delete_checkBox=0x7f0a0001;
        public static final int import_sizeDetails=0x7f0a0002;
        public static final int info_panel=0x7f0a000f;
        public static final int mask=0x7f0a0015;
        public static final int noContent=0x7f0a0008;
        public static final int nothingConnected=0x7f0a0007;
        public static final int placeholder=0x7f0a0014;
        public static final int previewImage=0x7f0a000c;
        public static final int previewPager=0x7f0a0005;
        public static final int previewPlaceholder=0x7f0a000d;
        public static final int progressBar=0x7f0a0012;
        public static final int progressGroup=0x7f0a0010;
        public static final int progressMessage=0x7f0a0011;
        public static final int textView=0x7f0a000a;
        public static final int textView2=0x7f0a000b;
        public static final int videoController=0x7f0a0019;
        public static final int videoPlayIcon=0x7f0a000e;
        public static final int videoSpinner=0x7f0a0018;
        public static final int videoView=0x7f0a0017;
    }
    public static final class color {
        public static final int placeholder_background=0x7f060002;
        public static final int select_thumb_background=0x7f060001;
        public static final int select_thumb_stroke=0x7f060000;
    }
    public static final class string {
        public static final int CloudDrive_PhotoImporter_action_delete=0x7f070009;
        public static final int CloudDrive_PhotoImporter_action_import=0x7f070007;
        public static final int CloudDrive_PhotoImporter_action_import_all=0x7f070008;
        public static final int CloudDrive_PhotoImporter_action_info=0x7f07000a;
        public static final int CloudDrive_PhotoImporter_action_select=0x7f070005;
        public static final int CloudDrive_PhotoImporter_action_select_all=0x7f070006;
        public static final int CloudDrive_PhotoImporter_app_name=0x7f070000;
        public static final int CloudDrive_PhotoImporter_cab_subtitle=0x7f070002;
        public static final int CloudDrive_PhotoImporter_cab_title=0x7f070001;
        public static final int CloudDrive_PhotoImporter_delete_complete_toast=0x7f07001f;
        public static final int CloudDrive_PhotoImporter_delete_dialog_positive_button=0x7f070017;
        public static final int CloudDrive_PhotoImporter_delete_dialog_text_multi=0x7f070016;
        public static final int CloudDrive_PhotoImporter_delete_dialog_text_single=0x7f070015;
        public static final int CloudDrive_PhotoImporter_delete_dialog_title=0x7f070014;
        public static final int CloudDrive_PhotoImporter_delete_dialoge_negative_button=0x7f070018;
        public static final int CloudDrive_PhotoImporter_error_mtp_connect=0x7f07001c;
        public static final int CloudDrive_PhotoImporter_hab_subtitle=0x7f070003;
        public static final int CloudDrive_PhotoImporter_import_complete_toast=0x7f07001e;
        public static final int CloudDrive_PhotoImporter_import_dialog_delete_label=0x7f07000d;
        public static final int CloudDrive_PhotoImporter_import_dialog_name=0x7f07000c;
        public static final int CloudDrive_PhotoImporter_import_dialog_negative_button=0x7f070010;
        public static final int CloudDrive_PhotoImporter_import_dialog_positive_button=0x7f07000f;
        public static final int CloudDrive_PhotoImporter_import_dialog_title=0x7f07000e;
        public static final int CloudDrive_PhotoImporter_import_no_assets_selected=0x7f070011;
        public static final int CloudDrive_PhotoImporter_import_size_label=0x7f07002d;
        public static final int CloudDrive_PhotoImporter_import_too_large_message=0x7f07002f;
        public static final int CloudDrive_PhotoImporter_import_too_large_title=0x7f07002e;
        public static final int CloudDrive_PhotoImporter_importing_title=0x7f070012;
        public static final int CloudDrive_PhotoImporter_info_date_created=0x7f070025;
        public static final int CloudDrive_PhotoImporter_info_date_modified=0x7f070026;
        public static final int CloudDrive_PhotoImporter_info_dimensions=0x7f070023;
        public static final int CloudDrive_PhotoImporter_info_duration=0x7f070024;
        public static final int CloudDrive_PhotoImporter_info_exif_aperture=0x7f070027;
        public static final int CloudDrive_PhotoImporter_info_exif_exposure=0x7f070028;
        public static final int CloudDrive_PhotoImporter_info_exif_iso=0x7f070029;
        public static final int CloudDrive_PhotoImporter_info_filename=0x7f070020;
        public static final int CloudDrive_PhotoImporter_info_loading=0x7f07002a;
        public static final int CloudDrive_PhotoImporter_info_path=0x7f070021;
        public static final int CloudDrive_PhotoImporter_info_size=0x7f070022;
        public static final int CloudDrive_PhotoImporter_label_connect_mtp=0x7f07000b;
        public static final int CloudDrive_PhotoImporter_no_content_message=0x7f07001b;
        public static final int CloudDrive_PhotoImporter_not_connected_message=0x7f07001a;
        public static final int CloudDrive_PhotoImporter_not_connected_title=0x7f070019;
        public static final int CloudDrive_PhotoImporter_preview_unavailable=0x7f07002c;
        public static final int CloudDrive_PhotoImporter_progress_connected=0x7f07001d;
        public static final int CloudDrive_PhotoImporter_scanning_title=0x7f070013;
        public static final int CloudDrive_PhotoImporter_single_subtitle=0x7f070004;
        public static final int CloudDrive_PhotoImporter_video_play_description=0x7f07002b;
    }
    public static final class menu {
        public static final int cab_action_menu=0x7f090000;
        public static final int empty_action_menu=0x7f090001;
        public static final int main_action_menu=0x7f090002;
        public static final int single_action_menu=0x7f090003;
    }
    public static final class xml {
        public static final int device_filter=0x7f050000;
    }
}
