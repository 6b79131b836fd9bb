package com.syrorio.rewinder;

public final class R {
    public static final class attr {
        public static final int slide_shuffle_speed=0x7f010007;
        public static final int drop_animation_duration=0x7f010009;
        /** set default controller on created
         */
        public static final int use_default_controller=0x7f010011;
        public static final int drag_enabled=0x7f01000a;
        /** if set, click on this resource id to remove the item
         */
        public static final int click_remove_id=0x7f010010;
        /** if set, fling this resource id to remove the item
         */
        public static final int fling_handle_id=0x7f01000f;
        /** sets the mode of drag init
         */
        public static final int drag_start_mode=0x7f01000d;
        /** alpha value of dragged item
         */
        public static final int float_alpha=0x7f010006;
        public static final int remove_animation_duration=0x7f010008;
        /** Resource id of the drag handle
         */
        public static final int drag_handle_id=0x7f01000e;
        public static final int remove_mode=0x7f010004;
        public static final int sort_enabled=0x7f01000b;
        public static final int collapsed_height=0x7f010000;
        public static final int float_background_color=0x7f010003;
        public static final int drag_scroll_start=0x7f010001;
        public static final int track_drag_sort=0x7f010005;
        public static final int remove_enabled=0x7f01000c;
        public static final int max_drag_scroll_speed=0x7f010002;
    }
    public static final class drawable {
        public static final int activated_background_holo_dark=0x7f020000;
        public static final int btn_default_disabled_focused_holo_dark=0x7f020001;
        public static final int btn_default_disabled_holo_dark=0x7f020002;
        public static final int btn_default_focused_holo_dark=0x7f020003;
        public static final int btn_default_holo_dark=0x7f020004;
        public static final int btn_default_normal_holo_dark=0x7f020005;
        public static final int btn_default_pressed_holo_dark=0x7f020006;
        public static final int btn_radio_holo_dark=0x7f020007;
        public static final int btn_radio_off_disabled_focused_holo_dark=0x7f020008;
        public static final int btn_radio_off_disabled_holo_dark=0x7f020009;
        public static final int btn_radio_off_focused_holo_dark=0x7f02000a;
        public static final int btn_radio_off_holo_dark=0x7f02000b;
        public static final int btn_radio_off_pressed_holo_dark=0x7f02000c;
        public static final int btn_radio_on_disabled_focused_holo_dark=0x7f02000d;
        public static final int btn_radio_on_disabled_holo_dark=0x7f02000e;
        public static final int btn_radio_on_focused_holo_dark=0x7f02000f;
        public static final int btn_radio_on_holo_dark=0x7f020010;
        public static final int btn_radio_on_pressed_holo_dark=0x7f020011;
        public static final int delete_x=0x7f020012;
        public static final int drag=0x7f020013;
        public static final int gradient_bg=0x7f020014;
        public static final int gradient_bg_hover=0x7f020015;
        public static final int ic_action_music=0x7f020016;
        public static final int ic_action_share=0x7f020017;
        public static final int ic_action_undo=0x7f020018;
        public static final int ic_camera=0x7f020019;
        public static final int ic_delete=0x7f02001a;
        public static final int ic_launcher=0x7f02001b;
        public static final int ic_play=0x7f02001c;
        public static final int ic_share=0x7f02001d;
        public static final int item_background_holo_dark=0x7f02001e;
        public static final int jog=0x7f02001f;
        public static final int list_activated_holo=0x7f020020;
        public static final int list_focused_holo=0x7f020021;
        public static final int list_longpressed_holo=0x7f020022;
        public static final int list_pressed_holo_dark=0x7f020023;
        public static final int list_selector=0x7f020024;
        public static final int list_selector_background_transition_holo_dark=0x7f020025;
        public static final int list_selector_disabled_holo_dark=0x7f020026;
        public static final int list_selector_holo_dark=0x7f020027;
        public static final int progress_bg_holo_dark=0x7f020028;
        public static final int progress_horizontal_holo_dark=0x7f020029;
        public static final int progress_indeterminate_horizontal_holo_dark=0x7f02002a;
        public static final int progress_primary_holo_dark=0x7f02002b;
        public static final int progress_secondary_holo_dark=0x7f02002c;
        public static final int progressbar_indeterminate_holo1=0x7f02002d;
        public static final int progressbar_indeterminate_holo2=0x7f02002e;
        public static final int progressbar_indeterminate_holo3=0x7f02002f;
        public static final int progressbar_indeterminate_holo4=0x7f020030;
        public static final int progressbar_indeterminate_holo5=0x7f020031;
        public static final int progressbar_indeterminate_holo6=0x7f020032;
        public static final int progressbar_indeterminate_holo7=0x7f020033;
        public static final int progressbar_indeterminate_holo8=0x7f020034;
        public static final int scrubber_control_disabled_holo=0x7f020035;
        public static final int scrubber_control_focused_holo=0x7f020036;
        public static final int scrubber_control_normal_holo=0x7f020037;
        public static final int scrubber_control_pressed_holo=0x7f020038;
        public static final int scrubber_control_selector_holo_dark=0x7f020039;
        public static final int scrubber_primary_holo=0x7f02003a;
        public static final int scrubber_progress_horizontal_holo_dark=0x7f02003b;
        public static final int scrubber_secondary_holo=0x7f02003c;
        public static final int scrubber_track_holo_dark=0x7f02003d;
        public static final int spinner_background_holo_dark=0x7f02003e;
        public static final int spinner_default_holo_dark=0x7f02003f;
        public static final int spinner_disabled_holo_dark=0x7f020040;
        public static final int spinner_focused_holo_dark=0x7f020041;
        public static final int spinner_pressed_holo_dark=0x7f020042;
    }
    public static final class layout {
        public static final int activity_clip_editor=0x7f030000;
        public static final int activity_clip_editor2=0x7f030001;
        public static final int activity_jiggle_list=0x7f030002;
        public static final int activity_main=0x7f030003;
        public static final int activity_movie_results=0x7f030004;
        public static final int activity_progress=0x7f030005;
        public static final int dslv_fragment_main=0x7f030006;
        public static final int fragment_choose_video_fmt=0x7f030007;
        public static final int fragment_clip_editor=0x7f030008;
        public static final int fragment_clip_editor2=0x7f030009;
        public static final int fragment_jiggle_list=0x7f03000a;
        public static final int fragment_jiggle_movie_actions=0x7f03000b;
        public static final int fragment_main=0x7f03000c;
        public static final int fragment_progress=0x7f03000d;
        public static final int fragment_task=0x7f03000e;
        public static final int header_footer=0x7f03000f;
        public static final int list_item_click_remove=0x7f030010;
        public static final int list_item_handle_left=0x7f030011;
        public static final int list_item_handle_right=0x7f030012;
        public static final int list_item_jiggle_movie=0x7f030013;
        public static final int list_item_no_handle=0x7f030014;
    }
    public static final class raw {
        public static final int eula=0x7f040000;
    }
    public static final class string {
        public static final int action_settings=0x7f070001;
        public static final int add_footer=0x7f070009;
        public static final int cancel=0x7f070004;
        public static final int crash_toast_text=0x7f070002;
        public static final int add_header=0x7f070008;
        public static final int ok=0x7f070003;
        public static final int select_enables=0x7f070007;
        public static final int select_remove_mode=0x7f070005;
        public static final int app_name=0x7f070000;
        public static final int select_drag_init_mode=0x7f070006;
    }
    public static final class id {
        public static final int okButton=0x7f05000f;
        public static final int videoJog=0x7f050011;
        public static final int click_remove=0x7f050006;
        public static final int percentText=0x7f050033;
        public static final int go=0x7f05002c;
        public static final int name=0x7f050027;
        public static final int progressBar=0x7f050032;
        public static final int repeatSpinner=0x7f050023;
        public static final int history=0x7f05002e;
        public static final int drag_handle=0x7f050005;
        public static final int delButton=0x7f05002a;
        public static final int progressBar1=0x7f050030;
        public static final int uploadFrame=0x7f050040;
        public static final int fragment_clip_editor=0x7f050019;
        public static final int onLongPress=0x7f050004;
        public static final int allTests=0x7f05003e;
        public static final int mainFragId=0x7f05002b;
        public static final int diagnostic_report=0x7f050039;
        public static final int jiggleTest1=0x7f05003c;
        public static final int jiggleTest2=0x7f05003d;
        public static final int uploadLog=0x7f05003f;
        public static final int endFrameButton=0x7f05001e;
        public static final int movieView=0x7f050010;
        public static final int speedSpinner=0x7f050021;
        public static final int recordButton=0x7f050014;
        public static final int videoTest=0x7f05003b;
        public static final int progressMsg=0x7f05002f;
        public static final int thumbNailIcon=0x7f050026;
        public static final int watch_demo=0x7f050038;
        public static final int stopButton=0x7f050015;
        public static final int progressFrag=0x7f05000d;
        public static final int startFrameButton=0x7f05001d;
        public static final int shareButton=0x7f050029;
        public static final int clipListFrag=0x7f050009;
        public static final int mainFrag=0x7f05000b;
        public static final int playAllButton=0x7f050016;
        public static final int audioTest=0x7f05003a;
        public static final int cancelButton=0x7f050031;
        public static final int text=0x7f050034;
        public static final int linearLayout0=0x7f05001c;
        public static final int clickRemove=0x7f050000;
        public static final int clipList=0x7f050018;
        public static final int slidingpanelayout=0x7f050007;
        public static final int filesize=0x7f050028;
        public static final int horizontalScrollView1=0x7f050017;
        public static final int textView4=0x7f050013;
        public static final int linearLayout1=0x7f05001f;
        public static final int seekBar1=0x7f05001b;
        public static final int jiggleListId=0x7f05000a;
        public static final int soundSeekBar=0x7f050012;
        public static final int onMove=0x7f050003;
        public static final int effectSpinner=0x7f050020;
        public static final int playButton=0x7f050024;
        public static final int pickVid=0x7f05002d;
        public static final int radioSize=0x7f05000e;
        public static final int menu_make_movie=0x7f050037;
        public static final int list=0x7f050025;
        public static final int onDown=0x7f050002;
        public static final int clipImage=0x7f050035;
        public static final int menu_music=0x7f050036;
        public static final int textView5=0x7f050022;
        public static final int movieResultsFrag=0x7f05000c;
        public static final int clipEditorFrag=0x7f050008;
        public static final int flingRemove=0x7f050001;
        public static final int linearLayouttop=0x7f05001a;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
        public static final int item_height=0x7f060002;
        public static final int section_div_height=0x7f060003;
    }
    public static final class array {
        public static final int enables_labels=0x7f080002;
        public static final int drag_init_mode_labels=0x7f080001;
        public static final int remove_mode_labels=0x7f080000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
        public static final int ButtonAppTheme=0x7f090003;
        public static final int ImageButtonAppTheme=0x7f090004;
        public static final int ListViewAppTheme=0x7f09000a;
        public static final int ListViewAppTheme_White=0x7f09000b;
        public static final int ProgressBarAppTheme=0x7f090008;
        public static final int RadioButtonAppTheme=0x7f090002;
        public static final int SeekBarAppTheme=0x7f090009;
        public static final int SpinnerAppTheme=0x7f090005;
        public static final int SpinnerAppTheme_DropDown=0x7f090006;
        public static final int SpinnerDropDownItemAppTheme=0x7f090007;
        public static final int SpinnerItemAppTheme=0x7f09000c;
    }
    public static final class menu {
        public static final int clip_edit_menu=0x7f0a0000;
        public static final int jiggle_list_menu=0x7f0a0001;
        public static final int main_menu=0x7f0a0002;
        public static final int main_menu_debug=0x7f0a0003;
        public static final int movie_results_menu=0x7f0a0004;
    }
    public static final class styleable {
        /** Drag-sort attributes
         */
        public static final int[] DragSortListView = {
        0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
        0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
        0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
        0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f,
        0x7f010010, 0x7f010011
        };
        public static final int DragSortListView_slide_shuffle_speed = 7;
        public static final int DragSortListView_drop_animation_duration = 9;
        /** set default controller on created
          */
        public static final int DragSortListView_use_default_controller = 17;
        public static final int DragSortListView_drag_enabled = 10;
        /** if set, click on this resource id to remove the item
          */
        public static final int DragSortListView_click_remove_id = 16;
        /** if set, fling this resource id to remove the item
          */
        public static final int DragSortListView_fling_handle_id = 15;
        /** sets the mode of drag init
          */
        public static final int DragSortListView_drag_start_mode = 13;
        /** alpha value of dragged item
          */
        public static final int DragSortListView_float_alpha = 6;
        public static final int DragSortListView_remove_animation_duration = 8;
        /** Resource id of the drag handle
          */
        public static final int DragSortListView_drag_handle_id = 14;
        public static final int DragSortListView_remove_mode = 4;
        public static final int DragSortListView_sort_enabled = 11;
        public static final int DragSortListView_collapsed_height = 0;
        public static final int DragSortListView_float_background_color = 3;
        public static final int DragSortListView_drag_scroll_start = 1;
        public static final int DragSortListView_track_drag_sort = 5;
        public static final int DragSortListView_remove_enabled = 12;
        public static final int DragSortListView_max_drag_scroll_speed = 2;
    };
}
