/*
 * OkHttp interceptor that rebuilds every outgoing request with three identifying headers before
 * passing it on down the chain.
 */
package com.brinedor.weather.api;

import android.content.Context;

import com.brinedor.weather.widget.AppConstants;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Tells each server which app, version and language is asking. */
public class HeaderInterceptor implements Interceptor {
    /**
     * Read once at construction, so the Context itself is not kept.
     */
    private final String packageName;

    public HeaderInterceptor(Context context) {
        packageName = context.getPackageName();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any value already set. The locale is read on each request, so a
        // language change applies to the next call.
        return chain.proceed(chain.request().newBuilder()
                .header("X-App-Package", packageName)
                .header("X-App-Version", AppConstants.VERSION_NAME)
                .header("Accept-Language", Locale.getDefault().toLanguageTag())
                .build());
    }
}
