package com.brinedor.analysist;

import android.content.Context;

/**
 * Stand-in for the maker's analytics library (served by no registry): the event sender, which
 * here only keeps the context it was built with and sends nothing.
 */
public final class FotoAnswers {
    private static final FotoAnswers INSTANCE = new FotoAnswers();

    private Context context;

    public static FotoAnswers getInstance() {
        return INSTANCE;
    }

    public void build(Context context) {
        this.context = context;
    }
}
