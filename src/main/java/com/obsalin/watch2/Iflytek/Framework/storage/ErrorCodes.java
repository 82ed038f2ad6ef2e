/*
 * Turns numeric result codes into text from the app's string resources, and folds lower-level
 * failures into two of those codes. getErrorMessage looks a code up in one switch and returns the
 * matching resource string, or an empty string when the code is not listed. categoryOfCode and
 * categoryOfError reduce an int code or a Baidu map search error to 12 or 16. Callers can then
 * pass that value back to getErrorMessage to get text. No state is kept: every method is static
 * and depends only on its arguments.
 */
package com.obsalin.watch2.Iflytek.Framework.storage;

import android.app.Activity;

import com.baidu.mapapi.search.core.SearchResult;
import com.hbxwatchfeidian.cn.R;

public class ErrorCodes {

    /**
     * Each listed case reads one string resource from the given activity. An unlisted code returns
     * "" without touching the activity, so a null activity fails only on listed codes. Case order
     * does not matter, since every case ends in break and no two cases share a value.
     */
    public static String getErrorMessage(Activity activity, int resultCode) {
        // Stays "" for any code that matches no case below, so callers must treat an empty result
        // as no text.
        String errorMessage = "";
        switch (resultCode) {
            // Codes 11 to 17 are the only values that categoryOfCode and categoryOfError produce
            // besides their starting 0, so 12 and 16 here must keep their resources for those
            // callers.
            case 11:
                errorMessage = activity.getString(R.string.error_unknown);
                break;

            case 12:
                errorMessage = activity.getString(R.string.error_network);
                break;

            case 13:
                errorMessage = activity.getString(R.string.error_json);
                break;

            case 14:
                errorMessage = activity.getString(R.string.error_timeout);
                break;

            case 15:
                errorMessage = activity.getString(R.string.error_network_data);
                break;

            case 16:
                errorMessage = activity.getString(R.string.parse_address_fail);
                break;

            // Shares its resource with case 16, so 16 and 17 produce the same text.
            case 17:
                errorMessage = activity.getString(R.string.parse_address_fail);
                break;

            // 10000 is also the code that AlbumModel's callbacks test before acting on a response,
            // yet it still maps to text here like any other code.
            case 10000:
                errorMessage = activity.getString(R.string.server_request_success);
                break;

            case 10001:
                errorMessage = activity.getString(R.string.server_error_error);
                break;

            case 10002:
                errorMessage = activity.getString(R.string.server_error_invalid_token);
                break;

            case 10003:
                errorMessage = activity.getString(R.string.server_error_invalid_param);
                break;

            case 10004:
                errorMessage = activity.getString(R.string.server_error_watch_not_found);
                break;

            case 10005:
                errorMessage = activity.getString(R.string.server_error_watch_off_line);
                break;

            case 10006:
                errorMessage = activity.getString(R.string.server_error_auth);
                break;

            case 10008:
                errorMessage = activity.getString(R.string.server_error_push_fail);
                break;

            case 10009:
                errorMessage = activity.getString(R.string.server_error_watch_no_normal_auth);
                break;

            case 10010:
                errorMessage = activity.getString(R.string.app_device_not_match);
                break;

            // From here on, codes are grouped by their leading digits into ranges of related
            // resources; the cases are not in numeric order.
            case 15001:
                errorMessage = activity.getString(R.string.get_sms_code_error_invalid_phone);
                break;

            case 15002:
                errorMessage = activity.getString(R.string.get_sms_code_error_too_fast);
                break;

            case 15003:
                errorMessage = activity.getString(R.string.get_sms_code_error_user_already_exists);
                break;

            case 15004:
                errorMessage = activity.getString(R.string.get_sms_code_error_user_not_exists);
                break;

            case 11001:
                errorMessage = activity.getString(R.string.register_error_invalid_phone);
                break;

            case 11002:
                errorMessage = activity.getString(R.string.register_error_verify_code);
                break;

            case 11003:
                errorMessage = activity.getString(R.string.register_error_user_exists);
                break;

            case 11004:
                errorMessage = activity.getString(R.string.register_error_password_format);
                break;

            case 11005:
                errorMessage = activity.getString(R.string.register_error_invalid_username);
                break;

            case 11006:
                errorMessage = activity.getString(R.string.register_error_image_url_format);
                break;

            case 11007:
                errorMessage = activity.getString(R.string.register_error_password_too_simple);
                break;

            case 12101:
                errorMessage = activity.getString(R.string.login_error_password_format);
                break;

            case 12102:
                errorMessage = activity.getString(R.string.login_error_password);
                break;

            case 12103:
                errorMessage = activity.getString(R.string.login_error_user_not_exists);
                break;

            case 12201:
                errorMessage = activity.getString(R.string.sms_login_error_user_not_exists);
                break;

            case 12202:
                errorMessage = activity.getString(R.string.sms_login_error_sms_code_error);
                break;

            case 13101:
                errorMessage = activity.getString(R.string.edit_info_error_username_too_long);
                break;

            case 13102:
                errorMessage = activity.getString(R.string.edit_info_error_image_url_format);
                break;

            case 13201:
                errorMessage = activity.getString(R.string.modify_pwd_error_old_pwd_wrong);
                break;

            case 13202:
                errorMessage = activity.getString(R.string.modify_pwd_error_new_pwd_length_wrong);
                break;

            case 13203:
                errorMessage = activity.getString(R.string.modify_pwd_error_new_pwd_format);
                break;

            case 13301:
                errorMessage = activity.getString(R.string.update_phone_error_phone_format);
                break;

            case 13302:
                errorMessage = activity.getString(R.string.update_phone_error_sms_code);
                break;

            case 13303:
                errorMessage = activity.getString(R.string.update_phone_error_phone_used);
                break;

            case 13304:
                errorMessage = activity.getString(R.string.update_phone_error_pwd);
                break;

            case 13305:
                errorMessage = activity.getString(R.string.update_phone_error_old_phone_not_exists);
                break;

            case 13401:
                errorMessage = activity.getString(R.string.reset_pwd_error_sms_code);
                break;

            case 13402:
                errorMessage = activity.getString(R.string.reset_pwd_error_new_pwd_length_error);
                break;

            case 13403:
                errorMessage = activity.getString(R.string.reset_pwd_error_new_phone_not_exists);
                break;

            case 13502:
                errorMessage = activity.getString(R.string.upload_img_error_size);
                break;

            case 31401:
                errorMessage = activity.getString(R.string.edit_info_error_image_format);
                break;

            // The 52xxx, 32xxx, 23xxx and 22xxx cases sit between other ranges, so search for the
            // value itself before adding a code to avoid a duplicate case label, which would not
            // compile.
            case 52001:
                errorMessage = activity.getString(R.string.get_location_error_time_order);
                break;

            case 52002:
                errorMessage = activity.getString(R.string.get_location_error_time_format);
                break;

            case 32202:
                errorMessage =
                        activity.getString(R.string.contacts_error_type_normal_emergency_conflict);
                break;

            case 32206:
                errorMessage =
                        activity.getString(R.string.contacts_error_contacts_name_already_exists);
                break;

            case 32207:
                errorMessage = activity.getString(R.string.contacts_error_phone_already_exists);
                break;

            case 23001:
                errorMessage = activity.getString(R.string.exit_group_error_manager);
                break;

            case 22001:
                errorMessage = activity.getString(R.string.group_operat_error_invalid_member);
                break;

            case 33001:
                errorMessage = activity.getString(R.string.no_monitor_auth);
                break;

            case 45001:
                errorMessage = activity.getString(R.string.time_switch_error_time_format);
                break;

            // 31200 and 31800 sit next to the 312xx and 318xx error cases and are looked up the
            // same way.
            case 31200:
                errorMessage = activity.getString(R.string.bind_watch_error_send_request_success);
                break;

            case 31201:
                errorMessage = activity.getString(R.string.bind_watch_error_bind_code);
                break;

            case 31202:
                errorMessage = activity.getString(R.string.bind_watch_error_watch_phone);
                break;

            case 31701:
                errorMessage = activity.getString(R.string.bind_response_error_no_auth);
                break;

            case 31800:
                errorMessage = activity.getString(R.string.check_watch_error_watch_can_be_bind);
                break;

            case 31801:
                errorMessage = activity.getString(R.string.check_watch_error_watch_was_bind_by_self);
                break;

            case 31802:
                errorMessage = activity.getString(R.string.check_watch_error_watch_was_bind);
                break;

            case 31803:
                errorMessage = activity.getString(R.string.check_watch_error_watch_not_exists);
                break;

            // The last case; a new code needs its own case with a break, or it falls through into
            // the closing return with whatever was assigned.
            case 16001:
                errorMessage = activity.getString(R.string.good_habit_add_point_no_target_error);
                break;
        }

        return errorMessage;
    }

