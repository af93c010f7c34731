/*
 * Builds the launch arguments for a ShareFragment from this activity's intent and shows that
 * fragment in the content container. The intent's string extra under "w98r9w789r78w9e87r21"
 * chooses which media fields are copied and which CreateNewChatActivity.OpenFrom value is stored.
 * The activity also serves as the fragment's ShareCallback: onShare returns false, and
 * hideProgress closes the screen with result code 77.
 */
package com.cysavik.ar.share;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.telrorix.presentation.post_proc.FinalType;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.GeoPoint;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.ui.activity.CreateNewChatActivity;
import com.cysavik.ui.activity.LifecycleActivity;
import com.cysavik.util.GoogleAnalyticsTracker;

import java.util.ArrayList;

import dagger.android.AndroidInjection;

public class ShareChatterChooserActivity extends LifecycleActivity implements ShareCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate so injected fields are set before the superclass
        // restores any saved fragments.
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_chatter_chooser);
        // The tag lookup skips creation when the fragment manager has already restored the
        // fragment after recreation, so no second copy is added.
        if (getSupportFragmentManager().findFragmentByTag(ShareFragment.class.getSimpleName()) == null) {
            Fragment fragment;
            Bundle bundle = new Bundle();
            bundle.putInt("adfadgadgazv", 3);
            bundle.putInt("analytics_type", getIntent().getIntExtra("analytics_type", 0));
            // This extra must be present, since a switch on a null String throws
            // NullPointerException.
            final String type = getIntent().getStringExtra("w98r9w789r78w9e87r21");
            bundle.putString("w98r9w789r78w9e87r21", type);
            // A caller-supplied OpenFrom survives only when the type matches none of the cases
            // below, because each case overwrites this key; for example, "ar" always stores AR.
            if (getIntent().hasExtra("sdfsfdsdfadk89a8duf"))
                bundle.putSerializable("sdfsfdsdfadk89a8duf", getIntent().getSerializableExtra("sdfsfdsdfadk89a8duf"));
            switch (type) {
                case "loaded_video":
                case "video_ar": {
                    bundle.putString("dsoifuso0d87fs7d9820", getIntent().getStringExtra("dsoifuso0d87fs7d9820"));
                    bundle.putSerializable("sdfsfdsdfadk89a8duf", CreateNewChatActivity.OpenFrom.VIDEO);
                    break;
                }
                case "ar": {
                    bundle.putParcelable("ar_content", getIntent().getParcelableExtra("ar_content"));
                    bundle.putSerializable("sdfsfdsdfadk89a8duf", CreateNewChatActivity.OpenFrom.AR);
                    GoogleAnalyticsTracker.sendEvent("AR editor share");
                    break;
                }
                case "geo_ar": {
                    bundle.putParcelable("ar_content", getIntent().getParcelableExtra("ar_content"));
                    bundle.putSerializable("sdfsfdsdfadk89a8duf", CreateNewChatActivity.OpenFrom.MOISHE);
                    // Only the geo_ar case forwards this extra, alongside the AR content.
                    bundle.putParcelable("iorewpjpoerjtiojffig90i30u4t8re",
                            getIntent().getParcelableExtra("iorewpjpoerjtiojffig90i30u4t8re"));
                    GoogleAnalyticsTracker.sendEvent("AR moishe editor share");
                    break;
                }
                case "loaded_image": {
                    bundle.putString("dsoifuso0d87fs7d9820", getIntent().getStringExtra("dsoifuso0d87fs7d9820"));
                    bundle.putSerializable("sdfsfdsdfadk89a8duf", CreateNewChatActivity.OpenFrom.IMAGE);
                    break;
                }
            }
            // Using replace rather than add keeps a single fragment in the container under this
            // tag.
            fragment = ShareFragment.instantiate(this, ShareFragment.class.getName(), bundle);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_container, fragment, ShareFragment.class.getSimpleName())
                    .commit();
        }
    }

    @Override
    public final boolean onShare(FinalType type, ChatARObject arObject, @NonNull ArrayList<Chatter> selectedChatters,
                           GeoPoint location, String locationName) {
        return false;
    }

    @Override
    public final void hideProgress() {
        // The launching activity receives result code 77 before this screen finishes.
        setResult(77);
        finish();
    }
}
