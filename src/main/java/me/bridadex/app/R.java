package me.bridadex.app;

public final class R {
  private R() {}

  public static final class color {
    public static int bridadex_launch_background = 2131100618;

    public static int bridadex_system_bars = 2131100619;

    private color() {}
  }

  public static final class drawable {
    public static int __app_src_assets_bootmark = 2131230760;

    public static int __app_src_assets_bootmarklight = 2131230761;

    public static int __packages_core_src_assets_bootmark = 2131230762;

    public static int __packages_core_src_assets_bootmarklight = 2131230763;

    public static int __packages_core_src_assets_logo256light = 2131230764;

    public static int ic_launcher_background = 2131230895;

    public static int ic_launcher_foreground = 2131230896;

    public static int ic_launcher_monochrome = 2131230897;

    public static int rn_edit_text_material = 2131230986;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131361862;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class raw {
    public static int __packages_core_src_assets_sounds_conferencerequest = 2131755008;

    public static int __packages_core_src_assets_sounds_incomingcall = 2131755009;

    public static int __packages_core_src_assets_sounds_messagearrived = 2131755010;

    public static int __packages_core_src_assets_sounds_messagesent = 2131755011;

    public static int keep = 2131755013;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131820573;

    public static int gcm_defaultSenderId = 2131820662;

    public static int google_api_key = 2131820666;

    public static int google_app_id = 2131820667;

    public static int google_crash_reporting_api_key = 2131820668;

    public static int google_storage_bucket = 2131820669;

    public static int notification_call_accept = 2131820790;

    public static int notification_call_connecting = 2131820791;

    public static int notification_call_decline = 2131820792;

    public static int notification_call_default_title = 2131820793;

    public static int notification_call_end = 2131820794;

    public static int notification_call_later = 2131820795;

    public static int notification_channel_calls = 2131820796;

    public static int notification_channel_calls_description = 2131820797;

    public static int notification_channel_messages = 2131820798;

    public static int notification_channel_messages_description = 2131820799;

    public static int notification_channel_node = 2131820800;

    public static int notification_channel_node_description = 2131820801;

    public static int notification_channel_ongoing = 2131820802;

    public static int notification_channel_ongoing_description = 2131820803;

    public static int notification_conference_invitation_title = 2131820804;

    public static int notification_incoming_call_title = 2131820805;

    public static int notification_incoming_video_call_title = 2131820806;

    public static int notification_message_body = 2131820807;

    public static int notification_message_public_body = 2131820808;

    public static int notification_message_public_title = 2131820809;

    public static int notification_node_body = 2131820810;

    public static int notification_node_stop = 2131820811;

    public static int notification_node_title = 2131820812;

    public static int notification_recording_audio_microphone = 2131820813;

    public static int notification_recording_audio_none = 2131820814;

    public static int notification_recording_body = 2131820815;

    public static int notification_recording_channel = 2131820816;

    public static int notification_recording_channel_description = 2131820817;

    public static int notification_recording_stop = 2131820818;

    public static int notification_recording_title = 2131820819;

    public static int project_id = 2131820827;

    public static int react_native_dev_server_ip = 2131820829;

    public static int update_download_description = 2131820851;

    public static int update_download_title = 2131820852;

    public static int update_error_cancelled = 2131820853;

    public static int update_error_checksum = 2131820854;

    public static int update_error_download_failed = 2131820855;

    public static int update_error_file_missing = 2131820856;

    public static int update_error_in_progress = 2131820857;

    public static int update_error_install_permission = 2131820858;

    public static int update_error_invalid_url = 2131820859;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131886093;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2132017152;

    private xml() {}
  }
}
