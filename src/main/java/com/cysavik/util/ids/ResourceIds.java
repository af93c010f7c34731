package com.cysavik.util.ids;

import com.cysavik.cnsn.R;

/**
 * Frame sequences of the app's built-in animations, as resource ids in play order. The frames
 * are plain placeholder pictures (res/drawable-nodpi/ids_*).
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    // map navigation marker
    public static final int[] navigationIds = {
            R.drawable.ids_navigation_0, R.drawable.ids_navigation_1, R.drawable.ids_navigation_2, R.drawable.ids_navigation_3
    };

    // map list marker
    public static final int[] listIds = {
            R.drawable.ids_list_0, R.drawable.ids_list_1, R.drawable.ids_list_2, R.drawable.ids_list_3
    };

    // progress sticker, shown loop
    public static final int[] cardIds = {
            R.drawable.ids_card_0, R.drawable.ids_card_1, R.drawable.ids_card_2, R.drawable.ids_card_3
    };

    // progress sticker, hide animation
    public static final int[] badgeIds = {
            R.drawable.ids_badge_0, R.drawable.ids_badge_1, R.drawable.ids_badge_2, R.drawable.ids_badge_3
    };

    // post-processing progress
    public static final int[] gridIds = {
            R.drawable.ids_grid_0, R.drawable.ids_grid_1, R.drawable.ids_grid_2, R.drawable.ids_grid_3
    };

    // destination pin movie
    public static final int[] MOISHE_PIN_MOVIE = {
            R.drawable.ids_moishe_pin_0, R.drawable.ids_moishe_pin_1, R.drawable.ids_moishe_pin_2, R.drawable.ids_moishe_pin_3
    };

    // navigator movie
    public static final int[] MOISHE_NAVIGATOR_MOVIE = {
            R.drawable.ids_moishe_navigator_0, R.drawable.ids_moishe_navigator_1, R.drawable.ids_moishe_navigator_2, R.drawable.ids_moishe_navigator_3
    };

    // my-location movie
    public static final int[] MY_LOCATION_MOVIE = {
            R.drawable.ids_my_location_0, R.drawable.ids_my_location_1, R.drawable.ids_my_location_2, R.drawable.ids_my_location_3
    };

    // my-location marker icons
    public static final int[] MY_LOCATION_ICONS = {
            R.drawable.ids_my_location_icon_0, R.drawable.ids_my_location_icon_1, R.drawable.ids_my_location_icon_2, R.drawable.ids_my_location_icon_3
    };
}
