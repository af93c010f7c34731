package com.cysavik.ui.activity.signin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.signin.RegistrationTasks;
import com.cysavik.cnsn.R;
import com.cysavik.database2.User;
import com.cysavik.domain_layer.chatter.suggest.SelfUserLoader;
import com.cysavik.enums.RegistrationState;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.onboarding.UserSelfPresenter;
import com.cysavik.onboarding.UserSelfView;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.activity.NavigationActivity;

import javax.inject.Inject;

import dagger.android.AndroidInjection;
import io.reactivex.functions.Consumer;

/**
 * Profile set-up after sign-in: loads the signed-in user from the server, lets the user set the
 * display name, and opens the main screen as a fresh task.
 */
public class PrepareUserActivity extends BaseAppCompatActivity implements UserSelfView {

    @Inject
    SelfUserLoader userSelfLoader;
    private UserSelfPresenter presenter;
    private EditText nameView;
    private View progressView;

    /** Up to two initials of a name, upper-cased: "john smith" gives "JS"; null or blank gives "". */
    public static String getInitials(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder initials = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && initials.length() < 2) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return initials.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepare_user);
        nameView = (EditText) findViewById(R.id.name);
        progressView = findViewById(R.id.progress);
        findViewById(R.id.next).setOnClickListener(v -> onNextClicked());
        presenter = new UserSelfPresenter(userSelfLoader);
        presenter.attachView(this);
        progressView.setVisibility(View.VISIBLE);
        userSelfLoader.subscribeWithError(null, (Consumer) new UserSelfPresenter.UserSelfLoadedConsumer<User>(presenter),
                (Consumer) new UserSelfPresenter.UserSelfErrorConsumer<Throwable>(presenter));
    }

    @Override
    public void onUserLoaded() {
        progressView.setVisibility(View.GONE);
        User user = CurrentUser.getCurrentUser();
        if (user != null && TextUtils.isEmpty(nameView.getText())) {
            nameView.setText(user.getFull_name());
        }
    }

    @Override
    public void showError(Throwable throwable) {
        progressView.setVisibility(View.GONE);
        MessageHelper.showSomethingWrong();
    }

    private void onNextClicked() {
        final String name = nameView.getText().toString().trim();
        if (name.isEmpty()) {
            MessageHelper.showStringToastDefault(R.string.empty_name_string);
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        CysavikApp.getInstance().getCommonPool().execute(() -> {
            boolean saved;
            try {
                User user = CurrentUser.getCurrentUser();
                if (user == null || !name.equals(user.getFull_name())) {
                    ApiService.getInstance().changeFullName(name);
                }
                saved = true;
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
                saved = false;
            }
            final boolean ok = saved;
            runOnUiThread(() -> onNameSaved(ok));
        });
    }

    private void onNameSaved(boolean ok) {
        progressView.setVisibility(View.GONE);
        if (!ok) {
            MessageHelper.showSomethingWrong();
            return;
        }
        RegistrationTasks.setRegistrationState(RegistrationState.IS_DEFAULT);
        Intent intent = new Intent(this, NavigationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }
}
