package com.devbrackets.android.exomedia.listener;

/**
 * Stand-in for ExoMedia's listener of the same name (no served version has it): called once the
 * stream is prepared.
 */
public interface OnPreparedListener {
    void onPrepared();
}
