package com.cysavik.asynctask.signin;

import com.cysavik.app.CysavikApp;
import com.cysavik.database1.Country;
import com.cysavik.database1.CountryDao;
import com.cysavik.db.DbMigrationHelper;
import com.cysavik.ui.activity.signin.PhoneConfirmActivity;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CysavikAsyncTask;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fills the country table on first use (every region libphonenumber knows, with its dialling code,
 * English name and name in the device language) and picks the country of the screen's locale.
 */
public final class LoadCountriesTask extends CysavikAsyncTask<Void, Void, Boolean> {
    private final WeakReference<PhoneConfirmActivity> activityRef;
    private final String region;

    public LoadCountriesTask(PhoneConfirmActivity activity) {
        activityRef = new WeakReference<>(activity);
        region = activity.presenter.getLocale();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            CountryDao dao = DbMigrationHelper.getDaoSession().getCountryDao();
            if (dao.count() == 0) {
                PhoneNumberUtil util = PhoneNumberUtil.getInstance();
                List<Country> countries = new ArrayList<>();
                for (String code : util.getSupportedRegions()) {
                    Locale locale = new Locale("", code);
                    countries.add(new Country(null, code, locale.getDisplayCountry(Locale.ENGLISH),
                            locale.getDisplayCountry(), util.getCountryCodeForRegion(code)));
                }
                dao.insertInTx(countries);
            }
            List<Country> selected = dao.queryBuilder()
                    .where(CountryDao.Properties.Code.eq(region == null ? "" : region.toUpperCase(Locale.ROOT))).list();
            PhoneConfirmActivity activity = activityRef.get();
            if (activity != null && !selected.isEmpty()) {
                activity.setSelectedCountry(selected.get(0));
            }
            return true;
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        PhoneConfirmActivity activity = activityRef.get();
        if (!AppUtils.isActivityGone(activity)) {
            activity.onCountriesLoaded(success);
        }
    }
}
