package com.cysavik.util.ids;

import com.cysavik.cnsn.R;

/**
 * The frames of the like and unlike animations (placeholder pictures in res/drawable-nodpi).
 */
public final class LikeManager {

    private static final LikeManager INSTANCE = new LikeManager();

    private final int[] likeMovie = {
            R.drawable.ids_like_0, R.drawable.ids_like_1, R.drawable.ids_like_2, R.drawable.ids_like_3
    };
    private final int[] unlikeMovie = {
            R.drawable.ids_unlike_0, R.drawable.ids_unlike_1, R.drawable.ids_unlike_2, R.drawable.ids_unlike_3
    };

    private LikeManager() {
    }

    public static LikeManager getInstance() {
        return INSTANCE;
    }

    public int[] getLikeMovie() {
        return likeMovie;
    }

    public int[] getUnlikeMovie() {
        return unlikeMovie;
    }
}
