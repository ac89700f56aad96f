package com.jalrolia;

public final class R {
    public static final class attr {
    }
    public static final class array {
        public static final int bufsize_labels=0x7f060006;
        public static final int bufsize_values=0x7f060007;
        public static final int inchannels_labels=0x7f060002;
        public static final int inchannels_values=0x7f060003;
        public static final int outchannels_labels=0x7f060004;
        public static final int outchannels_values=0x7f060005;
        public static final int srate_labels=0x7f060000;
        public static final int srate_values=0x7f060001;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int back2=0x7f020001;
        public static final int background=0x7f020002;
        public static final int background_config=0x7f020003;
        public static final int button_exit=0x7f020004;
        public static final int button_idle=0x7f020005;
        public static final int button_idlep=0x7f020006;
        public static final int button_pressed=0x7f020007;
        public static final int button_pressedp=0x7f020008;
        public static final int buttonmb_idle=0x7f020009;
        public static final int buttonmp_idle=0x7f02000a;
        public static final int buttonmv_idle=0x7f02000b;
        public static final int buttonpb_idle=0x7f02000c;
        public static final int buttonpp_idle=0x7f02000d;
        public static final int buttonpv_idle=0x7f02000e;
        public static final int ic_launcher=0x7f02000f;
        public static final int icon=0x7f020010;
        public static final int lcd=0x7f020011;
        public static final int onicon=0x7f020012;
        public static final int play_button=0x7f020013;
        public static final int sample_button=0x7f020014;
        public static final int thumb=0x7f020015;
        public static final int wood=0x7f020016;
    }
    public static final class id {
        public static final int about_item=0x7f0a0026;
        public static final int btnMinus=0x7f0a0005;
        public static final int btnMinusP=0x7f0a0007;
        public static final int btnMinusV=0x7f0a0009;
        public static final int btnPlus=0x7f0a0006;
        public static final int btnPlusP=0x7f0a0008;
        public static final int btnPlusV=0x7f0a000a;
        public static final int btnexit=0x7f0a000c;
        public static final int btnload1=0x7f0a0014;
        public static final int btnload2=0x7f0a0017;
        public static final int btnload3=0x7f0a001a;
        public static final int btnload4=0x7f0a001d;
        public static final int btnload5=0x7f0a0020;
        public static final int btnload6=0x7f0a0023;
        public static final int btnnowt=0x7f0a0011;
        public static final int linearLayout2=0x7f0a000d;
        public static final int linearLayout3=0x7f0a000f;
        public static final int loadlyt=0x7f0a0001;
        public static final int my_toggle_containerA=0x7f0a0010;
        public static final int path=0x7f0a0002;
        public static final int playButton=0x7f0a0004;
        public static final int prefs=0x7f0a000b;
        public static final int profileSwitcher=0x7f0a0000;
        public static final int rowtext=0x7f0a0025;
        public static final int scrollView1=0x7f0a000e;
        public static final int text1=0x7f0a0015;
        public static final int text2=0x7f0a0018;
        public static final int text3=0x7f0a001b;
        public static final int text4=0x7f0a001e;
        public static final int text5=0x7f0a0021;
        public static final int text6=0x7f0a0024;
        public static final int textView1=0x7f0a0012;
        public static final int topBit=0x7f0a0003;
        public static final int track1=0x7f0a0013;
        public static final int track2=0x7f0a0016;
        public static final int track3=0x7f0a0019;
        public static final int track4=0x7f0a001c;
        public static final int track5=0x7f0a001f;
        public static final int track6=0x7f0a0022;
    }
    public static final class layout {
        public static final int main2=0x7f030000;
        public static final int row=0x7f030001;
    }
    public static final class menu {
        public static final int pd_test_menu=0x7f090000;
    }
    public static final class raw {
        public static final int extra_abs=0x7f050000;
        public static final int extra_ext=0x7f050001;
        public static final int extra_ext_v7a=0x7f050002;
        public static final int silence=0x7f050003;
        public static final int tracker=0x7f050004;
    }
    public static final class string {
        public static final int about_msg=0x7f070015;
        public static final int about_title=0x7f070014;
        public static final int app_name=0x7f07000e;
        public static final int default_msg=0x7f070012;
        public static final int left_label=0x7f07000f;
        public static final int mic_label=0x7f070011;
        public static final int pref_button_text=0x7f070013;
        public static final int pref_key_bufsize_millis=0x7f07000b;
        public static final int pref_key_inchannels=0x7f070005;
        public static final int pref_key_outchannels=0x7f070008;
        public static final int pref_key_srate=0x7f070002;
        public static final int pref_sum=0x7f070001;
        public static final int pref_sum_bufsize_millis=0x7f07000d;
        public static final int pref_sum_inchannels=0x7f070007;
        public static final int pref_sum_outchannels=0x7f07000a;
        public static final int pref_sum_srate=0x7f070004;
        public static final int pref_title=0x7f070000;
        public static final int pref_title_bufsize_millis=0x7f07000c;
        public static final int pref_title_inchannels=0x7f070006;
        public static final int pref_title_outchannels=0x7f070009;
        public static final int pref_title_srate=0x7f070003;
        public static final int right_label=0x7f070010;
    }
    public static final class style {
        public static final int DisableSoundEffects=0x7f080000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
