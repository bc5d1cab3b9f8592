/*
 * Receives a NetworkStreamTask result: the response stream on success, otherwise an error message.
 */
package com.valdara.android.wunderradio;

import java.io.InputStream;

public interface NetworkStreamRespondable
{
    public void respondToDownLoad(InputStream is);
    public void respondToError(String errorMessage);
}