    // 12 maps to the network error message, 16 to the address parse failure message
    public static int categoryOfCode(int resultCode) {
        // The initial 0 is always overwritten, because the default branch catches every code that
        // is not listed.
        int category = 0;
        switch (resultCode) {
            // Only these three codes give 12. For example, categoryOfCode(1804) returns 12, and
            // getErrorMessage(activity, 12) then yields the error_network string.
            case 1802:
            case 1804:
            case 1806:
                category = 12;
                break;

            // Every other code, including 0 and negative values, gives 16. For example,
            // categoryOfCode(1803) returns 16, which getErrorMessage turns into the
            // parse_address_fail string.
            default:
                category = 16;
                break;
        }
        return category;
    }

    /**
     * Same folding as categoryOfCode, but for a Baidu search error enum. Switching on a null enum
     * throws NullPointerException, so callers must pass a value.
     */
    public static int categoryOfError(SearchResult.ERRORNO error) {
        int category = 0;
        switch (error) {
            // The two network-related constants share 12, the code that getErrorMessage maps to
            // the network error string.
            case NETWORK_TIME_OUT:
            case NETWORK_ERROR:
                category = 12;
                break;

            // Any other enum constant, whatever it signals, becomes 16.
            default:
                category = 16;
                break;
        }
        return category;
    }

}
