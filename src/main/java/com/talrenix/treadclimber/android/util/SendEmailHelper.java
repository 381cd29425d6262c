/*
 * Builds a support e-mail body line by line. The app version is always included. The machine model
 * and firmware come from the first stored product, when there is one. The user number is added
 * when a user was given. A chooser of mail apps then opens, with the address and subject taken
 * from string resources.
 */
package com.talrenix.treadclimber.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.model.Product;
import com.talrenix.treadclimber.android.model.User;

import java.sql.SQLException;

/**
 * Writes an e-mail to support in the user's mail app, with the app version, the paired machine
 * and the user number.
 */
public class SendEmailHelper {

    private final Activity mActivity;
    private final Dao<Product, Integer> mProductDao;
    private final User mUser;

    public SendEmailHelper(Activity activity, Dao<Product, Integer> productDao, User user) {
        mActivity = activity;
        mProductDao = productDao;
        mUser = user;
    }

    public void sendEmail() {
        // The cast assumes the activity's application object is a TC200.
        StringBuilder body = new StringBuilder(mActivity.getString(R.string.email_app_version,
                ((TC200) mActivity.getApplication()).getAppVersion()));
        try {
            // A null DAO or an empty table only leaves out the machine line. A database error is
            // printed and the e-mail still goes out.
            Product product = mProductDao == null ? null : mProductDao.queryBuilder().queryForFirst();
            if (product != null) {
                body.append('\n').append(mActivity.getString(R.string.email_machine, product.getmProductModel(), product.getmFirmwareVersion()));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (mUser != null) {
            body.append('\n').append(mActivity.getString(R.string.email_user, mUser.getmUserTreadClimberIndex()));
        }
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle that scheme.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mActivity.getString(R.string.email_support_address)));
        intent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.email_subject));
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.email_us)));
    }
}
