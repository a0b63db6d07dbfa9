package com.adobe.dpspubs.inspire.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.adobe.dpspubs.inspire.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exposes an ORMLite database instance for the App, ensuring that there is only one instance for the
 * application to use.  A second instance causes an IllegalStateException, so instances should be
 * obtained through dependency injection.
 */
@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Raising this number makes SQLite call onUpgrade with the stored and new versions, for
     * example 30 and 31.
     */
    private static final int DATABASE_VERSION = 30;
    private static final String DATABASE_NAME = "com.adobe.dpspubs.inspire.db";
    private static final AtomicInteger _instanceCount = new AtomicInteger(0);
    
    @Inject
    UpgradeHelper _upgradeHelper;
    
	@Inject public ApplicationOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
        // Only the first construction sees 1. The decrement rolls back a rejected attempt so the
        // count stays 1. The superclass constructor has already run by this point.
        if (_instanceCount.incrementAndGet() != 1) {
            _instanceCount.decrementAndGet();
            throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        //Intentionally empty.
    }

    /**
     * _upgradeHelper is set by field injection after the constructor returns, so this depends on
     * injectMembers having run first.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Delegate to UpgradeHelper
        _upgradeHelper.upgradeDatabase(sqLiteDatabase, oldVersion, newVersion);
    }

}
