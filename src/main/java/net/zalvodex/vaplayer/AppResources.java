/*
 * Copies the app's generated R resource ids into nested constant classes grouped by resource kind,
 * so the player refers to them as AppResources.Layout, Id, Anim, Drawable, Colors and Strings.
 * Each constant only repeats its R value, so renaming or removing a resource in the app breaks the
 * build here first. Nothing holds state or needs a call order.
 */
package net.zalvodex.vaplayer;

import net.zalvodex.easyftp.R;

/**
 * The app's resource ids that the player uses. The layouts live in the app package, because the
 * notification's RemoteViews are built with getPackageName().
 */
public class AppResources {
    /**
     * Layout ids, for setContentView, inflating a row or building RemoteViews.
     */
    public static class Layout {
        public static final int va_activity_act_player = R.layout.va_activity_act_player;
        public static final int va_list_row_catalog = R.layout.va_list_row_catalog;
        public static final int va_notification = R.layout.va_notification;
        public static final int va_notification_big = R.layout.va_notification_big;
    }

    /**
     * View ids share one namespace per package, so a name such as title or progress is the same id
     * in every layout that declares it. A lookup with findViewById therefore finds whichever view
     * carries it in the inflated layout.
     */
    public static class Id {
        public static final int activity_act_video = R.id.activity_act_video;
        public static final int top_bar = R.id.top_bar;
        public static final int bottom_bar = R.id.bottom_bar;
        public static final int txt_title = R.id.txt_title;
        public static final int txt_subtitle = R.id.txt_subtitle;
        public static final int btn_close = R.id.btn_close;
        public static final int linear_loading = R.id.linear_loading;
        public static final int list_audio = R.id.list_audio;
        public static final int surface_video = R.id.surface_video;
        public static final int media_title = R.id.media_title;
        public static final int media_seek = R.id.media_seek;
        public static final int media_elapsed_time = R.id.media_elapsed_time;
        public static final int media_catalog_info = R.id.media_catalog_info;
        public static final int media_total_time = R.id.media_total_time;
        public static final int btn_play_pause = R.id.btn_play_pause;
        public static final int btn_prev = R.id.btn_prev;
        public static final int btn_next = R.id.btn_next;
        public static final int btn_rewind = R.id.btn_rewind;
        public static final int btn_forward = R.id.btn_forward;
        public static final int btn_stop = R.id.btn_stop;
        /**
         * These generic names are shared by every layout that uses them, so renaming one changes
         * the id for all of them.
         */
        public static final int icon = R.id.icon;
        public static final int title = R.id.title;
        public static final int text = R.id.text;
        public static final int duration = R.id.duration;
        public static final int prg_note = R.id.prg_note;
        public static final int prg_buffering = R.id.prg_buffering;
        public static final int progress_secondary = R.id.progress_secondary;
        public static final int progress = R.id.progress;
        public static final int elapsed_time = R.id.elapsed_time;
        public static final int catalog_info = R.id.catalog_info;
        public static final int total_time = R.id.total_time;
    }

    /**
     * Animation id, loaded with AnimationUtils.loadAnimation before it can be started on a view.
     */
    public static class Anim {
        public static final int rotate = R.anim.rotate;
    }

    /**
     * Drawable ids, set with setImageResource or setBackgroundResource.
     */
    public static class Drawable {
        public static final int circle = R.drawable.circle;
        public static final int circle_accent = R.drawable.circle_accent;
        public static final int ic_update_32dp = R.drawable.ic_update_32dp;
        public static final int ic_music_note_32dp = R.drawable.ic_music_note_32dp;
        public static final int ic_pause_32dp = R.drawable.ic_pause_32dp;
        public static final int ic_play_arrow_32dp = R.drawable.ic_play_arrow_32dp;
    }

    /**
     * These are color resource ids, not ARGB values; ContextCompat.getColor or Resources.getColor
     * must resolve them before they go to setTextColor or setBackgroundColor.
     */
    public static class Colors {
        public static final int va_white_light = R.color.va_white_light;
        public static final int va_black = R.color.va_black;
        public static final int va_white_light_transparent_60 = R.color.va_white_light_transparent_60;
    }

    /**
     * String ids, turned into text in the current locale by Context.getString.
     */
    public static class Strings {
        public static final int transfer_limit_reached = R.string.transfer_limit_reached;
        public static final int available_bytes = R.string.available_bytes;
    }
}
