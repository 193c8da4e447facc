/*
 * Resets the JPush privacy state once, when the app process starts. When registered, Android runs
 * a ContentProvider's onCreate ahead of Application.onCreate, so consent is withdrawn before other
 * app code can reach the SDK. Every data method is a stub: query, getType and insert return null,
 * and delete and update return 0.
 */
package com.obrilia.app.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.jiguang.api.utils.JCollectionAuth;

import com.obrilia.app.jpush.JiguangSdkGate;

/**
 * Initializes the JPush privacy state before other components access the SDK.
 */
public class JiguangPrivacyProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // getContext() is null until the provider is attached, so both calls are skipped in that
        // case.
        if (getContext() != null) {
            // The application context is passed so that the SDK never keeps a reference to the
            // provider's own context.
            Context context = getContext().getApplicationContext();
            JCollectionAuth.setAuth(context, false);
            JiguangSdkGate.setPushSdkEnabled(context, false);
        }
        // Returns true even when the guard above was skipped, so the provider always reports a
        // successful load.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(
            @NonNull Uri uri,
            @Nullable String[] projection,
            @Nullable String selection,
            @Nullable String[] selectionArgs,
            @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(
            @NonNull Uri uri,
            @Nullable ContentValues values,
            @Nullable String selection,
            @Nullable String[] selectionArgs) {
        return 0;
    }
}
