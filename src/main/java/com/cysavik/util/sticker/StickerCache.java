/*
 * Keeps decoded sticker bitmaps in one process-wide cache and maps sticker names to bundled
 * resources. Bitmaps live in a SparseArray keyed by the hashCode of the sticker name. The stub
 * sticker is decoded when the singleton is built, and the key Integer.MAX_VALUE is reserved for
 * the download placeholder. getSticker serves cached bitmaps and decodes missing or recycled ones
 * through getStickerResId, falling back to the stub. getByName uses the same table to tell bundled
 * stickers from unknown names.
 */
package com.cysavik.util.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;

@SuppressWarnings("ConstantConditions")
public final class StickerCache {
    /**
     * Public and mutable, so entries can also change outside these methods; keys are String
     * hashCodes, so two names with equal hashCode share one slot.
     */
    public final SparseArray<Bitmap> bitmaps = new SparseArray<>();

    private StickerCache() {
        // The stub has to be present first, because every fallback in getSticker reads it from
        // this slot.
        bitmaps.put("stub_sticker".hashCode(),
                decodeSticker(CysavikApp.getInstance().getApplicationContext(), "stub_sticker"));
    }

    public static final class InstanceHolder {
        private InstanceHolder() { }

        /**
         * Created when the holder class is first used, on the first getInstance call, and that
         * call also decodes the stub.
         */
        private static final StickerCache INSTANCE = new StickerCache();

        public static StickerCache getInstance() {
            return INSTANCE;
        }
    }

    public final Bitmap getSticker(String guid) {
        Bitmap bitmap;
        try {
            // A null guid reads the stub slot. If that bitmap is missing or recycled,
            // decodeSticker is called with null and the switch in getStickerResId throws
            // NullPointerException. The catch then returns whatever the stub slot holds.
            if (guid == null) {
                bitmap = bitmaps.get("stub_sticker".hashCode());
            } else {
                bitmap = bitmaps.get(guid.hashCode());
            }
            // A recycled bitmap cannot be drawn, so it is decoded again and replaces the cache
            // entry.
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = decodeSticker(CysavikApp.getInstance().getApplicationContext(), guid);
                // decodeResource gives null when a resource does not decode as an image; the stub
                // is then cached under that guid, so later calls return it without decoding again.
                if (bitmap == null) {
                    bitmap = bitmaps.get("stub_sticker".hashCode());
                }
                if (guid != null) {
                    bitmaps.put(guid.hashCode(), bitmap);
                }
            }
        } catch (Exception e) {
                bitmap = bitmaps.get("stub_sticker".hashCode());
        }
        return bitmap;
    }

    public final Bitmap getDownloadBitmap() {
        // Integer.MAX_VALUE is the key for the download icon, which is decoded once, on the first
        // request.
        Bitmap bitmap = bitmaps.get(Integer.MAX_VALUE);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(CysavikApp.getInstance().getApplicationContext().getResources(), R.drawable.stiker_chat_download);
            bitmaps.put(Integer.MAX_VALUE, bitmap);
        }
        return bitmap;
    }

    public static int getStickerResId(String guid) {
        // Switching on a null String throws NullPointerException. Names not listed fall through to
        // the stub drawable, and the numeric names map to pack images.
        switch (guid) {
            case "stub_sticker" : return R.drawable.stub_sticker;
            case "blohi_sad": return R.raw.blohi_sad_200_0000;
            case "boring": return R.raw.boring_200_0000;
            case "crazy_cry": return R.raw.crazy_cry_200_0000;
            case "dont_know": return R.raw.dont_know_200_0030;
            case "flying_kiss": return R.raw.flying_kiss_200_0038;
            case "harmful": return R.raw.harmful_200_0044;
            case "laugh": return R.raw.laugh_200_0008;
            case "sport_success": return R.raw.sport_success_200_0009;
            case "demon": return R.raw.demon_200_0000;
            case "angry_normal": return R.raw.angry_normal_200_0010;
            case "ball_teasing": return R.raw.ball_teasing_200_0110;
            case "cool": return R.raw.cool_200_0040;
            case "happy": return R.raw.happy_200_0000;
            case "head_rolling": return R.raw.head_rolling_200_0026;
            case "hello": return R.raw.hello_200_0021;
            case "honey": return R.raw.honey_200_0000;
            case "kamano": return R.raw.kamano_200_0073;
            case "missyou": return R.raw.missyou_200_0057;
            case "positive_wonder": return R.raw.positive_wonder_200_0010;
            case "rose_gift": return R.raw.rose_gift_200_0008;
            case "rose_smell": return R.raw.rose_smell_200_0046;
            case "sad": return R.raw.sad_200_0000;
            case "wonder": return R.raw.wonder_200_0007;
            case "sleep": return R.raw.sleep_200_0000;
            case "watch_broken": return R.raw.watch_broken_200_0041;
            case "wild": return R.raw.wild_200_0017;
            case "winking": return R.raw.winking_200_0014;
            case "in_deep_love": return R.raw.in_deep_love_0012;
            case "snap_are_you_stupid": return R.raw.snap_are_you_stupid_0030;
            case "snap_beggin": return R.raw.snap_beggin_0046;
            case "snap_big_wonder": return R.raw.snap_big_wonder_0027;
            case "snap_deep_tired": return R.raw.snap_deep_tired_0000;
            case "snap_disappointment": return R.raw.snap_disappointment_0020;
            case "snap_fist_threat": return R.raw.snap_fist_threat_0115;
            case "snap_foooo": return R.raw.snap_foooo_0000;
            case "snap_fun_roll": return R.raw.snap_fun_roll_0020;
            case "snap_obnimashki": return R.raw.snap_obnimashki_0020;
            case "snap_waiting_angry": return R.raw.snap_waiting_angry_0030;
            case "snap_thumb_down_unloice": return R.raw.snap_thumb_down_unloice_0021;
            case "snap_thumb_up_loice": return R.raw.snap_thumb_up_loice_0016;
            case "2" : return R.drawable.chat_stiker_bar_shop_cysavik_pack_01;
            case "5" : return R.drawable.chat_stiker_bar_shop_snaappagirl_pack_01;
            case "3" : return R.drawable.chat_stiker_bar_shop_reddy_pack_01;
        }

        return R.drawable.stub_sticker;
    }

    /**
     * The resource of a sticker that ships with the app, or null when the name is not one of
     * them.
     */
    public static Integer getByName(String name) {
        if (name == null) {
            return null;
        }
        // Example: hello gives R.raw.hello_200_0021, while an unknown name and stub_sticker itself
        // both resolve to the stub drawable and give null.
        int resId = getStickerResId(name);
        return resId == R.drawable.stub_sticker ? null : resId;
    }

    private static Bitmap decodeSticker(Context context, String guid) {
        // R.raw and R.drawable ids both go through BitmapFactory; any resource that does not
        // decode as a bitmap gives null, which getSticker handles.
        return BitmapFactory.decodeResource(context.getResources(), getStickerResId(guid));
    }
}
