package com.syriren.philips.airupnp;

public final class R {
    /**
     * Styleable = goes with a TypedArray.
     */
    public static final class styleable {
        /** Attrs playstate
         <ul>
         * <li><code>{@link #playstate_state_playing com.syriren.philips.airupnp:state_playing}</code></li>
         * <li><code>{@link #playstate_state_paused com.syriren.philips.airupnp:state_paused}</code></li>
         </ul>
         * @see #playstate_state_playing
         * @see #playstate_state_paused
         */
        public static final int[] playstate = { 0x7f010081, 0x7f010082 };
        public static final int playstate_state_playing = 0;
        public static final int playstate_state_paused = 1;
    }
    public static final class string {
        public static final int airstudio = 0x7f04000e;
        public static final int app_name = 0x7f040010;
        public static final int next_track = 0x7f04005e;
        public static final int previous_track = 0x7f04006b;
        public static final int play_pause = 0x7f040064;
        public static final int stop = 0x7f040098;
        public static final int streaming_title = 0x7f040099;
        public static final int unknow_metadata = 0x7f0400c8;
        public static final int source_local = 0x7f040089;
        public static final int source_network = 0x7f04008a;
        public static final int source_services = 0x7f04008b;
        public static final int multiple_speakers_playing = 0x7f04005b;
    }
    public static final class style {
        /** Defines the layout styling for most of the application UI
         */
        public static final int AppBaseTheme = 0x7f080000;
        public static final int AppTheme = 0x7f080044;
    }
    public static final class drawable {
        public static final int btn_player_next_normal = 0x7f0200a2;
        public static final int btn_player_next_pressed = 0x7f0200a3;
        public static final int btn_player_play_normal = 0x7f0200a8;
        public static final int btn_player_play_pressed = 0x7f0200a9;
        public static final int btn_player_pause_normal = 0x7f0200a5;
        public static final int btn_player_pause_pressed = 0x7f0200a6;
        public static final int btn_player_prev_normal = 0x7f0200ab;
        public static final int btn_player_prev_pressed = 0x7f0200ac;
        public static final int btn_player_stop_normal = 0x7f0200bb;
        public static final int btn_player_stop_pressed = 0x7f0200bc;
        public static final int btnstate_player_next = 0x7f0200d0;
        public static final int btnstate_player_pause = 0x7f0200d1;
        public static final int btnstate_player_play = 0x7f0200d2;
        public static final int btnstate_player_previous = 0x7f0200d3;
        public static final int btnstate_player_stop = 0x7f0200d7;
        public static final int btn_player_next_disabled = 0x7f0200a1;
        public static final int btn_player_prev_disabled = 0x7f0200aa;
        public static final int btn_player_pause_disabled = 0x7f0200a4;
        public static final int btn_player_play_disabled = 0x7f0200a7;
        public static final int btn_player_stop_disabled = 0x7f0200ba;
        public static final int close = 0x7f0200db;
        public static final int image_music_art_default = 0x7f020100;
        public static final int image_appicon_notification = 0x7f0200e2;
        public static final int separator_horizontal_top = 0x7f02012f;
    }
    public static final class layout {
        public static final int notification_large = 0x7f030055;
        public static final int notification_small = 0x7f030056;
    }
    public static final class id {
        public static final int notification_image_iv = 0x7f0a012c;
        public static final int notification_middle_layout = 0x7f0a012d;
        /**  IDs for views  */
        public static final int main_layout = 0x7f0a012b;
        public static final int notification_middle_layout2 = 0x7f0a012e;
        public static final int notification_middle_layout3 = 0x7f0a012f;
        public static final int notification_speaker = 0x7f0a0130;
        public static final int notification_artist = 0x7f0a0131;
        public static final int notification_track_title = 0x7f0a0132;
        public static final int close = 0x7f0a0133;
        public static final int notification_action_ll = 0x7f0a0134;
        public static final int play = 0x7f0a0136;
        public static final int pause = 0x7f0a0137;
        public static final int prev = 0x7f0a0135;
        public static final int stop = 0x7f0a0138;
        public static final int next = 0x7f0a0139;
    }
    public static final class attr {
        public static final int state_playing = 0x7f010081;
        public static final int state_paused = 0x7f010082;
    }
}
